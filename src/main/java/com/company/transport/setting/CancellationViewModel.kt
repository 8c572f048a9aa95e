/*
 * Holds the cancellation screen's agreement flag and forwards the cancellation request to
 * SetRepository.
 */
package com.company.transport.setting

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class CancellationViewModel(application: Application) : AndroidViewModel(application) {
    private val setRepository by lazy { SetRepository(getApplication()) }
    var type = MutableLiveData(0)//0-不同意  1-同意

    fun setType() {
        // Toggles between 0 and 1. Any value other than 1, including null, becomes 1.
        type.value = if (type.value != 1) 1 else 0
    }

    fun userCancellation(callback: (code: Int) -> Unit) =
        setRepository.userCancellation(callback)
}
