/*
 * A TextView that forwards every size change, with the new and old width and height, to a single
 * listener set through setOnSizeChangedListener.
 */
package com.solritro.app.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Special-purpose text view that calls us back when it changes size. */
public class CallbackTextView extends TextView {
    private OnSizeChangedListener onSizeChangedListener;

    public CallbackTextView(Context context) {
        super(context);
    }

    public CallbackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallbackTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        onSizeChangedListener = listener;
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // There is no null check here, so a listener must be set before the view is first laid out
        // and given a size.
        onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
}
