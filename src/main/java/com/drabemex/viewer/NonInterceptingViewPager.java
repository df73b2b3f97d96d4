package com.drabemex.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonInterceptingViewPager extends ViewPager
{
    public NonInterceptingViewPager(Context context)
    {
        super(context);
    }

    public NonInterceptingViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Never intercepts two-finger gestures, leaving them to the children.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // super runs on every event so paging state stays current; two pointers only veto its
        // result.
        return super.onInterceptTouchEvent(ev)
            && ev.getPointerCount() != 2;
    }

    // Exceptions from the pager's touch handling are swallowed and the event reported as unhandled.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only Exception is caught; Errors from the pager still propagate.
        try {
            return super.onTouchEvent(ev);
        } catch (Exception ignored) { }
        return false;
    }
}
