// Replacement for the MagicIndicator library (net.lucode.hackware.magicindicator), which no
// registry serves here: a row of titles from an adapter that follows the pager's page changes.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The titles are built when the navigator is attached to a MagicIndicator (or given a new adapter
 * after that), in {@link #getTitleContainer()}: in adjust mode they share the width equally,
 * otherwise they keep their own width in a horizontal scroll. The selected page's title gets
 * onSelected, the one before it onDeselected; while a page scrolls, the title it leaves gets
 * onLeave and the one it goes to onEnter; when scrolling stops every title is set again.
 */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private boolean adjustMode;
    private CommonNavigatorAdapter adapter;
    private LinearLayout titleContainer;
    private IPagerIndicator indicator;
    private final List<IPagerTitleView> titles = new ArrayList<>();
    private int selected;
    private float lastScroll;

    public CommonNavigator(Context context) {
        super(context);
    }

    public boolean isAdjustMode() {
        return adjustMode;
    }

    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    public CommonNavigatorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        if (titleContainer != null) build();
    }

    /** null until the navigator is attached. */
    public LinearLayout getTitleContainer() {
        return titleContainer;
    }

    @Override
    public void onAttachToMagicIndicator() {
        build();
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    private void build() {
        removeAllViews();
        titles.clear();
        titleContainer = new LinearLayout(getContext());
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        if (adjustMode) {
            addView(titleContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            HorizontalScrollView scroll = new HorizontalScrollView(getContext());
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(titleContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            titles.add(title);
            titleContainer.addView((View) title, adjustMode
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        indicator = adapter == null ? null : adapter.getIndicator(getContext());
        if (indicator instanceof View) addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selected = Math.max(0, Math.min(selected, count - 1));
        setAll();
    }

    /** Every title told again whether it is the selected one. */
    private void setAll() {
        lastScroll = selected;
        for (int i = 0; i < titles.size(); i++) {
            if (i == selected) titles.get(i).onSelected(i, titles.size());
            else titles.get(i).onDeselected(i, titles.size());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicator != null) indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        float scroll = position + positionOffset;
        boolean leftToRight = scroll > lastScroll;
        lastScroll = scroll;
        int count = titles.size();
        if (positionOffset == 0 || position + 1 >= count) return;
        if (leftToRight) {
            titles.get(position).onLeave(position, count, positionOffset, true);
            titles.get(position + 1).onEnter(position + 1, count, positionOffset, true);
        } else {
            titles.get(position + 1).onLeave(position + 1, count, 1 - positionOffset, false);
            titles.get(position).onEnter(position, count, 1 - positionOffset, false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (indicator != null) indicator.onPageSelected(position);
        int old = selected;
        selected = position;
        if (position < 0 || position >= titles.size()) return;
        if (old != position && old >= 0 && old < titles.size()) titles.get(old).onDeselected(old, titles.size());
        titles.get(position).onSelected(position, titles.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (indicator != null) indicator.onPageScrollStateChanged(state);
        if (state == 0) setAll(); // idle
    }
}
