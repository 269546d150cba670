package com.welrodor.mark6draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid view that, when expanded, measures all its rows so it can sit inside a scrolling parent at
 * full height.
 */
public class ExpandableHeightGridView extends GridView
{

    boolean expanded = false;
    int height = 0;

    public ExpandableHeightGridView(Context context)
    {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // When expanded, the grid is offered almost unbounded height so that it lays out every
        // row. The size is shifted right by two because MeasureSpec keeps its mode in the top two
        // bits.
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Height of all rows at this width.
            height = getMeasuredHeight();
            // Fixes the layout height to the measured total; getTotalHeight returns 0 until an
            // expanded measure has run.
            params.height = height;
        }
        else
        {
            // Measured as a normal scrolling grid under the parent's spec. The height field keeps
            // the last expanded value.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public int getTotalHeight()
    {
        return height;
    }
}
