package com.company.common.ext

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.Serializable

/** Time of the last click that was let through, shared by the anti double-tap checks. */
var lastClickTime: Long = 0L

/** Puts the value under the key by its runtime type; a null value puts nothing. */
fun Intent.putExtras(pair: Pair<String, Any?>): Intent {
    val (key, value) = pair
    when (value) {
        is String -> putExtra(key, value)
        is Int -> putExtra(key, value)
        is Long -> putExtra(key, value)
        is Boolean -> putExtra(key, value)
        is Float -> putExtra(key, value)
        is Double -> putExtra(key, value)
        is Short -> putExtra(key, value)
        is Byte -> putExtra(key, value)
        is Char -> putExtra(key, value)
        is CharSequence -> putExtra(key, value)
        is Bundle -> putExtra(key, value)
        is Parcelable -> putExtra(key, value)
        is IntArray -> putExtra(key, value)
        is LongArray -> putExtra(key, value)
        is DoubleArray -> putExtra(key, value)
        is FloatArray -> putExtra(key, value)
        is BooleanArray -> putExtra(key, value)
        is ByteArray -> putExtra(key, value)
        is Array<*> -> when {
            value.isArrayOf<String>() -> putExtra(key, value as Array<String>)
            value.isArrayOf<Parcelable>() -> putExtra(key, value as Array<Parcelable>)
            else -> putExtra(key, value as Serializable)
        }
        is Serializable -> putExtra(key, value)
    }
    return this
}

/** Hides the soft keyboard shown for this view's window. */
fun View.hideSoftInput() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}
