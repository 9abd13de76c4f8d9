/*
 * Plain stand-in for the ad helper. It is not an ad network: no ad is loaded or shown, the ad
 * layout is left empty, and nothing is fetched. The screens call it where they would load ads.
 */
package com.melsano.wannaone;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {}

    /** Would load a content ad into the layout; the stand-in leaves the layout empty. */
    public static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /** Would reset the ad state when a screen restarts; the stand-in holds no state. */
    public static void refreshAds() {
    }
}
