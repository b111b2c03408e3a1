// Stand-in for jp.wasabeef.recyclerview.animators.SlideInLeftAnimator (wasabeef recyclerview-animators),
// whose only served versions are for androidx: an item animator for the support RecyclerView that slides
// added rows in from the left; moves, changes and removals keep DefaultItemAnimator's behaviour.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Removals fade out as in DefaultItemAnimator here, whereas the library's SlideInLeftAnimator
 * slides removed rows out to the left.
 */
public class SlideInLeftAnimator extends DefaultItemAnimator {

    private final List<RecyclerView.ViewHolder> mAddAnimations = new ArrayList<>();

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        endAnimation(holder);
        view.setTranslationX(-view.getRootView().getWidth());
        mAddAnimations.add(holder);
        dispatchAddStarting(holder);
        view.animate().translationX(0).setDuration(getAddDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setTranslationX(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                mAddAnimations.remove(holder);
                dispatchAddFinished(holder);
                if (!isRunning())
                    dispatchAnimationsFinished();
            }
        }).start();
        return false;
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mAddAnimations)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !mAddAnimations.isEmpty() || super.isRunning();
    }
}
