/*
 * Provides the Gson JSON helpers that back each entity's toString. @JvmName gives the plain
 * function its own JVM name, so it does not clash with the extension.
 */
package com.company.transport.entity

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun Any?.toJsonString(): String = Gson().toJson(this)

fun Any?.toJsonObject(): JsonObject = JsonParser.parseString(toJsonString()).asJsonObject
@JvmName("toJsonStringForm")
fun toJsonString(any: Any?): String = any.toJsonString()
