/*
 * Base screen that runs a fixed start-up order: onCreate sets the layout, then shows the up arrow
 * or hides the action bar. onPostCreate then colours the status bar and passes the theme's primary
 * colour to onToolbarSwatchReady. Subclasses answer the abstract questions about parents and
 * detail mode. Pressing the home button calls navigateUp, which uses NavigationHelper.findParent
 * to pick the first declared parent screen and then closes the current one.
 */
package lanlabex.genesis.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, the action bar with its title and up arrow,
 * hands the toolbar colours to the screen, and navigates up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Finds the screen that up navigation returns to.
     */
    public static class NavigationHelper
    {
        /**
         * True when a parent screen can be reached from the activity in the given navigation
         * style: the style shows an up arrow ("material") and one of the activity's parent class
         * names is a screen of this app other than itself.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            // equals is called on the literal, so a null style gives false, and the parent lookup
            // runs only for the material style.
            return "material".equals(style) && findParent(activity) != null;
        }

        /**
         * Returns the first name in getParentClassNamesArray() that is declared as an activity of
         * this package, skipping the activity's own class. An empty array, or no declared name,
         * gives null, and entries must not be null.
         */
        static String findParent(AndromoActivity activity)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                if (name.equals(activity.getClass().getName()))
                {
                    continue;
                }
                try
                {
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, so reaching the return means the screen exists; the array's
                    // order sets the priority.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not a screen of this build; try the next one.
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that up navigation may return to. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen returns up by closing itself. */
    protected abstract boolean isDetailActivity();

    /**
     * Decides whether onCreate shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Returning false makes onCreate hide the action bar; the default keeps it.
     */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // Read after setContentView() has run; it is null when the window has no action bar, and
        // then both steps below are skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's own views exist by now, so the toolbar colours are handed over here: the
     * theme's primary colour, and -1 for the screen to take its accent from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Does nothing by default; a screen overrides it to colour its own views with these values.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /** Called when an ad may be loaded; ads come from AdHelper, a stand-in. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The screens inflate their own menu first and pass false; the base class adds no items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
    {
        // The base ignores inflater and addItems and returns the default result for menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the action bar's up button; returning true marks the tap handled,
        // so super never sees it.
        if (item.getItemId() == android.R.id.home)
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen, or one without a parent, closes; otherwise the parent screen is brought to
     * the front.
     */
    void navigateUp()
    {
        String parent = isDetailActivity() ? null : NavigationHelper.findParent(this);
        if (parent != null)
        {
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes the
            // screens above it, instead of stacking a new copy.
            Intent intent = new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Runs in every case, so without a parent the screen just closes and back returns to
        // whatever lay beneath it.
        finish();
    }
}
