/*
 * Callback receiving a view's new and previous horizontal and vertical scroll offsets.
 */
package com.solritro.app.shared;

public interface OnScrollChangedListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
