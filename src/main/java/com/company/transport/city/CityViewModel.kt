package com.company.transport.city

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.JsonArrayData
import com.company.core.base.JsonObjectData
import com.company.core.base.SimpleData
import com.company.core.base.launchJsonArray
import com.company.core.base.launchJsonObject
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The region tree (province → city → area) for CityActivity, and the map lookups the publish
 * screens need (the tree by callback, driving distance).
 */
class CityViewModel(application: Application) : AndroidViewModel(application) {

    private val cityRepository by lazy {
        CityRepository()
    }

    /** Receives the tree [{name, code, sub:[…]}] once [city] has been read. */
    val cities = JsonArrayData(this)

    /** Reading it loads the region tree into [cities]. */
    val city: CityViewModel
        get() {
            launchJsonArray({ SimpleData(200, "", cityRepository.getCity()) }, cities, getApplication())
            return this
        }

    var cityData = MutableLiveData<JsonArray>()

    fun setCityData(data: JsonArray) {
        cityData.value = data
    }

    /** 0 province, 1 city, 2 area. */
    val type = MutableLiveData(0)

    fun setType(type: Int) {
        this.type.value = type
    }

    /**
     * Maps each used letter to its header's y offset in pixels, in the order the sections were
     * added (the letter bar is built in this order).
     */
    val useLetters = LinkedHashMap<String, Int>()

    val useLetterComplete = MutableLiveData(false)

    fun clearUseLetters() {
        useLetters.clear()
    }

    fun putUseLetters(key: String, height: Int) {
        useLetters[key] = height
    }

    fun putUseComplete() {
        useLetterComplete.value = true
    }

    /** Loads the region tree and hands it to callback (on the main thread). */
    fun initCity(callback: (JsonArray) -> Unit) {
        launchJsonArray({ SimpleData(200, "", cityRepository.getCity()) }, JsonArrayData(this, callback), getApplication())
    }

    /**
     * Driving route between two points given as "lat,lng"; callback gets the service's answer
     * {status, result:{routes:[{distance (m), duration (s)}]}} (on the main thread).
     */
    fun mileage(origin: String, destination: String, callback: (JsonObject) -> Unit) {
        launchJsonObject({ SimpleData(200, "", cityRepository.mileage(origin, destination)) }, JsonObjectData(this, callback), getApplication())
    }
}
