/*
 * Callbacks a popup invokes for its left, right and centre actions.
 */
package com.company.common.popup

interface OnPopupCallBack {
    // 左侧回调
    fun onLeftCallBck()

    //右侧回调
    fun onRightCallBck()

    //中心回调
    fun onCenterCallBck()

}
