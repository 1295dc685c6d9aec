/*
 * Adds a position property to the drawer arrow that mirrors it vertically at exactly 1, unmirrors
 * it at exactly 0, and keeps the last mirroring for values in between.
 */
package brivinex.vidsgifs.views.persistentsearchview;

import android.content.Context;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public class SupportDrawerArrowDrawable extends DrawerArrowDrawable {

    public SupportDrawerArrowDrawable(Context context) {
        super(context);
    }

    public void setPosition(float position) {
        if (position == 1f) {
            setVerticalMirror(true);
        } else if (position == 0f) {
            setVerticalMirror(false);
        }
        super.setProgress(position);
    }

    public float getPosition() {
        return super.getProgress();
    }
}
