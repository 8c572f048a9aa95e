/*
 * Error carrying the server's code and message, thrown by ApiResult.apiData.
 */
package com.company.core.api

class ApiException constructor(
    var code: String,
    override var message: String,
) : RuntimeException()
