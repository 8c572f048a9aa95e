/*
 * Exposes the version lookup to the UI. getVersion passes LaunchRepository.getVersion to
 * launchJsonObject, along with version, the JsonObjectData this view model owns.
 */
package com.company.transport.launch

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.JsonObjectData
import com.company.core.base.launchJsonObject

class LaunchViewModel(application: Application) : AndroidViewModel(application) {

    private val launchRepository by lazy {
        // The repository gets the Application rather than an Activity, so it can live as long as
        // the view model.
        LaunchRepository(getApplication())
    }

    val version = JsonObjectData(this)

    fun getVersion() {
        launchJsonObject(this, {
            launchRepository.getVersion()
        }, version, getApplication())
    }
}
