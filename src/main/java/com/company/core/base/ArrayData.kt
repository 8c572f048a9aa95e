package com.company.core.base

/**
 * A reply whose payload is a list: `{"code","message","data":[…]}`.
 */
open class ArrayData<T>(var code: Int, var message: String, var data: T?)
