/*
 * Reads colours from theme attributes and derives the toolbar's text and icon colours from a base
 * colour. getBaseColor takes colorPrimary from a given theme and falls back to the context's own
 * theme. The other two methods work on that base colour.
 */
package com.melsano.wannaone;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours from the theme: the toolbar theme's base colour, the colour of text and icons on it.
 */
public final class ThemeUtils {
    /**
     * An alpha of 0xDE, that is 222 of 255, makes the black about 87% opaque.
     */
    private static final int DARK_FOREGROUND = 0xDE000000;
    private static final int LIGHT_FOREGROUND = 0xFFFFFFFF;

    private ThemeUtils() {}

    /** The resource id a theme attribute points to, or 0 if the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is set when the attribute points at a
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The toolbar colour (colorPrimary) of the given theme. */
    public static int getBaseColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            // If the given theme has no colorPrimary, the context theme's value is used, and that
            // may itself be 0.
            return a.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        } finally {
            // The TypedArray is recycled even if getColor throws.
            a.recycle();
        }
    }

    /** Dark text on a light base colour, white text on a dark one. */
    public static int getForegroundColor(int baseColor) {
        // The OR forces full alpha, so a translucent base is judged by its RGB alone. White has
        // luminance 1.0 and gets dark text; black has 0 and gets white.
        return ColorUtils.calculateLuminance(baseColor | 0xFF000000) > 0.5
                ? DARK_FOREGROUND : LIGHT_FOREGROUND;
    }

    /** The icon colour: the primary colour blended half way toward the base colour. */
    public static int getSecondaryColor(int baseColor, int primaryColor) {
        // A ratio of 0.5 takes equal parts of each; the base is made opaque first, so the result's
        // alpha lies halfway between the primary colour's alpha and 255.
        return ColorUtils.blendARGB(primaryColor, baseColor | 0xFF000000, 0.5f);
    }

    /** The colour value of a theme attribute, 0 if the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An attribute that points at a colour resource is loaded through ContextCompat; an inline
        // colour literal has no resource id and sits in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
