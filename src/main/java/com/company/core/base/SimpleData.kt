package com.company.core.base

/**
 * One reply of the backend: `{"code","message","data"}` (also read by Gson under that shape).
 */
open class SimpleData<T>(var code: Int, var message: String, var data: T?) {
    /** The payload of a reply that carries one. */
    fun data(): T = data!!
}
