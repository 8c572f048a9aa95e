/*
 * Ends the loading state after a save, then on code 200 toasts success and closes the screen; any
 * other code toasts the returned message.
 */
package com.company.transport.dismantle

import com.company.core.util.toast

class SaveResultCallback(private val activity: DismantleActivity) : Function2<Int, String, Unit> {
    override fun invoke(p1: Int, p2: String) {
        activity.dismissLoading()
        if (p1 == 200) {
            activity.toast("保存成功")
            activity.finish()
        } else {
            activity.toast(p2)
        }
    }
}
