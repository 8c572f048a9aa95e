/*
 * A view model that runs the user-editing requests (user info, duties, cars, relationships)
 * through a lazily built UserRepository. Each method launches a coroutine in viewModelScope, so
 * work is cancelled when the view model is cleared and callbacks run on the main dispatcher. The
 * repository call is wrapped in runCatching, and most methods hand the result to the caller's
 * callback only when the response code is 200. Thrown errors are either logged or dropped, and the
 * caller is never notified of them.
 */
package com.company.transport.user

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.util.formatTo
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.entity.UserInfo
import com.company.transport.entity.toJsonString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class EditUserModel(application: Application):AndroidViewModel(application){
    /**
     * Created on first use with the application context, so it does not hold on to an Activity.
     */
    private val userRepository:UserRepository by lazy {
        UserRepository(getApplication())
    }

    /**
     * A non-200 reply shows the server message as a toast on the given context. A thrown exception
     * is dropped silently, so the callback simply never fires.
     */
    fun getUserInfo(userId:Long,context: Context,callback:(UserInfo)->Unit){
        viewModelScope.launch{

            val kk = kotlin.runCatching {
                userRepository.getUserInfo(userId)
            }

            kk.onSuccess {
                if (it.code == 200){
                    // The raw data is converted into a UserInfo before it is passed to the
                    // callback.
                    val u = it.data().formatTo(UserInfo::class.java)
                    callback(u)
                }else{
                    context.toast(it.message)
                }
            }

        }
    }

    /**
     * Unlike the other methods, this one does not check the response code, so whatever data()
     * returns reaches the callback. Failures are ignored.
     */
    fun getDututis(callback:(JsonArray)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.getDutuies()
            }.onSuccess {
                callback(it.data())
            }
        }
    }

    /**
     * The Boolean callbacks here and below are only ever called with true. A non-200 code or an
     * exception leaves the caller without any reply.
     */
    fun removeUser(userId: Long,context: Context,callback:(isSuccess:Boolean)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.removeUser(userId,context)
            }.onSuccess {
                if (it.code==200){
                    callback(true)
                }
            }.onFailure {
                log("itonFailure===="+it.toJsonString())
            }
        }
    }
    fun removeCar(userId: Long,transportId:Long,context: Context,callback:(isSuccess:Boolean)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.removeCar(userId,transportId,context)
            }.onSuccess {
                log("it===="+it.toJsonString())
                if (it.code==200){
                    callback(true)
                }
            }.onFailure {
                log("it===="+it.toJsonString())
            }
        }
    }
    /**
     * Failures here are neither logged nor reported.
     */
    fun bindCar(userId: Long,transportId:Long,context: Context,callback:(isSuccess:Boolean)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.bindCar(userId,transportId,context)
            }.onSuccess {
                if (it.code==200){
                    callback(true)
                }
            }

        }
    }
    /**
     * page and pageSize are passed through unchanged. A 200 reply with null data does not call the
     * callback.
     */
    fun getCarList(userId: Long,page:Int,pageSize:Int,context: Context,callback:(list:JsonArray)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.searchList(userId,page,pageSize)
            }.onSuccess {
                if (it.code==200){
                    log("onSuccess")
                    val js = it.data
                    if (js!=null)callback(js)
                }
            }.onFailure {
                log("onFailure==="+it.toJsonString())
            }
        }
    }

    /**
     * As in getCarList, null data on a 200 reply is skipped.
     */
    fun getRelationShip(userId: Long,context: Context,callback:(js:JsonObject)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.getRelationShip(userId,context)
            }.onSuccess {
                if (it.code==200){
                    log("onSuccess")
                    val js = it.data
                    if (js!=null)callback(js)
                }
            }.onFailure {
                log("onFailure==="+it.toJsonString())
            }
        }
    }
    /**
     * userId is nullable and is passed to the repository as-is, together with the relation code
     * and the list of role ids.
     */
    fun saveRelationShip(id:Long,userId: Long?, relation: Int, roleVos: List<Int>, context: Context, callback:(isSuccess:Boolean)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.saveRelationShip(id,userId,relation,roleVos,context)
            }.onSuccess {
                if (it.code==200){
                    callback(true)
                }
            }.onFailure {
                log("onFailure==="+it.toJsonString())
            }
        }
    }
    /**
     * The full response is logged before the code is checked, so non-200 replies can be seen in
     * the log.
     */
    fun setDefaultCar(userId: Long,transportId:Long,context: Context,callback:(isSuccess:Boolean)->Unit){
        viewModelScope.launch{
            kotlin.runCatching {
                userRepository.setDefaultCar(userId,transportId,context)
            }.onSuccess {
                log("it====="+it.toJsonString())
                if (it.code==200){
                    callback(true)
                }
            }.onFailure {
                log("itonFailure===="+it.toJsonString())
            }
        }
    }
}
