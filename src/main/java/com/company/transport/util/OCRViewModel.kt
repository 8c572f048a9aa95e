/*
 * Sends image data to OcrRepository to read identity cards, business licences and vehicle
 * documents, with one method for each kind of result. Each method hands its repository call to
 * launchObject, together with the ObjectData holder that has the same name and the application.
 */
package com.company.transport.util

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.transport.entity.BusinessLicense
import com.company.transport.entity.IDCard
import com.google.gson.JsonObject

class OCRViewModel(application: Application):AndroidViewModel(application) {

    private val ocrRepository: OcrRepository by lazy {
        OcrRepository(getApplication())
    }

    val idcardFace = ObjectData<IDCard,OCRViewModel>(this)
    val idcardBack = ObjectData<IDCard,OCRViewModel>(this)
    val businessLicense = ObjectData<BusinessLicense,OCRViewModel>(this)
    val drivercarFront = ObjectData<JsonObject,OCRViewModel>(this)
    val drivercarBack = ObjectData<JsonObject,OCRViewModel>(this)

    /**
     * The face and back methods differ only in the side string passed to the repository, "face" or
     * "back"; the vehicle document calls use the same two strings.
     */
    fun idcardFace(imageData: String){
        launchObject({
            ocrRepository.idcard(imageData,"face")
        },idcardFace, getApplication())
    }

    fun idcardBack(imageData: String){
        launchObject({
            ocrRepository.idcard(imageData,"back")
        },idcardBack, getApplication())
    }

    fun businessLicense(imageData: String){
        launchObject({
            ocrRepository.businessLicense(imageData)
        },businessLicense, getApplication())
    }

    fun drivercarFront(imageData: String){
        launchObject({
            ocrRepository.drivercar(imageData,"face")
        },drivercarFront, getApplication())
    }

    fun drivercarBack(imageData: String){
        launchObject({
            ocrRepository.drivercar(imageData,"back")
        },drivercarBack, getApplication())
    }
}
