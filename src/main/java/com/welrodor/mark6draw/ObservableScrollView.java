/*
 * A ScrollView that reports each scroll change to one optional listener and can be locked against
 * scrolling. While locked, move and scroll touch actions and touch interception are refused, but
 * every other action still reaches ScrollView.
 */
package com.welrodor.mark6draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    /**
     * Only one listener is held. A later set replaces it, and null stops notifications.
     */
    private ScrollViewListener scrollViewListener = null;
    private boolean mScrollable = true;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_SCROLL:
                // Only MOVE and SCROLL are refused, so DOWN and UP still reach ScrollView while it
                // is locked.
                if (mScrollable)
                    return super.onTouchEvent(ev);
                else
                    return false;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while locked means a gesture is never taken away from child views.
        if (mScrollable)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }
}
