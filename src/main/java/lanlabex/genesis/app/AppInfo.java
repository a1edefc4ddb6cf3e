/*
 * Finds the app's display name: the given string resource when it resolves, else the application
 * label.
 */
package lanlabex.genesis.app;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name for share texts.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the app's label when the id names no string.
     */
    public static String getAppName(Context context, int resId)
    {
        // 0 and -1 count as no id; for example, getAppName(ctx, 0) goes straight to the label.
        if (resId != 0 && resId != -1)
        {
            try
            {
                return context.getString(resId);
            }
            catch (Resources.NotFoundException e)
            {
                // Not a string: the label below.
            }
        }
        // loadLabel works whether the label is a resource or a literal string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
