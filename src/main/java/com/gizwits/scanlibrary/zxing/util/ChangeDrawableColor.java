/*
 * Colour helpers for the scanner screen: reading colour strings, with a fallback, and tinting
 * drawables.
 */
package com.gizwits.scanlibrary.zxing.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class ChangeDrawableColor {

    /**
     * The cyan of R.color.text_cyan, for a colour that is absent or cannot be read.
     */
    private static final int DEFAULT_COLOR = 0xFF00BCD4;

    /**
     * Reads "#RRGGBB" or "#AARRGGBB", with or without the '#'.
     */
    public static int parseStrColor(String str) {
        try {
            // A missing '#' is added, so "ff0000" gives 0xFFFF0000; "zz" and null both throw, and
            // both give DEFAULT_COLOR.
            return Color.parseColor(str.startsWith("#") ? str : "#" + str);
        } catch (Exception e) {
            return DEFAULT_COLOR;
        }
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate keeps the tint from reaching other drawables that share this one's state.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }
}
