package com.callera.nissasabyanfull;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme, or from another theme such as the
 * toolbar's.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The colour of a theme attribute, such as R.attr.colorPrimary, or -1 when the theme has none.
     */
    public static int getColor(Context context, int attr) {
        // -1 is also opaque white (0xFFFFFFFF), so a white colour cannot be told from a missing
        // one.
        return getColor(context, attr, -1);
    }

    /**
     * The resource id a theme attribute points at, such as the toolbar theme's style, or 0 when the
     * theme has none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // 0 is never a valid resource id, so it can mark a missing one.
        int id = a.getResourceId(0, 0);
        // The TypedArray goes back to a shared pool and must not be read after recycle.
        a.recycle();
        return id;
    }

    /**
     * The context with the given theme laid over its own, for reading that theme's attributes.
     */
    public static Context themedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour, or -1 when it has none.
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's secondary text colour, which the screens give to the mode indicators that are
     * off; the fallback when the theme has none.
     */
    public static int getIndicatorColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An attribute holding a colour state list yields its default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
