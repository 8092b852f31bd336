package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * Pairs a StateListDrawable with an original drawable and a list of state sets; the accessors read
 * only the state-list drawable, by index from zero to getStateCount minus one.
 */
public class DrawableState
{
    private final Drawable original;
    private final StateListDrawable drawable;
    private final List<int[]> keptStates;

    public DrawableState(Drawable original, StateListDrawable drawable, List<int[]> keptStates)
    {
        this.original = original;
        this.drawable = drawable;
        this.keptStates = keptStates;
    }

    public int getStateCount()
    {
        return drawable.getStateCount();
    }

    public int[] getStateSet(int index)
    {
        return drawable.getStateSet(index);
    }

    public Drawable getStateDrawable(int index)
    {
        return drawable.getStateDrawable(index);
    }
}
