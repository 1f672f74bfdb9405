/*
 * Abstract base for types that fill themselves from a JSON string passed to importFromAPI and keep
 * an imported flag.
 */
package ru.altatro.ckey.sdk.v1;

abstract class AbstractImporter {
    protected boolean imported;

    protected abstract AbstractImporter importFromAPI(String json);
}
