// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: a plain text header, 60 dp high, that says what releasing will do.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Just centred text per refresh state, unlike the library's header, which also shows an arrow and
 * a progress image.
 */
public class ClassicsHeader extends TextView implements RefreshHeader {
    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (60 * context.getResources().getDisplayMetrics().density + 0.5f));
        setTextSize(14);
        setTextColor(0xFF666666);
        setText("下拉可以刷新");
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshLayout.State state) {
        switch (state) {
            case RELEASE_TO_REFRESH: setText("释放立即刷新"); break;
            case REFRESHING: setText("正在刷新..."); break;
            case PULL_DOWN: case NONE: setText("下拉可以刷新"); break;
            default: break;
        }
    }
}
