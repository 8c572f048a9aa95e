package com.company.core.api

data class ApiResult<T>(
    var code: String,
    var message: String,
    private val data: T?
) {
    /**
     * Success is code "200"; null data is returned as null, which the services' nullable types
     * allow.
     */
    fun apiData(): T {
        if (code == "200") {
            return data as T
        }
        if (message.isEmpty()) {
            throw ApiException(code, message)
        }
        throw ApiException(code, message)
    }
}
