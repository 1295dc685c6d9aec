package brivinex.vidsgifs.views.persistentsearchview.io.codetail.animation;

/**
 * A view that a circular reveal shows. From Lollipop on the platform animator draws the reveal,
 * so the view needs nothing more.
 */
public interface RevealAnimator {
}
