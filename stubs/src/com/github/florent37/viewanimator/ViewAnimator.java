package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for florent37's ViewAnimator (not served here): plays the property animations that
 * its AnimationBuilder collected, together, as one AnimatorSet. onStart runs when it starts,
 * onStop when it ends or is cancelled. Starting again first cancels the running set.
 */
public class ViewAnimator {
    final List<Animator> animators = new ArrayList<>();
    long duration = 300;
    Interpolator interpolator;
    Runnable onStart;
    Runnable onStop;
    private AnimatorSet animatorSet;

    private ViewAnimator() {
    }

    public static AnimationBuilder animate(View... views) {
        return new AnimationBuilder(new ViewAnimator(), views);
    }

    public void start() {
        cancel();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (onStart != null) {
                    onStart.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onStop != null) {
                    onStop.run();
                }
            }
        });
        animatorSet = set;
        set.start();
    }

    public void cancel() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }
}
