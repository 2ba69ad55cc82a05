/*
 * Converts dp to pixels at the screen density, rounded to nearest: 3dp at density 1.5 gives 5.
 */
package com.gizwits.scanlibrary.zxing.util;

import android.content.Context;

public class UIUtils {

    /**
     * dp 转 px，按屏幕密度换算
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
