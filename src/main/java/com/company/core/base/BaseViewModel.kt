/*
 * Base ViewModel that runs work on the IO dispatcher inside viewModelScope and turns failures into
 * UI state. Each launchOnIO call first posts the loading-dialog flag. It then checks connectivity
 * and runs the block. Any exception goes either to the cancel callback or to onError and then the
 * caller's error callback. onError maps API codes, network errors and parse errors onto toasts, a
 * forced logout, or the LiveData flags that screens observe. The nested LiveData subclasses
 * substitute a default for null in getValue, so reading .value never yields null.
 */
package com.company.core.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.company.common.helper.ActivityHelper
import com.company.common.helper.MMKVHelper
import com.company.core.api.ApiException
import com.company.core.api.RetrofitClient
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.R
import com.company.transport.TransportApplication
import com.company.transport.login.LoginActivity
import com.company.transport.util.isNetAvailable
import com.company.transport.util.showToast
import com.google.gson.JsonIOException

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * ViewModel基类
 */

open class BaseViewModel : ViewModel() {
    /**登录状态失效 */
    val loginStatusInvalid = MutableBooleanLiveData(false)

    /** 显示弹框 */
    val showDialog = MutableBooleanLiveData(false)

    /** 弹框提示文字 */
    val dialogMsg = MutableStringLiveData()

    /** 显示出错布局 */
    val showErrorView = MutableBooleanLiveData(false)

    /** 显示空数据布局 */
    val showEmptyView = MutableBooleanLiveData(false)

    /** 显示没有网络布局 */
    val showNoNetView = MutableBooleanLiveData(false)

    /** 显示成功布局 */
    val showSuccess = MutableBooleanLiveData(false)

    /** 操作成功 */
    val opetateSuccess = MutableBooleanLiveData(false)

    /**
     * This is created lazily on first use, and only the 401 branch of onError uses it.
     */
    private val preferences by lazy { SharedPreferencesUtils(TransportApplication.instance) }

    init {
        // This is the default text for the loading dialog. showSuccess starts true, while every
        // error, empty and no-network flag starts false.
        dialogMsg.value = "正在加载中"
        showSuccess.value = true
    }

    //--------------------------------------协程块封装---------------------------------------------------------------

    protected fun launchOnIO(
        block: suspend CoroutineScope.() -> Unit,
        error: (suspend (e: Exception) -> Unit)? = null,
        cancel: (suspend (e: Exception) -> Unit)? = null,
        showErrorToast: Boolean = true,
        isShowDialog: Boolean = true//是否显示dialog
    ): Job {
        // This is posted before the coroutine starts. Passing isShowDialog as false posts false,
        // which also hides a dialog left showing by another call.
        showDialog.postValue(isShowDialog)
        return viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // With no network the block never runs. The toast is shown even when
                // showErrorToast is false, and the error callback is not invoked.
                if (!isNetAvailable()) {
                    showDialog.postValue(false)
                    onError(Exception("网络不可用,请检查手机网络"), true)
                    return@withContext
                }
                try {
                    block()
                } catch (e: Exception) {
                    showDialog.postValue(false)
                    // Cancellation, whether from cancelJob or from the ViewModel being cleared,
                    // reaches only the cancel callback, so it never produces a toast or an error
                    // flag.
                    when (e) {
                        is CancellationException -> {
                            cancel?.invoke(e)
                        }
                        else -> {
                            // onError runs first, so its toast and flag changes happen before the
                            // caller's error callback sees the exception.
                            onError(e, showErrorToast)
                            error?.invoke(e)
                        }
                    }
                } finally {
                    // This also runs after success, so the dialog is always hidden when the block
                    // ends; on failure it repeats the earlier post.
                    showDialog.postValue(false)
                }
            }
        }
    }

    // The trailing-lambda call form, launchOnIO { … }: the lambda is the block, with the defaults.
    protected fun launchOnIO(block: suspend CoroutineScope.() -> Unit): Job = launchOnIO(block, null)

    // 异步请求封装
    protected fun <T> async(block: suspend CoroutineScope.() -> T): Deferred<T> {
        // Unlike launchOnIO, this runs on viewModelScope's own dispatcher with no connectivity
        // check, dialog or error mapping. Exceptions surface when the Deferred is awaited.
        return viewModelScope.async {
            block()
        }
    }

    /**取消耗时任务*/
    protected fun cancelJob(job: Job?) {
        // A null job, or one already completed or cancelled, is left untouched.
        if (job != null &&
            job.isActive &&
            !job.isCompleted &&
            !job.isCancelled
        ) {
            job.cancel()
        }
    }

    private fun onError(e: Exception, showErrorToast: Boolean) {
        if (e is ApiException) {
            // Codes are compared as strings. For example, "460" or "461" clears cookies and sets
            // loginStatusInvalid without a toast. "-1" and any unlisted code show the message only
            // when showErrorToast is true.
            when (e.code) {
                "-1" -> {
                    if (showErrorToast) {
                        showToast(e.message)
                    }
                }

                "401" -> {
                    // A 401 logs out through both MMKVHelper and the preferences, closes all
                    // activities and starts LoginActivity, whatever showErrorToast is.
                    MMKVHelper.userLogout()
                    preferences.logout()
                    ActivityHelper.closeAllActivity()
                    ActivityHelper.startActivity(LoginActivity::class.java)
                }
                "460" -> {
                    RetrofitClient.clearCookie()
                    loginStatusInvalid.postValue(true)
                }
                "461" -> {
                    RetrofitClient.clearCookie()
                    loginStatusInvalid.postValue(true)
                }
                else -> if (showErrorToast) {
                    showToast(e.message)
                }
            }
        } else if (e is ConnectException ||
            e is SocketTimeoutException ||
            e is UnknownHostException ||
            e is HttpException ||
            e is SSLHandshakeException
        ) {
            // Connection, timeout, unknown-host, HTTP-status and TLS handshake failures all show
            // the no-network layout.
            showNoNetView.postValue(true)
            if (showErrorToast) {
                showToast(R.string.network_request_failed)
            }
        } else if (e is JsonIOException) {
            showErrorView.postValue(true)
            if (showErrorToast) {
                showToast(R.string.api_data_parse_error)
            }
        } else {
            // An exception with a null message returns early and shows nothing.
            if (showErrorToast) showToast(e.message ?: return)
        }
    }

    //------------------------------ 响应式数据封装 --------------------------------------

    open class StringLiveData(value: String = "") : LiveData<String>(value) {
        /**
         * A null stored value reads as an empty string.
         */
        override fun getValue() = super.getValue().orEmpty()
    }

    class MutableStringLiveData(value: String = "") : MutableLiveData<String>(value) {
        override fun getValue() = super.getValue().orEmpty()
    }

    class MutableBooleanLiveData(value: Boolean = false) : MutableLiveData<Boolean>(value) {
        override fun getValue() = super.getValue() ?: false
        /**
         * Posts the negation of the current value, treating null as false; the new value is
         * delivered on the main thread later.
         */
        fun toggle() = this.postValue(!this.value)
    }

    class MutableIntLiveData(value: Int = 0) : MutableLiveData<Int>(value) {
        override fun getValue() = super.getValue() ?: 0
    }

    class MutableDoubleLiveData(value: Double = 0.0) : MutableLiveData<Double>(value) {
        override fun getValue() = super.getValue() ?: 0.0
    }
}
