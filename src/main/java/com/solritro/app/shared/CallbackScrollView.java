/*
 * A ScrollView that forwards every scroll position change, with the new and old offsets, to a
 * single listener set through setOnScrollChangedListener.
 */
package com.solritro.app.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Special-purpose scroll view that calls us back when it scrolls.
 */
public class CallbackScrollView extends ScrollView {
    private OnScrollChangedListener onScrollChangedListener;

    public CallbackScrollView(Context context) {
        super(context);
    }

    public CallbackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallbackScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // There is no null check here, so a listener must be set before the view first scrolls.
        onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
    }
}
