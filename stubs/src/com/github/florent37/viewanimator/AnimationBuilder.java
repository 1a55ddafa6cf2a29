package com.github.florent37.viewanimator;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Stand-in for florent37's ViewAnimator AnimationBuilder (not served here): collects property
 * animations of its views for one ViewAnimator. Each property takes the values to pass
 * through; a single value animates from the view's current one.
 */
public class AnimationBuilder {
    private final ViewAnimator viewAnimator;
    private final View[] views;

    AnimationBuilder(ViewAnimator viewAnimator, View[] views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    public AnimationBuilder alpha(float... values) {
        return property("alpha", values);
    }

    public AnimationBuilder translationX(float... values) {
        return property("translationX", values);
    }

    public AnimationBuilder translationY(float... values) {
        return property("translationY", values);
    }

    public AnimationBuilder scale(float... values) {
        property("scaleX", values);
        return property("scaleY", values);
    }

    public AnimationBuilder fadeIn() {
        return alpha(0, 1);
    }

    public AnimationBuilder fadeOut() {
        return alpha(1, 0);
    }

    /** Fades in while growing past full size and settling back. */
    public AnimationBuilder bounceIn() {
        alpha(0, 1, 1, 1);
        return scale(0.3f, 1.05f, 0.9f, 1);
    }

    public AnimationBuilder duration(long millis) {
        viewAnimator.duration = millis;
        return this;
    }

    public ViewAnimator decelerate() {
        viewAnimator.interpolator = new DecelerateInterpolator();
        return viewAnimator;
    }

    public AnimationBuilder onStart(Runnable onStart) {
        viewAnimator.onStart = onStart;
        return this;
    }

    public AnimationBuilder onStop(Runnable onStop) {
        viewAnimator.onStop = onStop;
        return this;
    }

    public ViewAnimator start() {
        viewAnimator.start();
        return viewAnimator;
    }

    private AnimationBuilder property(String name, float... values) {
        for (View view : views) {
            viewAnimator.animators.add(ObjectAnimator.ofFloat(view, name, values));
        }
        return this;
    }
}
