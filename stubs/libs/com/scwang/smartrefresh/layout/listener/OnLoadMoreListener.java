// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: told when a pull-up at the end of the content is released past the footer.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
