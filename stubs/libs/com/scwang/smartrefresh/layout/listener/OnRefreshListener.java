// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: told when a pull-down is released past the header.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
