package animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Stand-in for florent37's ViewAnimator AnimationBuilder (not served here): collects property
 * animations of its views for one ViewAnimations. Each property takes the values to pass
 * through; a single value animates from the view's current one.
 */
public class AnimationChain {
    private final ViewAnimations animations;
    private final View[] views;

    AnimationChain(ViewAnimations animations, View[] views) {
        this.animations = animations;
        this.views = views;
    }

    public AnimationChain alpha(float... values) {
        return property("alpha", values);
    }

    public AnimationChain translationX(float... values) {
        return property("translationX", values);
    }

    public AnimationChain translationY(float... values) {
        return property("translationY", values);
    }

    public AnimationChain scale(float... values) {
        property("scaleX", values);
        return property("scaleY", values);
    }

    public AnimationChain fadeIn() {
        return alpha(0, 1);
    }

    public AnimationChain fadeOut() {
        return alpha(1, 0);
    }

    /** Fades in while growing past full size and settling back. */
    public AnimationChain bounceIn() {
        alpha(0, 1, 1, 1);
        return scale(0.3f, 1.05f, 0.9f, 1);
    }

    public AnimationChain duration(long millis) {
        animations.duration = millis;
        return this;
    }

    public ViewAnimations decelerate() {
        animations.interpolator = new DecelerateInterpolator();
        return animations;
    }

    public AnimationChain onStart(Runnable onStart) {
        animations.onStart = onStart;
        return this;
    }

    public AnimationChain onStop(Runnable onStop) {
        animations.onStop = onStop;
        return this;
    }

    public ViewAnimations start() {
        animations.start();
        return animations;
    }

    private AnimationChain property(String name, float... values) {
        for (View view : views) {
            animations.animators.add(ObjectAnimator.ofFloat(view, name, values));
        }
        return this;
    }
}
