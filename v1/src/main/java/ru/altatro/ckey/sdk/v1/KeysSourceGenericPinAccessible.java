/*
 * Marker interface with no methods; KeysSourceLocalGeneric implements it.
 */
package ru.altatro.ckey.sdk.v1;

public interface KeysSourceGenericPinAccessible {
}
