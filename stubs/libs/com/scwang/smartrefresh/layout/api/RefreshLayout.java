// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: the pull-to-refresh / load-more layout as the listeners see it.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    /** What the layout is doing; headers and footers are told of each change. */
    enum State { NONE, PULL_DOWN, RELEASE_TO_REFRESH, REFRESHING, PULL_UP, RELEASE_TO_LOAD, LOADING }

    RefreshLayout setRefreshHeader(RefreshHeader header);

    RefreshLayout setRefreshFooter(RefreshFooter footer);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setEnableLoadMore(boolean enabled);

    /** While refreshing, touches don't reach the content. */
    RefreshLayout setDisableContentWhenRefresh(boolean disable);

    /** While loading more, touches don't reach the content. */
    RefreshLayout setDisableContentWhenLoading(boolean disable);

    /** Ends a refresh: the header goes away and pulls start again. */
    RefreshLayout finishRefresh();

    /** Ends a load-more: the footer goes away and pulls start again. */
    RefreshLayout finishLoadMore();
}
