/*
 * Scroll view that lets its child views keep two-finger touches instead of taking them for
 * scrolling.
 */
package com.drabemex.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NonInterceptingScrollView extends ScrollView
{
    public NonInterceptingScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Never intercepts two-finger gestures, leaving them to the children.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Super runs first on every event, so the base class still sees two-finger events.
        return super.onInterceptTouchEvent(ev)
            && ev.getPointerCount() != 2;
    }
}
