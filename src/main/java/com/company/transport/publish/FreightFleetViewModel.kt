/*
 * Runs the fleet-list and company-driver requests in viewModelScope, so they are cancelled when
 * the view model is cleared. On success, each callback receives the response's data object. On
 * failure, runCatching catches the error, a toast is shown, and the callback is never called. The
 * repository is created lazily on first use.
 */
package com.company.transport.publish

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.util.toast
import com.company.transport.fleet.InitCompanyDriver
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class FreightFleetViewModel(application: Application) : AndroidViewModel(application), InitCompanyDriver {

    private val freightRepository by lazy { FreightRepository(getApplication<Application>()) }

    fun initFleets(page: Int, pageSize: Int, callback: (data: JsonObject) -> Unit) {
        viewModelScope.launch {
            runCatching {
                freightRepository.getFleets(page, pageSize)
            }.onSuccess {
                callback(it.data())
            }.onFailure {
                getApplication<Application>().toast("获取车队列表数据异常")
            }
        }
    }

    /**
     * The interface receives page first, but the repository takes teamId first, so the arguments
     * are reordered here.
     */
    override fun initCompanyDriver(page: Int, pageSize: Int, teamId: Long, callback: (data: JsonObject) -> Unit) {
        viewModelScope.launch {
            runCatching {
                freightRepository.getCompanyDriver(teamId, page, pageSize)
            }.onSuccess {
                callback(it.data())
            }.onFailure {
                getApplication<Application>().toast("获取车队详情数据异常")
            }
        }
    }

}
