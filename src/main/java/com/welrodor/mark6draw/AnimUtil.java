package com.welrodor.mark6draw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * Folds a view open or shut by animating its height. A new animation on a view cancels the one
 * still running on it, so the last call decides the final state.
 */
class AnimUtil {
    /**
     * Length of every fold, in milliseconds.
     */
    private static final long DURATION = 250;
    /**
     * At most one animator per view. Weak keys let a view that is dropped mid-fold be collected.
     */
    private static final WeakHashMap<View, ValueAnimator> running = new WeakHashMap<>();

    /** Shows v and grows it from 0 to its full height, then leaves it at wrap_content. */
    static void expandAnim(final View v) {
        View parent = (View) v.getParent();
        // Width available inside the parent's padding. It is 0 when there is no parent or the
        // parent has not been laid out yet.
        int width = (parent == null) ? 0 : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = (width > 0) ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The height is unbounded, so getMeasuredHeight gives the full unfolded height even while
        // the view is GONE or at height 0.
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        start(v, 0, v.getMeasuredHeight(), true);
    }

    /** Shrinks v from its current height to 0, then leaves it GONE. */
    static void collapseAnim(final View v) {
        start(v, v.getHeight(), 0, false);
    }

    private static void start(final View v, int from, int to, final boolean expand) {
        // Removed before cancel: cancel runs the old animator's end callback, which returns early
        // and so touches neither the map nor the view.
        ValueAnimator old = running.remove(v);
        if (old != null) {
            old.cancel();
        }
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = from;
        // Made visible for both directions. A collapse hides it again only when its animation ends
        // without being cancelled.
        v.setVisibility(View.VISIBLE);
        v.requestLayout();

        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                lp.height = (Integer) a.getAnimatedValue();
                v.requestLayout();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // A cancelled animation leaves the view to the call that replaced it.
                if (cancelled) {
                    return;
                }
                running.remove(v);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (!expand) {
                    v.setVisibility(View.GONE);
                }
                v.requestLayout();
            }
        });
        running.put(v, anim);
        anim.start();
    }
}
