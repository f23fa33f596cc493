/*
 * Turns theme attributes into raw colours and style resources, and builds a copy of a screen's
 * theme with one more style on top. A caller finds the style that an attribute names with
 * resolveThemeRes, makes a theme from it with themeOf, and then reads the icon and inactive
 * colours from that theme. Both colour reads go through color(), which falls back to a given value
 * when the theme sets none.
 */
package com.velvinia.instrumentalmusic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours the screens take from their theme: the toolbar theme that the toolbar_theme attribute
 * names gives the controls their active colour (its primary text colour) and their inactive one
 * (its secondary text colour).
 */
public final class ThemeAttrs
{
    private ThemeAttrs()
    {
    }

    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true the lookup follows references to the final value, so a colour
        // attribute leaves its ARGB int in data. An attribute that does not resolve leaves the new
        // TypedValue's data at 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The style resource that the attribute names in the context's theme, or 0 when it names none.
     */
    public static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme sets the attribute nowhere.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style laid over it.
     */
    public static Resources.Theme themeOf(Context context, int styleRes)
    {
        // newTheme starts empty, so setTo copies the context's theme in first. The context's own
        // theme is left unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the style's values replace the ones already in the copy.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    public static int iconColor(Resources.Theme theme)
    {
        // Gives white when the theme has no primary text colour.
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's dimmer colour for controls that are off, or the given colour when the theme has none.
     */
    public static int inactiveColor(Resources.Theme theme, int color)
    {
        return color(theme, android.R.attr.textColorSecondary, color);
    }

    private static int color(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        // getColor also accepts a colour state list and returns its default colour.
        int color = values.getColor(0, fallback);
        // The array must be read before recycle, because a recycled TypedArray can no longer be
        // read.
        values.recycle();
        return color;
    }
}
