// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: a plain text footer, 60 dp high, that says what releasing will do.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Just centred text per load state, unlike the library's footer, which also shows an arrow and a
 * progress image.
 */
public class ClassicsFooter extends TextView implements RefreshFooter {
    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (60 * context.getResources().getDisplayMetrics().density + 0.5f));
        setTextSize(14);
        setTextColor(0xFF666666);
        setText("上拉加载更多");
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshLayout.State state) {
        switch (state) {
            case RELEASE_TO_LOAD: setText("释放立即加载"); break;
            case LOADING: setText("正在加载..."); break;
            case PULL_UP: case NONE: setText("上拉加载更多"); break;
            default: break;
        }
    }
}
