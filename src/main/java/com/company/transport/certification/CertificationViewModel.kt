/*
 * Holds the state of a license certification form. A LicenseInfoEntity in LiveData is filled field
 * by field through reflection, then checked by canSubmit before commit or update sends it to the
 * repository. getLicenseInfo sends its result to licenseInfoData, and commit and update both send
 * theirs to commit.data, each through launchObject. status decides whether canUpload allows
 * uploading.
 */
package com.company.transport.certification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.BaseActivity
import com.company.core.base.Commit
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.core.util.toast
import com.company.transport.entity.LicenseInfoData
import com.google.gson.JsonObject
import kotlin.reflect.KMutableProperty1

// 资质证件认证
class CertificationViewModel(application: Application) : AndroidViewModel(application) {

    private val certificationRepository by lazy {
        CertificationRepository(getApplication())
    }

    var commit = Commit<CertificationViewModel>(ObjectData(this))
    val licenseInfoData = ObjectData<LicenseInfoData, CertificationViewModel>(this)

    var status = MutableLiveData<Int>(-1)
    var type = MutableLiveData<Int>(-1)

    var entity = MutableLiveData<LicenseInfoEntity>(
        LicenseInfoEntity(
            0, "", "", "", 0, "", "", "", "", "",
            ""
        )
    )

    var face=""
    var back=""

    /**
     * The property reference only supplies a field name; s must match that field's type, or
     * Field.set throws at runtime.
     */
    fun setEntityString(key:KMutableProperty1<LicenseInfoEntity, String>,s:Any){
        setEntity(key.name,s)
    }

    fun setEntityInt(key:KMutableProperty1<LicenseInfoEntity, Int>,s:Any){
        setEntity(key.name,s)
    }

    // 通过反射按字段名写入 entity 的值
    private fun setEntity(string:String,s:Any){
        val field = LicenseInfoEntity::class.java.getDeclaredField(string)
        field.isAccessible = true
        // Writes into the existing entity.value object in place, so LiveData observers are not
        // notified of the change.
        field.set(entity.value,s)
    }

    // type 0 校验证件号, type 1 校验截止日期; 传入 activity 时未通过则提示
    fun canSubmit(activity: BaseActivity? = null, type: Int = -1): Boolean {
        val entity = this.entity.value
        if (activity != null) {
            if (type == 0 && entity?.serialNumber.isNullOrEmpty()) {
                activity.toast("身份证号未识别,请重新上传",activity.handler)
                return false
            } else if (type == 1 && entity?.deadline.isNullOrEmpty()) {
                activity.toast("截止日期未识别,请重新上传",activity.handler)
                return false
            }
        }
        // With no activity, only the final check runs: true needs both deadline and serialNumber
        // non-empty, e.g. serialNumber "" gives false.
        return !(entity!!.deadline.isNullOrEmpty() || entity.serialNumber.isNullOrEmpty())
    }

    fun setStatus(status: Int) {
        this.status.value = status
    }

    fun canUpload():Boolean{
        val status = this.status.value
      // For example, status 3 gives true, status 1 gives false, and the initial -1 gives false.
      return  status==0 || status==3||status==4 ||status==5
    }

    fun getLicenseInfo() {
        launchObject(this, {
            certificationRepository.getLicenseInfo()
        }, licenseInfoData, getApplication())
    }

    fun commit() {
        launchObject(this, {
            certificationRepository.setLicenseInfo(entity.value!!)
        }, commit.data, getApplication())
    }

    fun update(id: Long) {
        // The id is written onto the entity before the request so updateLicenseInfo sends it with
        // the rest of the fields.
        entity.value!!.id = id
        launchObject(this, {
            certificationRepository.updateLicenseInfo(entity.value!!)
        }, commit.data, getApplication())
    }

}
