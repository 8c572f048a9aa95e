/*
 * Attaches handler lambdas to the JsonObjectData, JsonArrayData, ListData and ObjectData holders
 * and returns the holder's viewModel, so a call can continue on the ViewModel. The handlers are
 * plainly reassigned fields, so the last registration wins. Nothing here invokes them; they run
 * only when other code reads the fields.
 */
package com.company.core.base

import androidx.lifecycle.ViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Replaces both handlers: the (Int, String) lambda overwrites whatever callback held before,
 * including the no-op default.
 */
fun <V : ViewModel> JsonObjectData<V>.callback(
    success: (JsonObject) -> Unit,
    callback: (Int, String) -> Unit
): V {
    this.success = success
    this.callback = callback
    return this.viewModel
}

/**
 * Sets only success, so callback keeps its previous value, which is the no-op default unless an
 * earlier call replaced it.
 */
fun <V : ViewModel> JsonObjectData<V>.callback(
    success: (JsonObject) -> Unit
): V {
    this.success = success
    return this.viewModel
}

fun <V : ViewModel> JsonArrayData<V>.callback(
    success: (JsonArray) -> Unit,
    callback: (Int, String) -> Unit
): V {
    this.success = success
    this.callback = callback
    return this.viewModel
}

fun <V : ViewModel> JsonArrayData<V>.callback(
    success: (JsonArray) -> Unit
): V {
    this.success = success
    return this.viewModel
}

/**
 * Same pattern for ListData, where the success handler receives List<T>, the type of the holder's
 * data field.
 */
fun <T, V : ViewModel> ListData<T, V>.callback(
    success: (List<T>) -> Unit,
    callback: (Int, String) -> Unit
): V {
    this.success = success
    this.callback = callback
    return this.viewModel
}

fun <T, V : ViewModel> ListData<T, V>.callback(
    success: (List<T>) -> Unit
): V {
    this.success = success
    return this.viewModel
}

fun <T, V : ViewModel> ObjectData<T, V>.callback(
    success: (T) -> Unit,
    callback: (Int, String) -> Unit
): V {
    this.success = success
    this.callback = callback
    return this.viewModel
}

fun <T, V : ViewModel> ObjectData<T, V>.callback(
    success: (T) -> Unit
): V {
    this.success = success
    return this.viewModel
}

// The same callbacks called with the holder as their first argument.
@JvmName("callbackForm")
fun <T, V : ViewModel> callback(holder: ObjectData<T, V>, success: (T) -> Unit, callback: (Int, String) -> Unit): V =
    holder.callback(success, callback)

@JvmName("callbackForm2")
fun <T, V : ViewModel> callback(holder: ObjectData<T, V>, success: (T) -> Unit): V = holder.callback(success)

@JvmName("callbackJsonObjectForm")
fun <V : ViewModel> callback(holder: JsonObjectData<V>, success: (JsonObject) -> Unit, callback: (Int, String) -> Unit): V =
    holder.callback(success, callback)

@JvmName("callbackJsonObjectForm2")
fun <V : ViewModel> callback(holder: JsonObjectData<V>, success: (JsonObject) -> Unit): V = holder.callback(success)

@JvmName("callbackJsonArrayForm")
fun <V : ViewModel> callback(holder: JsonArrayData<V>, success: (JsonArray) -> Unit, callback: (Int, String) -> Unit): V =
    holder.callback(success, callback)

@JvmName("callbackJsonArrayForm2")
fun <V : ViewModel> callback(holder: JsonArrayData<V>, success: (JsonArray) -> Unit): V = holder.callback(success)
