/*
 * Wraps a platform Animator, held only weakly, behind the SupportAnimator interface so reveal code
 * can drive it like any other animator. Each call looks the animator up again and does nothing, or
 * reports not running, once it has been garbage collected. Listeners are adapted by wrapping the
 * caller's listener in a platform listener that relays the four callbacks without their animator
 * argument.
 */
package brivinex.vidsgifs.views.persistentsearchview.io.codetail.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

final class SupportAnimatorLollipop extends SupportAnimator{
    /**
     * Weak so this wrapper alone does not keep the animation alive; whoever needs it to keep
     * running must hold the animator elsewhere.
     */
    WeakReference<android.animation.Animator> mAnimator;

    SupportAnimatorLollipop(android.animation.Animator animator, RevealAnimator revealAnimator) {
        super(revealAnimator);
        this.mAnimator = new WeakReference<>(animator);
    }

    @Override
    public Object get() {
        // Returns null once the animator has been collected.
        return mAnimator.get();
    }

    @Override
    public void start() {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.start();
    }

    @Override
    public void setDuration(int duration) {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.setDuration(duration);
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.setInterpolator(interpolator);
    }

    @Override
    public void addListener(final AnimatorListener listener) {
        android.animation.Animator anim = mAnimator.get();
        if(anim == null) return;

        // A null listener is passed to the platform animator as it is rather than being wrapped.
        if(listener == null){
            anim.addListener(null);
            return;
        }

        anim.addListener(new android.animation.Animator.AnimatorListener(){

            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    @Override
    public boolean isRunning() {
        android.animation.Animator anim = mAnimator.get();
        return anim != null && anim.isRunning();
    }

    @Override
    public void cancel() {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.cancel();
    }

    @Override
    public void end() {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.end();
    }

    @Override
    public void setupStartValues() {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.setupStartValues();
    }

    @Override
    public void setupEndValues() {
        android.animation.Animator anim = mAnimator.get();
        if(anim != null) anim.setupEndValues();
    }

    @Override
    public boolean isNativeAnimator() {
        // True for this class, which always sits over android.animation.Animator.
        return true;
    }
}
