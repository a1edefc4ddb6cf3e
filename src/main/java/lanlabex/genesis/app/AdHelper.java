/*
 * Keeps a screen's ad area empty: loadContentAd collapses the given layout and resume does
 * nothing, so both may be called at any point.
 */
package lanlabex.genesis.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is shown, and the ad
 * space stays collapsed.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            // GONE, unlike INVISIBLE, frees the layout's space as well.
            layout.setVisibility(View.GONE);
        }
    }

    /** Ads would be refreshed here when a screen comes back. */
    public static void resume()
    {
    }
}
