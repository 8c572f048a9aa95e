/*
 * Holds the city list loaded from CityRepository and the letter-index state that the province
 * screen writes while laying out its list. The screen stores each letter's offset in useLetters,
 * then sets useLetterComplete to trigger its index build.
 */
package com.company.transport.city

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.JsonArrayData
import com.company.core.base.SimpleData
import com.company.core.base.launchJsonArray
import com.google.gson.JsonArray

class ProvinceViewModel(application: Application) : AndroidViewModel(application) {

    private val cityRepository by lazy {
        CityRepository()
    }

    val cities = JsonArrayData(this)

    var cityData = MutableLiveData<JsonArray>()

    fun setCityData(data: JsonArray) {
        cityData.value = data
    }

    /**
     * Keys are first letters; values are the pixel offsets of each letter's header in the scroll
     * view.
     */
    val useLetters = HashMap<String, Int>()

    val useLetterComplete = MutableLiveData(false)

    val type = MutableLiveData(0)

    fun setType(type: Int) {
        this.type.value = type
    }

    fun clearUseLetters() {
        useLetters.clear()
    }

    fun putUseLetters(key: String, height: Int) {
        useLetters[key] = height
    }

    fun putUseComplete() {
        useLetterComplete.value = true
    }

    fun getCity() {
        // Wraps the repository result with code 200 and hands it to launchJsonArray with cities as
        // the target.
        launchJsonArray({ SimpleData(200, "", cityRepository.getCity()) }, cities, getApplication())
    }
}
