/*
 * Stand-in for the one support-library member that ShowcaseView 5.4.3 calls. The served
 * com.android.support:support-compat clashes with androidx.core in aapt, so this hands on to
 * androidx.core's ResourcesCompat.
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) throws Resources.NotFoundException {
        return androidx.core.content.res.ResourcesCompat.getDrawable(res, id, theme);
    }
}
