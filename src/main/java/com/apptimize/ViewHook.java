/*
 * After a hooked view method returns, asks the owner's manager for the target view's tracker and
 * calls its onInit; a view without a tracker is ignored.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** A hooked view method ran: the tracker of that view dispatches its items of the first event type. */
class ViewHook implements MethodHook
{
    final ActivityViewTracker owner;

    private ViewHook(ActivityViewTracker owner)
    {
        this.owner = owner;
    }

    ViewHook(ActivityViewTracker owner, Object marker)
    {
        this(owner);
    }

    @Override
    public void afterCall(Method method, Object target, Object[] args)
    {
        HookListener tracker = owner.manager.trackerFor((View) target);
        if (tracker != null)
        {
            tracker.onInit();
        }
    }
}
