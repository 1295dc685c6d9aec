/*
 * Abstract wrapper over a reveal animator. A subclass is given the revealed view, which is held
 * only through a weak reference so the animator does not keep it reachable. The subclass
 * implements each control method against the wrapped animator that get() returns.
 */
package brivinex.vidsgifs.views.persistentsearchview.io.codetail.animation;

import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

/**
 * A reveal animation, whatever animator runs it; ViewAnimationUtils creates it.
 */
public abstract class SupportAnimator {
    /**
     * The view that the reveal shows, held weakly.
     */
    WeakReference<RevealAnimator> mTarget;

    public SupportAnimator(RevealAnimator target) {
        // The target may be null, because ViewAnimationUtils passes null when the view is not a
        // RevealAnimator. The reference then simply holds null.
        mTarget = new WeakReference<>(target);
    }

    /**
     * The wrapped animator.
     */
    public abstract Object get();

    public abstract void start();

    public abstract void setDuration(int duration);

    public abstract void setInterpolator(Interpolator interpolator);

    public abstract void addListener(AnimatorListener listener);

    public abstract boolean isRunning();

    public abstract void cancel();

    public abstract void end();

    public abstract void setupStartValues();

    public abstract void setupEndValues();

    public abstract boolean isNativeAnimator();

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }
}
