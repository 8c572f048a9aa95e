package com.company.core.util

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject

// The function forms of MutableLiveData<JsonObject>.int / .double (Base.kt): same behaviour.
fun int_(data: MutableLiveData<JsonObject>, key: String): Int = data.int(key)

fun double_(data: MutableLiveData<JsonObject>, key: String): Double = data.double(key)
