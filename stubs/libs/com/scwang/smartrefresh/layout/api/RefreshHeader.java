// Replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
// here: the view shown above the content while it is pulled down.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();

    void onStateChanged(RefreshLayout layout, RefreshLayout.State state);
}
