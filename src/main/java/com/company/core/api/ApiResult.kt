package com.company.core.api

data class ApiResult<T>(
    var code: String,
    var message: String,
    private val data: T?
) {
    /**
     * Success is code "200"; null data is replaced by the string "success", which only fits a T
     * that accepts a String.
     */
    fun apiData(): T {
        if (code == "200") {
            return data ?:  "success" as T
        }
        if (message.isEmpty()) {
            throw ApiException(code, message)
        }
        throw ApiException(code, message)
    }
}
