package com.torlaro.songs.ikhits;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the subclass's setContentView() hook,
 * shows the title and the up button in the action bar, and tells the subclass the toolbar color.
 */
public abstract class AndromoActivity extends Activity {

    // Sets the screen's layout; called from onCreate.
    protected abstract void setContentView();

    // Hooks each screen gives. The window color, detail and analytics hooks are not used here:
    // the app has no custom window colors, detail screens or analytics.
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract String getActivityTitleForAnalytics();

    // Called once the window is up with the toolbar color (-1 if unknown) and the color the
    // controls should take (-1 = derive it from the toolbar theme).
    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchColorShouldBe);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set first, so the window decor exists when getActionBar() is read below.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A disabled toolbar hides the whole bar. The up button is shown only when the bar
            // stays and a parent can be reached.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so the subclass's views exist when it gets
        // the color. The -1 asks the subclass to derive the control color from the theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // Finishes the options menu the subclass has inflated; true shows it. Nothing here adds
    // standard items, so addStandardItems is not used.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addStandardItems) {
        return true;
    }

    // Called when ads may be loaded late; the ad service here shows none, so nothing calls it.
    public void onDelayedAdLoad() {
    }

    // The object to keep across a configuration change (a rotation); none by default.
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook is routed to the custom one, so subclasses override
        // onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    public static class Helper {
        // True when the app lists another screen than this one to go up to. The style is the
        // look of the up button, which does not change the answer.
        public boolean isParentReachable(Activity activity, String style) {
            // Only AndromoActivity subclasses list parents, so any other activity gets false.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String myName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            // Listed names are relative to the package and are prefixed to compare with the full
            // class name. Any name other than this class counts, so an empty list gives false, and
            // so does a list naming only this class.
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                if (!myName.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
