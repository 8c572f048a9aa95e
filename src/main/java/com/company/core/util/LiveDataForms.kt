package com.company.core.util

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject

// The function forms of the MutableLiveData<JsonObject> readers (Base.kt),
// as the publish screens call them: same behaviour.
fun int_(data: MutableLiveData<JsonObject>, key: String): Int = data.int(key)

fun double_(data: MutableLiveData<JsonObject>, key: String): Double = data.double(key)

fun string(data: MutableLiveData<JsonObject>, key: String): String = data.string(key)

fun getString(data: MutableLiveData<JsonObject>, key: String): String = data.getString(key)

fun getInt(data: MutableLiveData<JsonObject>, key: String): Int = data.getInt(key)
