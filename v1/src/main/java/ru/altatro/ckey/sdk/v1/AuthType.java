/*
 * Fixed set of four authentication type constants, one being NONE.
 */
package ru.altatro.ckey.sdk.v1;

enum AuthType {
    NONE,
    KEY_AUTH,
    KEY_CONF,
    KEY_INIT
}
