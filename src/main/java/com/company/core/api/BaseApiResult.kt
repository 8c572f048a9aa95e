/*
 * Wraps an ApiResult, so callers read success.apiData() for the payload.
 */
package com.company.core.api

data class BaseApiResult<T> constructor(
    var success: ApiResult <T>
)
