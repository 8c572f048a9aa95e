/*
 * Loads car category, car type and special-requirement data for UI callers. Each public method
 * starts a coroutine in viewModelScope, runs one repository fetch, passes the response's data to
 * the caller's callback on success and shows a toast on failure. All three methods share one
 * lazily built repository, and they can be called in any order.
 */
package com.company.transport.car

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.util.toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * 描述：车型、车辆
 */
class CarViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Lazy defers building the repository until the first load method runs.
     */
    private val carRepository by lazy {
        CarRepository(getApplication())
    }

    /**
     * 初始化车型种类
     */
    fun initCarCategory(callback: (JsonObject) -> Unit) {
        // The coroutine is tied to viewModelScope, so it is cancelled when this ViewModel is
        // cleared.
        viewModelScope.launch {
            // runCatching routes any exception from the fetch to onFailure instead of crashing the
            // coroutine.
            kotlin.runCatching {
                carRepository.getCategory()
            }.onSuccess {
                callback(it.data!!)
            }.onFailure {
                getApplication<Application>().toast("获取车型种类数据异常")
            }
        }
    }

    /**
     * 初始化车型类别
     */
    fun intCarType(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                // Same flow as the category load, except that this data arrives as a JSON array.
                carRepository.getType()
            }.onSuccess {
                callback(it.data!!)
            }.onFailure {
                getApplication<Application>().toast("获取车型种类数据异常")
            }
        }
    }

    /**
     * 初始化特殊要求
     */
    fun initSpecial(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                carRepository.getSpecial()
            }.onSuccess {
                callback(it.data!!)
            }.onFailure {
                getApplication<Application>().toast("获取特殊要求数据异常")
            }
        }
    }
}
