// Stand-in for the mobile-ads SDK, which is not served: the banner is a plain empty view, so
// layouts and Constants.displayViews work. It loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
