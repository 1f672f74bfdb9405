/*
 * Chains an enter animation into an optional exit animation on one view, and reports the start,
 * the end of the enter stage and the final completion to a callback.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.View;
import android.view.animation.Animation;

class PinAnimationListener implements Animation.AnimationListener{
    final  BasePinFragment owner;
    final PinAnimationCallback listener;
    /**
     * May be null, in which case the sequence ends with the enter animation.
     */
    final Animation exitAnimation;
    final View viewForAnim;

    PinAnimationListener(BasePinFragment owner, PinAnimationCallback listener, Animation exitAnimation, View viewForAnim) {
        this.owner = owner;
        this.listener = listener;
        this.exitAnimation = exitAnimation;
        this.viewForAnim = viewForAnim;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        listener.onStart();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        listener.onEnterAnimationEnd();
        if ( exitAnimation != null){
            // The listener is set before the animation starts so that its end event goes back to
            // this listener's callback.
            exitAnimation.setAnimationListener(new ExitAnimationListener(this));
            viewForAnim.startAnimation(exitAnimation);
        } else {
            listener.onAllAnimationsEnd();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
