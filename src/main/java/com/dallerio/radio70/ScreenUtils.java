/*
 * Decides whether the display counts as tall by reading pixel metrics, from the window for an
 * Activity or from resources otherwise, and comparing height against a fixed threshold.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
    public static boolean isTallDisplay(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();

        if (context != null)
        {
            // Use the WindowManager for Activities; fall back to Resources for other contexts
            if (context instanceof Activity)
            {
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            else
            {
                Resources resources = context.getResources();
                dm = new DisplayMetrics();
                if (resources != null)
                {
                    dm = resources.getDisplayMetrics();
                }
            }
        }

        // A null context yields true; otherwise a height of 800 gives true and 480 gives false.
        return (context!=null && dm!=null) ? (dm.heightPixels>500) : true;
    }
}
