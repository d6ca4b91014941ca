package com.evretec.smoke.detector.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when
 * isToolbarEnabled(), makes the layout's Toolbar (R.id.toolbar) the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
    }

    /**
     * Whether the layout holds a Toolbar to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether this screen shows a single entry of another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether a parent screen can be reached from this one.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names of the app's screens, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The kind of screen, as named in analytics events.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screen's title, as named in analytics events.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets the screen's layout; onCreate calls it before looking up the Toolbar.
     */
    protected abstract void setContentView();

    /**
     * Whether the screen colours its own window.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Hook for a deferred ad load. Nothing in this build defers one, so the base does nothing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook receiving the toolbar colours picked for the screen; the base uses none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu. addBaseItems asks for the base's own items; the base
     * has none. Returns true so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * True when the activity is an AndromoActivity whose getParentClassNamesArray names a
         * class other than its own. This build has one navigation style, so the style does not
         * change the answer.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!ownName.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
