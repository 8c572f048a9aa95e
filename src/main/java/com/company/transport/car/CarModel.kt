/*
 * ViewModel for the car screens: it holds the search filter, the "0"/"1" panel flags and the car
 * edit state, and it runs repository calls in viewModelScope. Each request method calls the
 * repository inside runCatching. When the result code is 200 it invokes the caller's callback, and
 * otherwise it toasts the server message. The search flow works in order: setWord writes into the
 * search entity, then search closes the filter panels and queries with that entity.
 */
package com.company.transport.car

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.entity.CarInfo
import com.company.transport.entity.LicenseInfoData
import com.company.transport.entity.toJsonString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import kotlinx.coroutines.launch

class CarModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository is built on first use from the application, so it does not hold an Activity
     * context.
     */
    private val carRepository: CarRepository by lazy { CarRepository(this.getApplication()) }

    var name = MutableLiveData("")
    /**
     * setWord and cleanSearch change fields of the held object without reassigning value, so
     * observers are not notified. The changes take effect at the next search.
     */
    var searchEntity = MutableLiveData(CarSearchEntity("", 0, 0))
    /**
     * The string flags read "1" for shown and "0" for hidden.
     */
    var showName = MutableLiveData("0")
    var showLeft = MutableLiveData("0")
    var showRight = MutableLiveData("0")


    fun setWord(word: String) {
        searchEntity.value?.mark = word
    }

    fun search(page: Int, pageSize: Int, context: Context, callback: (JsonObject) -> Unit) {
        // If the value is null, null != "" is true, so showName becomes "1" just as it does for a
        // non-empty word.
        if (searchEntity.value?.mark != "") {
            showName.value = "1"
        }
        hideFilter()
        viewModelScope.launch {
            // There is no onFailure here, so a thrown request error ends silently without a toast
            // or a callback.
            kotlin.runCatching {
                carRepository.getList(page, pageSize, searchEntity)
            }.onSuccess { result ->
                if (result.code == 200) {
                    callback(result.data!!)
                } else {
                    context.toast( result.message)
                }
            }
        }
    }

    fun cleanSearch() {
        showName.value = "0"
        searchEntity.value?.mark = ""
        searchEntity.value?.licenseStatus = 0
        searchEntity.value?.relation = 0
    }

    fun showLeft() {
        // Panels toggle exclusively. With left "0" and right "1", showLeft() gives left "1" and
        // right "0", and a second call gives left "0".
        showLeft.value = if (showLeft.value == "0") "1" else "0"
        showRight.value = "0"
    }

    fun showRight() {
        showLeft.value = "0"
        showRight.value = if (showRight.value == "0") "1" else "0"
    }

    fun hideFilter() {
        showLeft.value = "0"
        showRight.value = "0"
    }

    var photoType = ""
    var frontid = ""
    var backid = ""
    var transportid = ""
    var category = ""
    var type = ""
    /**
     * An empty placeholder with zero amounts stands in until real car data is assigned.
     */
    var carInfo = MutableLiveData(CarInfo("", 0, "", 0, BigDecimal(0), "", "", "", "", 0, 0, "", ""))
    var carImgData: JsonObject? = null
    var carImgDataBack: JsonObject? = null
    /**
     * This LiveData is separate from the licenseVos JsonArray parameter that updateCarInfo and
     * saveCarInfo send.
     */
    var licenseVos = MutableLiveData(ArrayList<LicenseInfoData>())

    fun getCarInfo(id: Long, context: Context, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                carRepository.getCarInfo(id)
            }.onSuccess { result ->
                if (result.code == 200) {
                    callback(result.data())
                } else {
                    context.toast( result.message)
                }
            }.onFailure {
                // Some throwables have a null message, so toString() is the fallback text.
                context.toast(it.message ?: it.toString())
            }
        }
    }

    fun updateCarInfo(
        context: Context,
        transportation: JsonObject,
        licenseVos: JsonArray,
        callback: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            kotlin.runCatching {
                carRepository.updateCarInfo(transportation, licenseVos)
            }.onSuccess {
                // The whole response is logged before the status check, so failed codes are logged
                // as well.
                log( "it====" + it.toJsonString())
                if (it.code == 200) {
                    // The callback only ever receives true. On a non-200 code it is not called at
                    // all.
                    callback(true)
                } else {
                    context.toast( it.message)
                }
            }.onFailure {
                context.toast(it.message ?: it.toString())
            }
        }
    }

    fun saveCarInfo(
        context: Context,
        transportation: JsonObject,
        licenseVos: JsonArray,
        callback: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            kotlin.runCatching {
                carRepository.saveCarInfo(transportation, licenseVos)
            }.onSuccess {
                log( "it=====" + it.toJsonString())
                if (it.code == 200) {
                    callback(true)
                } else {
                    context.toast( it.message)
                }
            }.onFailure {
                // Unlike updateCarInfo, a failed save is only logged and the user sees no toast.
                log( "onFailure=====" + it.toJsonString())
            }
        }
    }

    fun removeCar(context: Context, transportationId: Long, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                carRepository.removeCar(transportationId)
            }.onSuccess {
                if (it.code == 200) {
                    callback(true)
                } else {
                    context.toast( it.message)
                }
            }.onFailure {
                // A failed removal is likewise only logged, and the callback is not invoked.
                log( "onFailure=====" + it.toJsonString())
            }
        }
    }
}
