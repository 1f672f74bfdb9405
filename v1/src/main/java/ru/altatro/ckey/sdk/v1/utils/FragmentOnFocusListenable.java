package ru.altatro.ckey.sdk.v1.utils;

/**
 * A fragment that wants its activity's window focus changes.
 */
public interface FragmentOnFocusListenable {
    /**
     * hasFocus is true when the window gained focus and false when it lost it.
     */
    void onWindowFocusChanged(boolean hasFocus);
}
