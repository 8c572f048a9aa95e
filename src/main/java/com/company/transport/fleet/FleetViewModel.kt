/*
 * Exposes fleet and team operations to the UI by running each FleetRepository request in
 * viewModelScope and handing the outcome to a caller-supplied callback. Every method except
 * addUser wraps the repository call in runCatching and acts only on success, so a thrown failure
 * produces no callback at all. Mutating calls relay the response code and message unchanged, while
 * most queries deliver only the data payload, and only when the code is 200. addUser instead
 * passes its callback straight to the repository.
 */
package com.company.transport.fleet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.base.SimpleData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class FleetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created on first access from the application context, so one repository instance serves
     * every call made through this view model.
     */
    private val fleetRepository by lazy {
        FleetRepository(getApplication<Application>())
    }
    fun searchList(
        page: Int,
        pageSize: Int,
        searchKey: String = "",
        callback: (SimpleData<JsonObject>) -> Unit
    ) {
        // Unlike the other queries, the whole response is handed over with no code check, so the
        // caller must inspect the status itself; an exception from the request yields no callback.
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.searchList(page, pageSize, searchKey)
            }.onSuccess {
                callback.invoke(it)
            }
        }
    }

    fun addTeam(
        teamName: String,
        isVirtual: Int, callback: (Int, String) -> Unit
    ) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.addTeam(teamName, isVirtual)
            }.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }

    fun getTeamInfo(page: Int,pageSize: Int, teamId: Long, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.getTeamInfo(page,pageSize, teamId)
            }.onSuccess {
                // Any code other than 200 is dropped and the callback is never called, so callers
                // cannot tell a rejected request from one still pending.
                if (it.code == 200) {
                    callback.invoke(it.data!!)
                }
            }
        }
    }

    fun searchTeamUserList(page: Int, pageSize: Int, teamId: Long, name: String = "", callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.searchTeamUserList(page, pageSize, teamId, name)
            }.onSuccess {
                if (it.code == 200) {
                    callback.invoke(it.data!!)
                }
            }
        }
    }

    fun searchUserList(page: Int, pageSize: Int, name: String = "", callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.searchUserList(page, pageSize, name)
            }.onSuccess {
                if (it.code == 200) {
                    // The same 200-only rule applies, but here the payload is a JsonArray rather
                    // than a JsonObject.
                    callback.invoke(it.data!!)
                }
            }
        }
    }

    fun searchTeamCarList(userId: Long, teamId: Long, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.searchTeamCarList(userId, teamId)
            }.onSuccess {
                if (it.code == 200) {
                    callback.invoke(it.data!!)
                }
            }
        }
    }

    fun addUser(teamId: Long, userId: Long, transportationId: Long, callback: (Int, String) -> Unit) {
        // No coroutine is launched and no runCatching is applied here; when, and on which thread,
        // the callback fires is left entirely to the repository.
        fleetRepository.addUser(teamId, userId,transportationId,callback)
    }

    fun removeUser(teamId: Long, userId: Long, callback: (Int, String) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.removeUser(teamId, userId)
            }.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }

    fun editName(teamId: Long, teamName: String, callback: (Int, String) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.editName(teamId,teamName)
            }.onSuccess {
                // Code and message are relayed whatever the status, so the caller decides what
                // counts as success.
                callback.invoke(it.code, it.message)
            }
        }  }

    fun dissolution(teamId: Long, callback: (Int, String) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.dissolution(teamId)
            }.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }  }

    fun updateCar(teamId: Long,userId: Long,transportationId: Long, callback: (Int, String) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                fleetRepository.updateCar(teamId,userId,transportationId)
            }.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }
}
