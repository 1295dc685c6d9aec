// Stand-in for the mobile-ads SDK, which is not served: the callbacks the app overrides. The
// stand-in loader never calls them, since it loads no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
