package com.velvira.framework.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * Singleton holding display metrics. All conversions use the metrics taken from the first context
 * passed in.
 */
public class ScreenUtil {
    /****************************************************************************************
     * 									INNER CLASSES										*
     * **************************************************************************************/
    /* Enumeration for current ScreenOrientation */
    public static enum ScreenOrientation {LANDSCAPE, PORTRAIT, SQUARED};

    /****************************************************************************************
     * 									CLASS VARIABLES										*
     * **************************************************************************************/
    private static ScreenUtil mSharedScreenUtilInstance;
    /**
     * Static, so these are shared by every caller and kept as long as the class is loaded.
     */
    private static Context mContext;
    private static DisplayMetrics mMetrics;

    /****************************************************************************************
     * 									PRIVATE METHODS										*
     * **************************************************************************************/
    private ScreenUtil(Context context) {
        // The application's context, so no activity is kept once it is destroyed.
        ScreenUtil.mContext = context.getApplicationContext();
        // Metrics are read once here, from the context of the first getSharedScreenUtilInstance
        // call.
        ScreenUtil.mMetrics = mContext.getResources().getDisplayMetrics();
    }
    /****************************************************************************************
     * 									PUBLIC METHODS										*
     * **************************************************************************************/
    /**
     * Only way to get instance of this class. That simulate a singleton pattern
     * @param context - @link {@link Context} of calling activity
     * @return Shared Instance of @link {@link ScreenUtil}
     */
    public static ScreenUtil getSharedScreenUtilInstance(Context context) {
        // Check if instance was already created
        if(mSharedScreenUtilInstance == null) {
            // Later calls ignore their context argument; the first one always wins.
            mSharedScreenUtilInstance = new ScreenUtil(context);
        }

        return mSharedScreenUtilInstance;
    }

    /**
     * Converts a given value in dips to pixels, with the density defined by the current DisplayMetrics
     * @param dip DIPS to be converted
     * @return Value in pixel
     */
    public float toDip(int dip) {
        // Converts dip to pixels, same as toPx: 10 at density 2.0 gives 20.0.
        float result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mMetrics);

        return result;
    }

    /**
     * Converts a given value in scaled pixels to pixels, with the density defined by the current DisplayMetrics
     *
     * @param sp SP to be converted
     * @return Value in pixel
     */
    public float fromSptoPx(int sp) {
        // scaledDensity includes the user's font scale: 14 sp at scaledDensity 3.0 gives 42.0.
        float result = sp * mMetrics.scaledDensity;

        return result;
    }

    /**
     * Converts value in DIPS, with the density defined by the current DisplayMetrics
     * @param dip DIPS to be converted
     * @return Value in pixel
     */
    public float toPx(int dip) {
        float result = dip * mMetrics.density;

        return result;
    }

    /**
     * Returns the current screen orientation of the device. Values are by the enum @link {@link ScreenOrientation}
     * @return
     */
    @SuppressWarnings("deprecation")
    public ScreenOrientation getScreenOrientation() {
        ScreenOrientation result;

        // Get objects needed to get device details
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Read at call time, so the result follows the current rotation. Equal sides give SQUARED.
        int width = display.getWidth();
        int height = display.getHeight();

        // Check orientation
        if(width > height) {
            result = ScreenOrientation.LANDSCAPE;
        } else if(width < height) {
            result = ScreenOrientation.PORTRAIT;
        } else {
            result = ScreenOrientation.SQUARED;
        }

        return result;
    }
}
