/*
 * Converts pixel sizes to sp by the display's font scale.
 */
package app.core.analytics.helper.util;

import android.content.Context;

/**
 * 單位換算
 *
 */
public class UnitConverter {

    /**
     * 將px轉sp
     *
     * @return 單位sp
     */
    public static float pxToSp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Rounds half up to a whole number: 45 px at scale 2 gives 23.
        return (int) (pxValue / fontScale + 0.5f);
    }
}
