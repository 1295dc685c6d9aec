package brivinex.vidsgifs.views.persistentsearchview.io.codetail.animation;

import android.view.View;

/**
 * Creates circular reveals as SupportAnimators around the platform's animator.
 */
public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    /**
     * Reveals view in a circle growing from (centerX, centerY), from startRadius to endRadius.
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        RevealAnimator target = view instanceof RevealAnimator ? (RevealAnimator) view : null;
        return new SupportAnimatorLollipop(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius), target);
    }
}
