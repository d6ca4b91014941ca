package com.evretec.smoke.detector.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network, which is not rebuilt: it shows no ad and leaves the ad layout as
 * it is.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
