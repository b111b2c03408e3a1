package com.valsania.free_security.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

/**
 * Small view animations shared by the screens. Both run on the activity's UI thread.
 */
public class Animations {

    private static final int COLOR_DURATION = 500;

    /**
     * Grows and fades the view in over durationMs. The view keeps the visibility its screen gave
     * it. The listener hears onAnimationStarted when it starts and onAnimationEnded when it ends.
     */
    public static void animateProperty(Activity activity, final View view, final iAnimationListener listener, final int durationMs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 0.5f, 1f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.5f, 1f));
                animator.setDuration(durationMs);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onAnimationStarted();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onAnimationEnded();
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Moves the image's SRC_IN colour filter from the colour this method last gave it to colour.
     * The colour shown is kept in the view's tag; the first call starts at colour itself.
     */
    public static void changeColor(Activity activity, final ImageView imageView, final int colour) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int from = imageView.getTag() instanceof Integer ? (Integer) imageView.getTag() : colour;
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, colour);
                animator.setDuration(COLOR_DURATION);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int current = (Integer) animation.getAnimatedValue();
                        imageView.setTag(current);
                        imageView.setColorFilter(current, PorterDuff.Mode.SRC_IN);
                    }
                });
                animator.start();
            }
        });
    }
}
