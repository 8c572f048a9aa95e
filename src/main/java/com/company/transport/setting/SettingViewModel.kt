/*
 * Runs the settings screen's logout calls through a lazily built SetRepository and reports
 * completion through logoutSuccess.
 */
package com.company.transport.setting

import com.company.core.base.BaseViewModel
import com.company.transport.TransportApplication

class SettingViewModel : BaseViewModel() {
    private val setRepository: SetRepository by lazy {
        SetRepository(TransportApplication.instance)
    }

    fun logOut(callback: (Int) -> Unit) {
        setRepository.logout(callback)
    }

    val logoutSuccess = MutableBooleanLiveData()
    fun logoutAction() {
        launchOnIO({
            setRepository.logoutAction()
            // postValue can be called from any thread, and it is reached only if logoutAction
            // returns without throwing.
            logoutSuccess.postValue(true)
        })

    }
}
