/*
 * Declares the callback that reports scroll position changes from an ObservableScrollView.
 */
package com.welrodor.mark6draw;

interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
