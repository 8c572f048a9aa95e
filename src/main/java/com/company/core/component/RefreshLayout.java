/*
 * Pull-to-refresh layout that reports nested scroll gestures to an optional listener, calling
 * start on the first nested scroll of a gesture and end when that nested scroll stops.
 */
package com.company.core.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class RefreshLayout extends SmartRefreshLayout {
    private ScrollListener scrollListener;
    /**
     * -1 means idle and 0 means start was reported; this keeps start and end paired, one each per
     * gesture.
     */
    private int status;

    public interface ScrollListener {
        void end();

        void start();
    }

    public RefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.status = -1;
    }

    @Override
    protected void onScrollChanged(int i, int i2, int i3, int i4) {
        super.onScrollChanged(i, i2, i3, i4);
    }

    @Override
    public boolean onStartNestedScroll(View view, View view2, int i) {
        return super.onStartNestedScroll(view, view2, i);
    }

    @Override
    public void onNestedScroll(View view, int i, int i2, int i3, int i4) {
        super.onNestedScroll(view, i, i2, i3, i4);
        ScrollListener scrollListener = this.scrollListener;
        // With no listener the state stays at -1, so a listener set mid-gesture gets start on its
        // next nested scroll event.
        if (scrollListener == null || this.status != -1) {
            return;
        }
        scrollListener.start();
        this.status = 0;
    }

    @Override
    public void onStopNestedScroll(View view) {
        super.onStopNestedScroll(view);
        ScrollListener scrollListener = this.scrollListener;
        if (scrollListener == null || this.status != 0) {
            return;
        }
        scrollListener.end();
        this.status = -1;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
