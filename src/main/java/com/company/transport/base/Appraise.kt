/*
 * Declares one method that hands a Gson JsonArray to a callback.
 */
package com.company.transport.base

import com.google.gson.JsonArray

interface Appraise {

    fun initAppraise(callback: (JsonArray) -> Unit)

}
