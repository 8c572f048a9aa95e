/*
 * Holds the invite screen's state and runs its two repository requests. Car list results go into
 * cars, and confirmation results go into commit's data, which the activity reads through
 * callbacks. receiver holds the toggle value, starting at 1.
 */
package com.company.transport.message

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.Commit
import com.company.core.base.JsonObjectData
import com.company.core.base.ObjectData
import com.company.core.base.launchJsonObject
import com.company.core.base.launchObject
import com.google.gson.JsonObject

class BusinessViewModel(application: Application) : AndroidViewModel(application) {
    private val businessInviteRepository by lazy {
        // Built on first request, with the application as its context.
        BusinessInviteRepository(getApplication())
    }

    /**
     * Starts at 1; the activity flips it between 0 and 1.
     */
    val receiver = MutableLiveData<Int>(1)

    val cars = JsonObjectData(this)

    val commit = Commit(ObjectData<JsonObject, BusinessViewModel>(this))
    fun getCarList(page: Int, pageSize: Int) {
        launchJsonObject(
            this, {
                businessInviteRepository.getCarList(
                    page = page,
                    pageSize = pageSize
                )
            }, cars, getApplication()
        )
    }

    fun confirm(state: Int, relation: Int, carIds: String, roleVos: String, companyInviteId: Long) {
        // Accept and refuse both write to this same commit.data, which is what the activity's
        // commit.callback reads.
        val liveData = commit.data
        launchObject(
            this, {
                businessInviteRepository.confirm(state, relation, carIds, roleVos, companyInviteId)
            }, liveData, getApplication()
        )
    }


}
