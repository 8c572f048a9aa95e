/*
 * Holds this screen's state: the loaded invitation JSON, the agree flag and the invitee list.
 * initInvitation starts the fetch and puts the result into data, which the activity watches.
 * setInvitation turns the selected invitees into a request and reports the outcome with toasts.
 */
package com.company.transport.source

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.JsonObjectData
import com.company.core.base.launchJsonObject
import com.company.core.util.toast
import com.company.transport.entity.TransportInvite

class TransportInviteViewModel(application: Application) : AndroidViewModel(application) {

    private val transportInviteRepository: TransportInviteRepository by lazy { TransportInviteRepository(getApplication()) }
    val data = JsonObjectData<TransportInviteViewModel>(this)
    /**
     * 0 means not agreed and 1 means agreed; the activity reads it and toggles it.
     */
    var agree: MutableLiveData<Int> = MutableLiveData(0)

    fun initInvitation(serialNumber: String) {
        launchJsonObject(this, { transportInviteRepository.getInvitation(serialNumber) }, data, getApplication())
    }

    /**
     * The activity fills this after loading. Until then it stays empty, which keeps the submit
     * button disabled.
     */
    var list: List<TransportInvite> = emptyList()

    fun setInvitation(serialNumber: String, callback: () -> Unit) {
        val entity = InvitationEntity()
        entity.productSerialNumber = serialNumber
        // Only selected invitees are sent. For example, three invitees with two selected give two
        // TransportSerialNumbers entries.
        for (transportInvite in list) {
            if (transportInvite.selected) {
                val transportEntity =
                    TransportSerialNumbers(transportInvite.serialNumber, transportInvite.tid)
                entity.transportSerialNumbers.add(transportEntity)
            }
        }
        // If nothing is selected, a toast is shown and no request is made. The callback is not
        // called.
        if (entity.transportSerialNumbers.size == 0) {
            getApplication<Application>().toast("请先选择被邀约信息", handler)
            return
        }
        transportInviteRepository.setInvitation(entity) {
            // Only status 200 counts as success and triggers the callback. Any other code shows
            // the failure toast.
            if (it == 200) {
                getApplication<Application>().toast("发起邀约成功", handler)
                callback()
            } else {
                getApplication<Application>().toast("发起邀约失败", handler)
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the view model. That is the main
     * thread when ViewModelProvider creates it from the activity.
     */
    private val handler = Handler()

}
