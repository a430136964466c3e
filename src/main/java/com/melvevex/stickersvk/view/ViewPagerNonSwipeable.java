/*
 * Blocks both touch paths of the pager while paging is off, so its children keep their touches and
 * no page swipe starts.
 */
package com.melvevex.stickersvk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off, e.g. while a sticker preview follows the finger.
 */
public class ViewPagerNonSwipeable extends ViewPager {

    private boolean pagingEnabled = true;

    public ViewPagerNonSwipeable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Refusing to intercept leaves drags with the child, and onTouchEvent covers touches that
        // reach the pager directly.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
