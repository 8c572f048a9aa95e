package com.company.transport.util

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    /** The bean as JSON text; null gives "null". */
    fun parseBeanToJson(bean: Any?): String = gson.toJson(bean)
}
