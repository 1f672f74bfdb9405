package ru.altatro.ckey.sdk.v1;

/**
 * Stages of an animation played on a PIN screen view.
 */
interface PinAnimationCallback {
    /**
     * Stages arrive in declaration order.
     */
    void onStart();

    /**
     * Fires before any exit animation starts.
     */
    void onEnterAnimationEnd();

    void onAllAnimationsEnd();
}
