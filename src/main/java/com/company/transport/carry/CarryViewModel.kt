/*
 * Backs a screen that pages through a searchable list, loads one record's details by serial
 * number, and fetches and submits appraisals. Every method delegates to one lazily built
 * repository, with list and detail results written into the list and info holders and appraisal
 * results handed to caller callbacks.
 */
package com.company.transport.carry

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.base.JsonArrayData
import com.company.core.base.JsonObjectData
import com.company.core.base.launchJsonArray
import com.company.core.base.launchJsonObject
import com.company.transport.base.Appraise
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class CarryViewModel(application: Application) : AndroidViewModel(application),Appraise{
    /**
     * Built on first use, so nothing is created until a method runs.
     */
    private val carryRepository:CarryRepository by lazy{
        CarryRepository(getApplication())
    }
    val list=JsonArrayData(this)
    val info=JsonObjectData(this)

    /**
     * page and pageSize pass through unchanged, and the result is written into list.
     */
    fun searchList(page:Int,pageSize:Int,querySearch:String=""){
        launchJsonArray({
            carryRepository.searchList(page,pageSize,querySearch)
        },list,getApplication())
    }

    override fun initAppraise(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching {
                carryRepository.getAppraise()
            }.onSuccess {
                // Any thrown exception or other code leaves the callback uncalled.
                if (it.code==200){
                    callback(it.data!!)
                }
            }
        }
    }

    fun setAppraise(
        serialNumber: String,
        score: Int,
        content: String,
        callback: (Int, String) -> Unit,
    ) {
        // No coroutine is launched here, so the repository decides how this runs and reports back
        // through the callback.
        carryRepository.setAppraise(serialNumber,score,content,callback)
    }

    fun getInfo(serialNumber:String){
        launchJsonObject({
            carryRepository.getInfo(serialNumber)
        },info,getApplication())
    }

}
