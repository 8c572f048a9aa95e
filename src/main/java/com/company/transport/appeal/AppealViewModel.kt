/*
 * Collects an appeal's type code and photo urls, then submits them with the content. Photo edits
 * change the list held in photos in place and then repost it so observers fire. commit sends the
 * data through a lazily built repository via launchObject, with the result going to commit.data;
 * appealType starts empty and must stay non-null.
 */
package com.company.transport.appeal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.Commit
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.google.gson.JsonObject

class AppealViewModel(application: Application) :AndroidViewModel(application) {

    private val appealRepository by lazy {
        AppealRepository(getApplication())
    }

    val commit = Commit(ObjectData<JsonObject, AppealViewModel>(this))

    val appealType = MutableLiveData("")

    val photos = MutableLiveData(arrayListOf<String>())

    fun addPhoto(url: String){
        photos.value?.add(url)
        photos.postValue(photos.value)
    }

    fun removePhoto(url: String):Int{
        // an unknown url falls back to the first position
        var index = 0
        for ((i, photo) in photos.value!!.withIndex()) {
            if (photo == url) {
                index = i
                break
            }
        }
        photos.value?.removeAt(index)
        photos.postValue(photos.value)
        return index
    }

    fun commit(content: String ,ids: String="",orderId: String=""){
        // The order id is sent only for type "005"; any other type sends an empty string.
        val ordId = if(appealType.value == "005") orderId else ""
        launchObject({appealRepository.commit(appealType.value!!,content,ids,ordId)},commit.data,getApplication())
    }

}
