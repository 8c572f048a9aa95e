// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: a small working pull-to-refresh / pull-up-to-load-more layout.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Hosts one content view (the child that is neither header nor footer), laid out full size, with
 * the header above it and the footer below it, out of sight. Pulling moves all three down or up
 * by half the finger's travel. Released past the header's height (or flung), a pull-down at the
 * top of the content calls onRefresh and holds the header in view until finishRefresh; a pull-up
 * where the content can't scroll further down calls onLoadMore in the same way, until
 * finishLoadMore. Pulls need the gesture enabled and its listener set.
 * <p>
 * Content that scrolls by nested scrolling (RecyclerView, NestedScrollView) is pulled through the
 * nested scroll it reports (onNestedScroll's unconsumed distance); any other content through this
 * layout's own touch handling.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final float DRAG_RATE = 0.5f;

    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean disableContentWhenRefresh;
    private boolean disableContentWhenLoading;

    private State state = State.NONE;
    /** The finger's travel in the current pull: above 0 down, below 0 up. */
    private float pull;
    /** How far header, content and footer are moved now. */
    private float offset;
    /** The current pull was ended by a fast fling in its direction. */
    private boolean flung;

    private final int touchSlop;
    private final float flingVelocity;
    private final int defaultHeight;
    private VelocityTracker velocityTracker;
    private float downY;
    /** The direction of a pull this layout took over from the touch stream, 0 for none. */
    private int touchPull;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingVelocity = 1000 * density;
        defaultHeight = (int) (60 * density + 0.5f);
    }

    // ---- RefreshLayout

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (this.header != null) removeView(this.header.getView());
        this.header = header;
        addView(header.getView(), new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        header.getView().setTranslationY(offset);
        header.onStateChanged(this, state);
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (this.footer != null) removeView(this.footer.getView());
        this.footer = footer;
        addView(footer.getView(), new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.getView().setTranslationY(offset);
        footer.onStateChanged(this, state);
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setDisableContentWhenRefresh(boolean disable) {
        disableContentWhenRefresh = disable;
        return this;
    }

    @Override
    public RefreshLayout setDisableContentWhenLoading(boolean disable) {
        disableContentWhenLoading = disable;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == State.REFRESHING) reset();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == State.LOADING) reset();
        return this;
    }

    // ---- pulling

    private boolean busy() {
        return state == State.REFRESHING || state == State.LOADING;
    }

    private boolean contentDisabled() {
        return (state == State.REFRESHING && disableContentWhenRefresh) || (state == State.LOADING && disableContentWhenLoading);
    }

    private boolean canPullDown(View scrolling) {
        return isEnabled() && enableRefresh && refreshListener != null && !busy() && !scrolling.canScrollVertically(-1);
    }

    private boolean canPullUp(View scrolling) {
        return isEnabled() && enableLoadMore && loadMoreListener != null && !busy() && !scrolling.canScrollVertically(1);
    }

    private int refreshHeight() {
        int height = header == null ? 0 : header.getView().getMeasuredHeight();
        return height > 0 ? height : defaultHeight;
    }

    private int loadHeight() {
        int height = footer == null ? 0 : footer.getView().getMeasuredHeight();
        return height > 0 ? height : defaultHeight;
    }

    private void drag(float newPull) {
        pull = newPull;
        // The offset is a straight half of the finger's travel, cut off at twice the header or
        // footer height, while SmartRefreshLayout damps the pull along a curve instead of cutting
        // it off.
        setOffset(Math.max(-2 * loadHeight(), Math.min(2 * refreshHeight(), pull * DRAG_RATE)));
        if (offset > 0) setState(offset >= refreshHeight() ? State.RELEASE_TO_REFRESH : State.PULL_DOWN);
        else if (offset < 0) setState(-offset >= loadHeight() ? State.RELEASE_TO_LOAD : State.PULL_UP);
        else setState(State.NONE);
    }

    /** The finger has let go: refresh, load more, or spring back. */
    private void release() {
        boolean fast = flung;
        pull = 0;
        flung = false;
        if (state == State.RELEASE_TO_REFRESH || (state == State.PULL_DOWN && fast)) {
            // The header jumps straight to its full height here, with no animation, while
            // SmartRefreshLayout animates the spinner to that height.
            setOffset(refreshHeight());
            setState(State.REFRESHING);
            refreshListener.onRefresh(this);
        } else if (state == State.RELEASE_TO_LOAD || (state == State.PULL_UP && fast)) {
            setOffset(-loadHeight());
            setState(State.LOADING);
            loadMoreListener.onLoadMore(this);
        } else if (!busy()) {
            reset();
        }
    }

    /**
     * Everything snaps back to offset 0 at once, with no animation or delay, while
     * SmartRefreshLayout animates the header or footer out after a refresh or load ends.
     */
    private void reset() {
        pull = 0;
        setOffset(0);
        setState(State.NONE);
    }

    private void setOffset(float value) {
        offset = value;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(value);
    }

    private void setState(State value) {
        if (state == value) return;
        state = value;
        if (header != null) header.onStateChanged(this, value);
        if (footer != null) footer.onStateChanged(this, value);
    }

    // ---- touches (content without nested scrolling)

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
            velocityTracker.clear();
        }
        if (velocityTracker != null) velocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (contentDisabled()) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                touchPull = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                // A child that scrolls by nested scrolling has started one: it reports its pulls.
                return getNestedScrollAxes() == 0 && startTouchPull(ev.getY() - downY);
            default:
                return false;
        }
    }

    private boolean startTouchPull(float dy) {
        View content = content();
        if (touchPull == 0 && content != null && Math.abs(dy) > touchSlop
                && (dy > 0 ? canPullDown(content) : canPullUp(content))) {
            touchPull = dy > 0 ? 1 : -1;
            downY += touchPull * touchSlop;
        }
        return touchPull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentDisabled()) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                touchPull = 0;
                View content = content();
                return content != null && (canPullDown(content) || canPullUp(content));
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (startTouchPull(dy)) drag(touchPull > 0 ? Math.max(0, dy) : Math.min(0, dy));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchPull != 0) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        flung = touchPull * velocityTracker.getYVelocity() > flingVelocity;
                    }
                    touchPull = 0;
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    // ---- nested scrolling (RecyclerView and the like)

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return isEnabled() && (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
        if (!busy()) pull = 0;
        flung = false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // The finger goes back while pulled: the scroll undoes the pull before the list moves.
        if (touchPull != 0 || busy() || pull == 0) return;
        if ((pull > 0 && dy > 0) || (pull < 0 && dy < 0)) {
            float taken = pull > 0 ? Math.min(dy, pull) : Math.max(dy, pull);
            drag(pull - taken);
            consumed[1] = Math.round(taken);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // What the list could not scroll is the pull: above its top downwards, past its end upwards.
        if (touchPull != 0 || dyUnconsumed == 0) return;
        if (dyUnconsumed < 0 && pull >= 0 && canPullDown(target)) drag(pull - dyUnconsumed);
        else if (dyUnconsumed > 0 && pull <= 0 && canPullUp(target)) drag(pull - dyUnconsumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (touchPull != 0 || busy() || pull == 0) return false;
        flung = (pull > 0 ? -velocityY : velocityY) > flingVelocity;
        return true;
    }

    @Override
    public void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);
        if (touchPull == 0 && !busy() && pull != 0) release();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
    }

    // ---- layout

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((header == null || child != header.getView()) && (footer == null || child != footer.getView())) return child;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = content();
        int width = 0;
        int height = 0;
        if (content != null && content.getVisibility() != GONE) {
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            width = content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height = content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width = resolveSize(Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec);
        height = resolveSize(Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int inner = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        if (header != null) measureEdge(header.getView(), inner);
        if (footer != null) measureEdge(footer.getView(), inner);
    }

    private static void measureEdge(View view, int widthSpec) {
        int h = view.getLayoutParams().height;
        view.measure(widthSpec, h > 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View content = content();
        if (content != null && content.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin;
            content.layout(cl, ct, cl + content.getMeasuredWidth(), ct + content.getMeasuredHeight());
        }
        if (header != null) {
            View view = header.getView();
            view.layout(left, top - view.getMeasuredHeight(), left + view.getMeasuredWidth(), top);
        }
        if (footer != null) {
            View view = footer.getView();
            int bottom = getMeasuredHeight() - getPaddingBottom();
            view.layout(left, bottom, left + view.getMeasuredWidth(), bottom + view.getMeasuredHeight());
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
