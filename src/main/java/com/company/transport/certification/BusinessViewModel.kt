/*
 * Drives a business certification screen. It holds the chosen type and status, two ids, an
 * editable BusinessEntity, and holders for the loaded business record and the list of business
 * types. Each action passes a suspend repository call to launchObject or launchList together with
 * the holder that receives the result. Every create and update call writes into commit.data, so
 * one observer of commit sees the outcome of any save.
 */
package com.company.transport.certification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.BaseEntity
import com.company.core.base.Commit
import com.company.core.base.ListData
import com.company.core.base.ObjectData
import com.company.core.base.launchList
import com.company.core.base.launchObject
import com.company.transport.entity.toJsonObject
import com.google.gson.JsonObject

class BusinessViewModel(application: Application) : AndroidViewModel(application) {
    var commit = Commit(ObjectData<JsonObject, BusinessViewModel>(this))
    private val businessRepository by lazy { BusinessRepository(getApplication()) }

    var type = MutableLiveData(-1)
    var status = MutableLiveData(-1)
    var businessEntity = BaseEntity<BusinessEntity>(BusinessEntity())
    val business = ObjectData<JsonObject, BusinessViewModel>(this)
    val businessType = ListData<BusinessTypeEntity, BusinessViewModel>(this)
    /**
     * Both slots start at 0, so a slot that setId never wrote still reads as 0.
     */
    var ids = arrayOf(0, 0)

    // Type 0 stores its id in the first slot, every other type in the second
    fun setId(id: Int) {
        // type starts at -1, so calling this before a type is chosen writes ids[1], not ids[0].
        if (type.value == 0)
            ids[0] = id
        else
            ids[1] = id
    }

    fun setStatus(status: Int) {
        this.status.value = status
    }

    fun canUpload(): Boolean {
        // Only statuses 0, 4 and 5 allow upload; the initial -1 and a null value both give false.
        return status.value == 0 || status.value == 4 || status.value == 5
    }

    fun canSubmit(): Boolean {
        // Submission is allowed only when the entity's own check() reports nothing.
        return businessEntity.value().check().isEmpty()
    }

    fun submit() {
        launchObject(
            this,
            { businessRepository.createBusiness(businessEntity.value()) },
            commit.data,
            getApplication()
        )
    }

    fun initBusiness() {
        launchObject(this, { businessRepository.getBusiness() }, business, getApplication())
    }

    fun getBusinessInfo() {
        // The repository method takes no arguments, so a method reference stands in for a lambda;
        // the resulting list lands in businessType.
        launchList(this, businessRepository::getBusinessInfo, businessType, getApplication())
    }

    fun updateBusiness(
        consumerServicePhone: String,
        idyyzz: String,
        iddlys: String,
        logo: String = ""
    ) {
        launchObject(
            this,
            { businessRepository.updateBusiness(consumerServicePhone, idyyzz, iddlys, logo) },
            commit.data,
            getApplication()
        )
    }

    /**
     * Sends the whole edited entity, converted to JSON, instead of the selected fields the
     * four-argument overload sends.
     */
    fun updateBusiness() {
        launchObject(
            this,
            { businessRepository.updateBusiness(businessEntity.value().toJsonObject()) },
            commit.data,
            getApplication()
        )
    }

    fun updateBusiness(data: JsonObject) {
        launchObject(
            this,
            { businessRepository.updateBusiness(data) },
            commit.data,
            getApplication()
        )
    }

    /**
     * Defaults are empty strings; a null is sent to the repository as "" (left out).
     */
    fun update(logo: String? = "", phone: String? = "") {
        launchObject(
            this,
            { businessRepository.update(logo ?: "", phone ?: "") },
            commit.data,
            getApplication()
        )
    }
}
