package com.evretec.smoke.detector.sounds;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the titles of the app's screens, listed by class name in R.array.activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The string resource "<ClassName>_activity_title" of the screen at index, or "" when the
     * index is out of range or the screen has no title.
     */
    public static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classNames.length)) {
            return "";
        }
        int resId = res.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return (resId != 0) ? res.getString(resId) : "";
    }
}
