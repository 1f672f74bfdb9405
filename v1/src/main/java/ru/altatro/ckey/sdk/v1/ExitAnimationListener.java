/*
 * Listens to the exit stage of a pin animation chained by the owning listener; when that stage
 * ends, it tells the owner's callback that the animations have finished.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.animation.Animation;

class ExitAnimationListener implements Animation.AnimationListener{
    final PinAnimationListener owner;

    ExitAnimationListener(PinAnimationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.listener.onAllAnimationsEnd();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
