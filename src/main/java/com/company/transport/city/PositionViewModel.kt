/*
 * Runs the three city requests for PositionActivity, each writing into its own observable holder.
 * Every method wraps the repository's answer in SimpleData with 200 and an empty message, then
 * hands it with its holder to launchJsonObject. The repository is created on the first request.
 */
package com.company.transport.city

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.JsonObjectData
import com.company.core.base.SimpleData
import com.company.core.base.launchJsonObject

class PositionViewModel(application: Application) : AndroidViewModel(application) {

    private val cityRepository by lazy {
        CityRepository()
    }
    /**
     * Filled by getLocation; format is filled by formatLocation, and result by searchLocation.
     */
    val location = JsonObjectData<PositionViewModel>(this)
    val format = JsonObjectData<PositionViewModel>(this)
    val result = JsonObjectData<PositionViewModel>(this)

    fun getLocation(pos: String) {
        launchJsonObject({
            SimpleData(
                200,
                "",
                cityRepository.getLocation(pos)
            )
        }, location, getApplication())
    }

    fun formatLocation(pos: String) {
        launchJsonObject({
            SimpleData(
                200,
                "",
                cityRepository.formatLocation(pos)
            )
        }, format, getApplication())
    }

    /**
     * The region narrows the search, e.g. the city label's text.
     */
    fun searchLocation(query: String, region: String) {
        launchJsonObject({
            SimpleData(
                200,
                "",
                cityRepository.searchLocation(query, region)
            )
        }, result, getApplication())
    }
}
