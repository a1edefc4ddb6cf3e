/*
 * Static helpers over a context's theme: resolveResourceId follows an attribute to a resource id,
 * and getThemeColor reads a colour with -1 as its "none" value. The text colour helpers build on
 * getThemeColor.
 */
package lanlabex.genesis.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource an attribute of the context's theme points to, or 0. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // The true argument resolves references, so an attribute that points at another one yields
        // the final resource; 0 is the "no resource" id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme attribute, or -1 when the theme has none. */
    public static int getThemeColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
        try
        {
            // -1 is also the int value of opaque white (0xFFFFFFFF), so getInactiveColor treats a
            // white secondary colour as missing and returns the fallback.
            return a.getColor(0, -1);
        }
        finally
        {
            // The typed array must be recycled after use; finally does this even when getColor
            // throws.
            a.recycle();
        }
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context)
    {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getInactiveColor(Context context, int fallback)
    {
        int color = getThemeColor(context, android.R.attr.textColorSecondary);
        return (color != -1) ? color : fallback;
    }
}
