/*
 * Provides a static helper that converts density-independent pixels to whole pixels.
 */
package tr.brirovex.extras;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

    public static int dpToPx(Resources resources, int dp) {
        // The float result is truncated, so 3 dp at density 2.625 gives 7.875 and returns 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

}
