/*
 * Backs a screen that looks up a user by phone number and invites them, running each request on a
 * lazily built UserRepository inside viewModelScope. setWord stores input in searchWord, getUser
 * reads it, and invitation sends whatever invitationEntity holds at that moment. Results reach the
 * caller through the passed callbacks, and errors appear as toasts on the given Context.
 */
package com.company.transport.user

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.entity.toJsonString
import com.google.gson.JsonArray
import kotlinx.coroutines.launch

class AddUserModel(application: Application) : AndroidViewModel(application) {
    private val userRepository by lazy { UserRepository(getApplication()) }

    var searchWord = MutableLiveData("")
    fun setWord(mobile: String) {
        searchWord.value = mobile
    }

    var invitationEntity = InvitationEntity(1, emptyList(), "", 0)

    fun getDututis(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            // 网络请求
            runCatching { userRepository.getDutuies() }.onSuccess {
                callback(it.data())
            }
        }
    }

    fun getUser(context: Context, callback: (UserEntity) -> Unit) {
        // Only an exactly 11-character word starts a request; a null value also fails this check
        // and falls through to the toast.
        if (searchWord.value?.length == 11) {
            viewModelScope.launch {
                // 网络请求
                runCatching { userRepository.getUsers(searchWord.value!!) }.onSuccess {
                    if (it.code == 200) {
                        callback(it.data())
                    } else {
                        callback(UserEntity(0, "", "", 0))
                        context.toast(it.message)
                    }
                }.onFailure {
                    // Both the non-200 branch and this failure path pass the same zero-id
                    // placeholder, so the callback runs once whenever a request starts.
                    callback(UserEntity(0, "", "", 0))
                    context.toast("网络请求失败")
                }
            }
        } else {
            context.toast("请输入正确的手机号")
        }
    }

    fun invitation(context: Context, callback: (String) -> Unit) {
        viewModelScope.launch {
            // 网络请求
            runCatching { userRepository.invitationUser(invitationEntity) }.onSuccess {
                log("data===" + it.toJsonString())
                if (it.code == 200) {
                    context.toast("邀请成功")
                    callback("success")
                } else {
                    context.toast(it.message)
                }
            }.onFailure {
                context.toast("网络请求失败")
            }
        }
    }

}
