/*
 * Reads two screen facts from a Context's resources: whether the layout size class is large or
 * bigger, and the display width in pixels.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
