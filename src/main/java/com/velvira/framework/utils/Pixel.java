/*
 * Converts density-independent pixel values to pixels using display metrics held in a static
 * field. configureClass must run before toDip or dipToPx; until then both log an error and return
 * 0.
 */
package com.velvira.framework.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

public class Pixel {
    private static DisplayMetrics metrics;

    public static void configureClass(Context appContext) {
        metrics = appContext.getResources()
                .getDisplayMetrics();
    }

    public static float toDip(int dip) {
        float result;

        if (metrics != null) {
            result = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dip,
                    metrics);
        } else {
            Log.e("Pixel", "Did you forget to call configureClass? Do it before calling toDip method. Return 0");
            result = 0;
        }

        return result;
    }

    /**
     * Multiplies by the density directly, so at density 2.0 a value of 8 gives 16.0, the same
     * result toDip gets through TypedValue.
     */
    public static float dipToPx(int dip) {
        float result;

        if (metrics != null) {
            result = dip * metrics.density;
        } else {
            Log.e("Pixel", "Did you forget to call configureClass? Do it before calling toDip method. Return 0");
            result = 0;
        }

        return result;
    }
}
