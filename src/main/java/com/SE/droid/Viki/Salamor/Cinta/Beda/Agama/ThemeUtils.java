package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme of a context.
 */
public class ThemeUtils {

    /** The colour a theme attribute holds, or 0 if the theme leaves it unset. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource id a theme attribute holds, or 0 if the theme leaves it unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the given theme (style resource) applied on top of its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour if the theme has none. */
    public static int getSecondaryTextColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
