/*
 * Loads a transport plan for the month held in searchTime, either by user id or by mark. Each
 * overload starts a coroutine in viewModelScope. When the response code is 200, it converts the
 * data to TransportPlan and passes it to the caller's block. Any other code shows the server
 * message as a toast. An exception from the repository is caught by runCatching, and then neither
 * the block nor a toast runs.
 */
package com.company.transport.user

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.company.core.util.formatTo
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.entity.TransportPlan

import kotlinx.coroutines.launch

class TransportPlanModel(application: Application) :
    AndroidViewModel(application) {


    /**
     * The repository is created lazily, on the first request.
     */
    private val userRepository by lazy { UserRepository(getApplication()) }

    //运输计划时间
    var searchTime = MutableLiveData<String>(getNow())

    //运输计划
    fun getTransportPlan(userId:Long,context: Context,block: (TransportPlan) -> Unit) {
        viewModelScope.launch {
            // searchTime starts from getNow, so the !! holds unless a caller sets the value to
            // null.
            runCatching { userRepository.getTransportPlan(userId, searchTime.value!!) }
                .onSuccess {
                    if (it.code == 200) {
                        block(it.data().formatTo(TransportPlan::class.java))
                    } else {
                        toast(context, it.message)
                    }
                }
        }
    }


    //运输计划
    fun getTransportPlan(mark:String,context: Context,block: (TransportPlan) -> Unit) {
        log("userId,searchTime.value!!==" +searchTime.value!!)
        viewModelScope.launch {
            // Apart from the key it sends, this matches the userId overload: the month is read
            // when the coroutine runs, and on code 200 the block gets the converted plan.
            runCatching { userRepository.getTransportPlan(mark, searchTime.value!!) }
                .onSuccess {
                    if (it.code == 200) {
                        block(it.data().formatTo(TransportPlan::class.java))
                    } else {
                        toast(context, it.message)
                    }
                }
        }
    }

}
