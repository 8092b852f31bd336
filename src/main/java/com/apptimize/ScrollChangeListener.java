/*
 * Forwards each view-tree scroll-change callback to the scrollObserver of the ComponentTree given
 * at construction.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ComponentTree tree;

    ScrollChangeListener(ComponentTree tree) {
        this.tree = tree;
    }

    public void onScrollChanged() {
        tree.scrollObserver.onScrollChanged();
    }
}
