package com.valsania.free_security.animations;

/**
 * Told when an animation started by Animations.animateProperty starts and ends.
 */
public interface iAnimationListener {

    void onAnimationStarted();

    void onAnimationEnded();
}
