/*
 * Keeps the user search state for a screen: the search criteria live in one SearchEntity, and
 * "0"/"1" string flags control the name marker and two filter panels. search closes both panels
 * and pages through UserRepository, handing the JSON array to the caller only on a 200 reply. The
 * show/hide methods keep at most one panel open. getDututis fetches a second array the same way
 * but ignores failures.
 */
package com.company.transport.user

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.company.core.util.toast
import com.google.gson.JsonArray

import kotlinx.coroutines.launch

class UserModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created on first use with the application context.
     */
    private val userRepository: UserRepository by lazy {
        UserRepository(getApplication())
    }
    var name = MutableLiveData("")
    /**
     * Its fields are changed in place by the setters below, which does not call setValue, so
     * observers of this LiveData are not notified of those changes.
     */
    var searchEntity = MutableLiveData(SearchEntity(0, "", "", 0, 1, 20))

    /**
     * "1" means shown and "0" means hidden.
     */
    var showName = MutableLiveData("0")
    var showLeft = MutableLiveData("0")
    var showRight = MutableLiveData("0")
    fun setCompanyId(id: Int) {
        searchEntity.value?.companyId = id
    }

    fun setWord(word: String) {
        searchEntity.value?.name = word
    }

    fun search(page: Int, pageSize: Int, context: Context, callback: (jsonArray: JsonArray) -> Unit) {
        // showName goes to "1" whenever a search runs with a non-empty name, and only cleanSearch
        // sets it back to "0".
        if (searchEntity.value?.name != "") {
            showName.value = "1"
        }
        hideFilter()
        viewModelScope.launch {
            // A thrown failure or a non-200 reply shows its message; the callback is not called.
            runCatching {
                userRepository.getList(page, pageSize, searchEntity)
            }.onSuccess {
                if (it.code == 200) {
                    callback(it.data())
                } else {
                    context.toast(it.message)
                }
            }.onFailure {
                context.toast(it.message ?: it.toString())
            }
        }
    }

    /**
     * Resets the name, jobList, relation and page back to 1, but keeps companyId.
     */
    fun cleanSearch() {
        showName.value = "0"
        searchEntity.value?.name = ""
        searchEntity.value?.jobList = ""
        searchEntity.value?.relation = 0
        searchEntity.value?.page = 1
    }

    fun showLeft() {
        // Toggles the left panel and always closes the right one.
        if (showLeft.value == "0")
            showLeft.value = "1"
        else
            showLeft.value = "0"
        showRight.value = "0"
    }

    fun showRight() {
        // Mirrors showLeft: closes the left panel and toggles the right one.
        showLeft.value = "0"
        if (showRight.value == "0")
            showRight.value = "1"
        else
            showRight.value = "0"
    }

    fun hideFilter() {
        showLeft.value = "0"
        showRight.value = "0"
    }

    fun getDututis(callback: (jsonArray: JsonArray) -> Unit) {
        viewModelScope.launch {
            // Failures and non-200 codes are dropped silently, and the callback runs only on a 200
            // reply.
            runCatching {
                userRepository.getDutuies()
            }.onSuccess {
                if (it.code == 200) {
                    callback(it.data())
                }
            }
        }
    }
}
