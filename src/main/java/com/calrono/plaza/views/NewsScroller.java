/*
 * maxItem counts the pages, raised one at a time by addItem or set at once by setMaxItem. It only
 * bounds where a swipe may settle. onMeasure resizes the row's children before the normal measure
 * runs, and onTouchEvent snaps to a page once the finger lifts or the gesture is cancelled.
 */
package com.calrono.plaza.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Pages through the items in its one child row; each item is made as wide as the scroller, and a
 * swipe settles on the nearest item within the count.
 */
public class NewsScroller extends HorizontalScrollView {

    /**
     * With 0 pages the clamp below ends at page 0.
     */
    private int maxItem = 0;

    public NewsScroller(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
    }

    public void addItem() {
        maxItem++;
    }

    public void setMaxItem(int maxItem) {
        this.maxItem = maxItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (getChildCount() > 0) {
            ViewGroup row = (ViewGroup) getChildAt(0);
            for (int i = 0; i < row.getChildCount(); i++) {
                MarginLayoutParams params = (MarginLayoutParams) row.getChildAt(i).getLayoutParams();
                // The margins are subtracted so item plus margins equals the scroller width: 480
                // wide with 10 on each side gives 460.
                params.width = width - params.leftMargin - params.rightMargin;
            }
        }
        // Widths are set before super, so the row is measured with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);

        // The width check guards the division before the first layout.
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
            // The nearest page: scrollX 700 on a 480-wide view is 1.46, which rounds to page 1 and
            // scrolls to 480.
            int page = Math.round((float) getScrollX() / getWidth());
            page = Math.max(0, Math.min(page, maxItem - 1));
            smoothScrollTo(page * getWidth(), 0);
            return true;
        }
        return handled;
    }
}
