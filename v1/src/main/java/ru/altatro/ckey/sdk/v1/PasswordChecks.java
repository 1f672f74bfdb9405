/*
 * Static tests that a password holds at least one character of a given class, scanning its UTF-16
 * chars; an empty password fails every test.
 */
package ru.altatro.ckey.sdk.v1;

/**
 * Character class checks of the password policies.
 */
final class PasswordChecks {
    static boolean hasDigit(String password) {
        return password.chars().anyMatch(Character::isDigit);
    }

    static boolean hasLowercase(String password) {
        return password.chars().anyMatch(Character::isLowerCase);
    }

    static boolean hasUppercase(String password) {
        return password.chars().anyMatch(Character::isUpperCase);
    }

    static boolean hasSpecialChar(String password) {
        // For example '_' or '@' passes, while a space does not.
        return password.chars().anyMatch(c -> !Character.isLetterOrDigit(c) && !Character.isWhitespace(c));
    }
}
