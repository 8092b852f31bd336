/*
 * Wraps one drawable; toDrawable makes a fresh copy from its constant state for the given
 * resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class DrawableUtils
{
    final Drawable drawable;

    private DrawableUtils(Drawable drawable)
    {
        this.drawable = drawable;
    }

    public static DrawableUtils describe(Drawable drawable)
    {
        return new DrawableUtils(drawable);
    }

    public Drawable toDrawable(Resources resources)
    {
        Drawable.ConstantState state = drawable.getConstantState();
        // Without resources or a constant state, the wrapped drawable itself is returned, so
        // callers then share one instance.
        if (resources == null || state == null) {
            return drawable;
        }
        return state.newDrawable(resources);
    }
}
