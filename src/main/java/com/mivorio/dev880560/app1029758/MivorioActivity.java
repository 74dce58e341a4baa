package com.mivorio.dev880560.app1029758;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: sets the content view through the screen's hook, shows the action bar
 * (the toolbar) with an Up arrow when the screen's parent can be reached, and tells the screen the
 * toolbar colours.
 */
public abstract class MivorioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the platform
        // throws, so this comes first.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar is null when the title was removed or the theme has no action bar; the Up
        // arrow needs both an action bar and a reachable parent.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now, so it can colour its controls like the toolbar.
        int background = -1;
        int text = -1;
        ActionBar actionBar = getActionBar();
        // Both colours stay -1 when the toolbar is off or there is no action bar. The text colour
        // also stays -1 when the theme gives no toolbar_theme resource.
        if (isToolbarEnabled() && actionBar != null) {
            background = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeRes));
            }
        }
        onToolbarSwatchReady(background, text);
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the activities this screen goes up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called when a deferred ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar colours are known.
     *
     * @param background the toolbar's background colour, -1 for none
     * @param text the toolbar's text colour, -1 for none
     */
    protected abstract void onToolbarSwatchReady(int background, int text);

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // This is final, so screens keep state only through
        // onRetainCustomNonConfigurationInstance; by default nothing is kept.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finishes the options menu the screen has inflated.
     *
     * @param extraItems whether the base should add items of its own (it has none)
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to whatever lies beneath it, only when the arrow was
        // shown for a reachable parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Tells whether a screen's parent activity is part of this app. */
    public static class ParentChecker {

        /**
         * @return true when the screen's getParentClassNamesArray() names an activity of this
         *         package other than the screen itself
         */
        public boolean isReachable(Activity activity, String theme) {
            // The activity must be a MivorioActivity or the cast throws; the first parent found
            // installed decides.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // A screen that names itself is skipped, so it never counts as its own parent.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Throws NameNotFoundException when this package declares no activity of that
                    // name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this package
                }
            }
            return false;
        }
    }
}
