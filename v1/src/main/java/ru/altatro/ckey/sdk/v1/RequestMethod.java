package ru.altatro.ckey.sdk.v1;

/**
 * Запрос к серверу, для которого формируется электронная подпись
 * (см. {@link User#getAuth}).
 */
public interface RequestMethod {
}
