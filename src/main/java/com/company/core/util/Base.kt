/*
 * Holds shared top-level helpers: MD5 hex hashing, logging and toasts, small formatters for phone
 * numbers, dates, distances and decimal text, a Chinese first-letter lookup, readers for Gson
 * JsonObject and JsonArray values (directly or through a MutableLiveData holding a JsonObject),
 * and setters for BaseViewHolder views. The JSON readers share one pattern: a missing key or a
 * JSON null gives a default ("", 0, 0.0, a zero BigDecimal or the current Date) instead of
 * throwing. Several string readers also drop a trailing ".00". The LiveData readers dereference
 * value with !!, so the LiveData must already hold an object before any of them runs. The
 * plain-function forms at the bottom delegate to the extension forms.
 */
package com.company.core.util

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.base.BaseActivity
import com.company.core.component.FormCustom
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.transport.TransportApplication
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.regex.Pattern
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType

/**
 * The 26 uppercase Latin letters, A through Z, in order.
 */
val letters = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

/**
 * Hashes the text's bytes (platform default charset) with MD5 and returns the digest as 32
 * lowercase hex characters, two per byte.
 */
fun encode(text: String): String {
    return try {
        val result = StringBuffer()
        val mDigest = MessageDigest.getInstance("MD5")
        val bytes = mDigest.digest(text.toByteArray())
        bytes.forEach { s ->
            var str = Integer.toHexString(s.toInt() and 0xFF)
            // Single-digit values get a leading zero, so byte 10 becomes "0a" and every byte adds
            // exactly two characters.
            if (str.length < 2) {
                str = "0$str"
            }
            result.append(str)
        }
        result.toString()
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        ""
    }
}


fun log(any: Any?) {
    Log.e("shuju", any.toString())
}


/**
 * Joins the arguments with a trailing comma after each one, so log(1, "a") writes "1,a,". A call
 * with a single argument resolves to the non-vararg overload above.
 */
fun log(vararg any: Any?) {
    var msg = ""
    any.forEach { a ->
        msg += "$a,"
    }
    Log.e("shuju", msg)
}

/**
 * Picks a handler in this order: the BaseActivity's handler, then the TransportApplication's
 * handler, then the handler argument. With a handler, the toast is posted and shown on that
 * handler's thread; with none, it is shown at once on the calling thread.
 */
fun toast(context: Context?, text: String, handler: Handler? = null) {

    val mHandle: Handler? = when (context) {
        is BaseActivity -> {
            context.handler
        }
        is TransportApplication -> {
            context.handler
        }
        else -> {
            handler
        }
    }

    if (mHandle != null) {
        mHandle.post {
            // The toast is built with an empty message and given its text through setText
            // afterwards.
            Toast.makeText(context, "", Toast.LENGTH_SHORT).also {
                it.setText(text)
                it.show()
            }
        }
    } else {
        Toast.makeText(context, "", Toast.LENGTH_SHORT).also {
            it.setText(text)
            it.show()
        }
    }


}


/**
 * Keeps the first three and everything from index 7 on, masking four characters, so "13812345678"
 * becomes "138****5678". An empty input returns "".
 */
fun hideMobile(mobile: String): String {
    if (mobile.isEmpty()) {
        return ""
    }
    val s1 = mobile.substring(0, 3)
    val s2 = mobile.substring(7)
    return "${s1}****${s2}"
}

/**
 * Turns an eight-character yyyyMMdd string into yyyy-MM-dd, so "12345678" becomes "1234-56-78".
 * The fixed marker string below and any input that is not exactly eight characters give "".
 */
fun formatDate(text: String): String {

    if (text.isNullOrEmpty()) {
        return ""
    }
    if (text == "长期") {
        return ""
    }
    if (text.length != 8) {
        return ""
    }

    val y = text.substring(0, 4)
    val m = text.substring(4, 6)
    val d = text.substring(6, 8)
    return "${y}-${m}-${d}"
}


fun formatLatitudeLongitude(text: String): String {


    // Removes every double quote, newline and space, not only those at the ends.
    return (text.replace("\"", "")).replace("\n", "").replace(" ", "").trim()


}

fun String.isPhone(): Boolean {
    // Accepts exactly 11 digits: one of the listed three-digit prefixes followed by eight more
    // digits. For example, "15" may be followed by any third digit except 4.
    val p = Pattern.compile("^((13[0-9])|(15[^4])|(18[0-9])|(17[0-8])|(14[5-9])|(166)|(19[8,9]))\\d{8}\$")
    val m = p.matcher(this)
    return m.matches()
}


/**
 * Drops a single leading zero from values under 10, so "05" becomes "5" while "12" is returned
 * unchanged. The text must parse as an Int.
 */
fun String.formatTime0(): String {

    val num = this.toInt()
    if (num < 10) {
        return "$num"
    }

    return this
}


/**
 * 获取汉字拼音的首字母
 */
fun getFirstLetter(name: String): String {
    val chars = name.toCharArray()
    val format = HanyuPinyinOutputFormat()
    //设置大小写
    format.caseType = HanyuPinyinCaseType.UPPERCASE
    //设置声调
    format.toneType = HanyuPinyinToneType.WITHOUT_TONE
    //3代表英文也就是字母，2代表数字，1代表中文，0代表其他

    if (codeType(chars[0]) == 1) {

        val sp = PinyinHelper.toHanyuPinyinStringArray(chars[0], format)

        return sp[0].toCharArray()[0].toString()
    } else {
        return if (codeType(chars[0]) == 3) {
            (chars[0].toString()).toUpperCase()
        } else {
            chars[0].toString()
        }
    }
}

/**
 * Classifies one character: 1 for the CJK range U+4E00 to U+9FA5, 2 for ASCII digits, 3 for ASCII
 * letters, 0 for anything else.
 */
fun codeType(ch: Char): Int {
    if (ch >= '\u4e00' && ch <= '\u9fa5') {
        return 1
    } else if (ch >= '0' && ch <= '9') {
        return 2
    } else if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
        return 3
    } else {
        return 0
    }
}

/**
 * Values above 1000 are shown in km, truncated to one decimal: 12345 becomes 12.345f and then
 * "12.3km". Exactly 1000 stays "1000m".
 */
fun formatMeter(meter: Int): String {
    return if (meter > 1000) {
        val s = (meter / 1000.0f).toString()
        val substring = s.substring(0, s.indexOf(".") + 2)
        "${substring}km"
    } else {
        "${meter}m"
    }
}


/**
 * liveData拓展
 */

fun MutableLiveData<JsonObject>.getString(key: String): String {

    // The stored value must be a JSON primitive for asString. A trailing ".00" is removed, so
    // "12.00" gives "12" while "12.50" is kept.
    if (this.value!!.has(key).not() || this.value!!.get(key).isJsonNull) { //字段不存在
        return ""
    }
    return if (this.value!!.get(key).asString.endsWith(".00")) {
        this.value!!.get(key).asString.replace(".00", "")
    } else {
        this.value!!.get(key).asString
    }
}

fun MutableLiveData<JsonObject>.getBigDecimal(key: String): BigDecimal {

    if (this.value!!.has(key).not() || this.value!!.get(key).isJsonNull) { //字段不存在
        return BigDecimal(0)
    }
    return this.value!!.get(key).asBigDecimal
}

fun MutableLiveData<JsonObject>.getInt(key: String): Int {
    if (this.value!!.has(key).not() || this.value!!.get(key) == null || this.value!!.get(key).isJsonNull) { //字段不存在
        return 0
    }
    // An empty string counts as 0 instead of being passed to asInt.
    if (this.value!!.get(key).asString.isNotEmpty()) {
        return this.value!!.get(key).asInt
    }
    return 0
}

/**
 * JsonObject拓展
 */
fun JsonObject.getString(key: String): String {

    if (this.has(key).not() || this.get(key).isJsonNull) { //字段不存在
        return ""
    }
    return if (this.get(key).asString.endsWith(".00")) {
        this.get(key).asString.replace(".00", "")
    } else {
        this.get(key).asString
    }

}

/**
 * Returns "" when the key is absent or null, or when the text is shorter than end. For example,
 * "abcdef" with 2 and 4 gives "cd".
 */
fun JsonObject.substr(key: String, start: Int, end: Int): String {

    if (this.has(key).not() || this.get(key).isJsonNull) { //字段不存在
        return ""
    }
    val text = this.get(key).asString
    if (text.length < end) {
        return ""
    }
    return text.substring(start, end)
}

fun JsonObject.getDouble(key: String): Double {
    if (this.has(key).not() || this.get(key) == null  || this.get(key).isJsonNull) { //字段不存在
        return 0.0
    }
    if (this.get(key).asString.isNotEmpty()) {
        return this.get(key).asDouble
    }

    return 0.0
}

fun JsonObject?.isNotEmpty(): Boolean {
    if (this == null) {
        return false
    }
    return keySet().size > 0
}

/**
 * A missing or null key gives the current time, not a fixed epoch. Otherwise the text is read with
 * the pattern yyyy-MM-dd HH:mm:ss.
 */
fun JsonObject.getDate(key: String): Date {

    if (this.has(key).not() || this.get(key).isJsonNull) { //字段不存在
        return Date()
    }
    return DateUtil.date(this.get(key).asString, "yyyy-MM-dd HH:mm:ss")

}

/**
 * Counts characters of the value's string form. A missing or null key counts as 0.
 */
fun JsonObject.length(key: String): Int {
    if (this.has(key).not() || this.get(key).isJsonNull) { //字段不存在
        return 0
    }
    return this.get(key).asString.length
}

fun JsonObject.getInt(key: String): Int {

    if (this.has(key).not() || this.get(key) == null || this.get(key).isJsonNull) { //字段不存在
        return 0
    }
    if (this.get(key).asString.isNotEmpty()) {
        return this.get(key).asInt
    }
    return 0
}


fun JsonObject.getLong(key: String): Long {

    if (this.has(key).not() || this.get(key).isJsonNull) { //字段不存在
        return 0
    }
    return this.get(key).asLong
}


fun JsonObject.getBigDecimal(key: String): BigDecimal {

    if (this.has(key).not() || this.get(key) == null  || this.get(key).isJsonNull) { //字段不存在
        return BigDecimal(0)
    }
    if (this.get(key).asString.isNotEmpty()) {
        return this.get(key).asBigDecimal
    }
    return BigDecimal(0)
}

/**
 * Creates a new Gson on each call and maps the object onto the given class.
 */
fun <T : Any?> JsonObject.formatTo(type: Class<T>): T {
    return Gson().fromJson(this, type)
}

/**
 * True only when the key exists and its value is not JSON null.
 */
fun JsonObject.isNotEmpty(key: String): Boolean {
    return this.has(key) && !this.get(key).isJsonNull && this.get(key) != null
}

/**
 * Every element must be a JsonObject, since asJsonObject is called on each one. Each element is
 * mapped with its own Gson instance, and order is kept.
 */
fun <T : Any?> JsonArray.formatTo(type: Class<T>): ArrayList<T> {
    val list = ArrayList<T>()
    this.forEach {
        val bean = Gson().fromJson(it.asJsonObject, type)
        list.add(bean)
    }
    return list
}

fun JsonArray.formatToStringList(): List<String> {
    val list = ArrayList<String>()
    this.forEach {
        list.add(it.asString)
    }
    return list
}

/**
 * Puts the separator only between elements, so ["a","b"] with "," gives "a,b". An empty array
 * gives "".
 */
fun JsonArray.formatToString(split: String): String {
    var text = ""
    forEachIndexed { index, jsonElement ->
        text += (if (index > 0) split else "") + jsonElement.asString
    }
    return text
}

/**
 * Splits on the literal separator. An empty string yields a list holding one empty string, not an
 * empty list.
 */
fun String.formatToStringList(split: String): List<String> {
    val list = ArrayList<String>()
    this.split(split).forEach {
        list.add(it)
    }
    return list
}

/**
 * Like formatToStringList but fills a JsonArray. An empty string gives an array with one ""
 * element.
 */
fun String.formatToJsonArray(split: String): JsonArray {
    val jsonArray = JsonArray()
    this.split(split).forEach {
        jsonArray.add(it)
    }
    return jsonArray
}

fun JsonArray.getStringAppend(split: String): String {

    var text = ""
    if (this.size() > 0) {
        forEachIndexed { index, jsonElement ->
            text += (if (index > 0) split else "") + jsonElement.asString
        }
    }
    return text
}

fun List<String>.getStringAppend(split: String): String {

    var text = ""
    if (isNotEmpty()) {
        forEachIndexed { index, s ->
            text += (if (index > 0) split else "") + s
        }
    }
    return text
}

/**
 * The value is turned into text with a string template and handed to whichever of the four form
 * views the id resolves to. Any other view type is left untouched.
 */
fun BaseViewHolder.setContent(id: Int, value: Any) {

    val view = this.getView<View>(id)
    if (view is TitleText) {
        view.setContent("$value")
    }
    if (view is FormItem) {
        view.setContent("$value")
    }
    if (view is FormLabel) {
        view.setContent("$value")
    }
    if (view is FormCustom) {
        view.setContent("$value")
    }

}

fun BaseViewHolder.setTitle(id: Int, value: Any) {

    val view = this.getView<View>(id)
    if (view is TitleText) {
        view.setTitle("$value")
    }
    if (view is FormItem) {
        view.setTitle("$value")
    }

    if (view is FormLabel) {
        view.setTitle("$value")
    }
    if (view is FormCustom) {
        view.setTitle("$value")
    }

}


fun BaseViewHolder.onClick(id: Int, request: (view: View) -> Unit) {

    this.getView<View>(id).onClick(request)
}



/**
 * Same result as getString: "" for a missing or null key, and a trailing ".00" removed.
 */
fun MutableLiveData<JsonObject>.string(key: String): String {

    return if (this.value!!.has(key)) {
        if (this.value!![key].isJsonNull) {
            ""
        } else {
            if (this.value!![key].asString.endsWith(".00")) {
                this.value!![key].asString.replace(".00", "")
            } else {
                this.value!![key].asString
            }
        }
    } else {
        ""
    }


}


fun MutableLiveData<JsonObject>.double(key: String): Double {

    // The stripped string is used only to test for emptiness. The number itself comes from
    // getDouble.
    val string: String = this.value!!.getString(key)
    if (string.isNullOrEmpty()) {
        return 0.0
    }
    return this.value!!.getDouble(key)

}

fun MutableLiveData<JsonObject>.int(key: String): Int {

    return if (this.value!!.has(key)) {
        if (this.value!![key].isJsonNull) {
            0
        } else {
            val string: String = this.value!![key].asString
            if (string.isEmpty()) {
                0
            } else {
                // Parsing goes through BigDecimal, so decimal text like "3.7" is accepted and
                // truncated to 3.
                this.value!![key].asBigDecimal.toInt()
            }
        }
    } else {
        0
    }
}

fun MutableLiveData<JsonObject>.has(key: String): Boolean {

    return this.value!!.has(key)
}


/**
 * Keys are applied one after another to the running result, so a later key also matches text
 * produced by an earlier replacement.
 */
fun String.replaces(keys: Array<String>, value: String): String {
    var temp = this
    for (key in keys) {
        temp = temp.replace(key, value)
    }
    return temp
}

/**
 * The value's plain toString() is checked, so BigDecimal("12.00") gives "12" while "12.50" keeps
 * its scale.
 */
fun BigDecimal.toFixString(): String {
    return if (this.toString().endsWith(".00")) {
        this.toString().replace(".00", "")
    } else {
        this.toString()
    }
}

fun Double.toFixString(): String {
    return if (this.toString().endsWith(".00")) {
        this.toString().replace(".00", "")
    } else {
        this.toString()
    }
}


fun String.toFixString(): String {
    return if (this.endsWith(".00")) {
        this.replace(".00", "")
    } else {
        this
    }
}



/**
 * Cuts, without rounding, to at most two decimals, then drops a ".00" or ".0" ending. So "3.14159"
 * gives "3.14", "3.005" gives "3", and text with no dot is returned as is.
 */
fun String.format2(): String {
    var text = this
    val pos: Int = text.indexOf(".")
    if (pos != -1) {
        val num = text.substring(pos + 1)
        val charids = num.toCharArray()
        if (charids.size > 2) {
            val second = 2

            text = text.substring(0, (second + pos + 1))
        }
        if (text.endsWith(".00")) {
            text = text.replace(".00", "")
        }
        if (text.endsWith(".0")) {
            text = text.replace(".0", "")
        }
        return text
    }

    return this
}


/**
 * Removes leading zeros while the text starts with "00", so "007" gives "07" and "000" gives "0".
 * The callback always receives the result. The EditText is rewritten, with the cursor moved to the
 * end, only when something was removed.
 */
fun String.format00(editor: EditText, callback: (value: String) -> Unit): String {
    var temp = this + ""
    while (temp.startsWith("00")) {
        temp = temp.substring(1)
    }
    if (temp == this) {
        callback(temp)
    } else {
        callback(temp)
        editor.setText(temp)
        editor.setSelection(temp.length)
    }
    return temp
}

// Call forms used across the app beside the extension forms above; same behaviour.
@JvmName("getStringForm")
fun getString(obj: JsonObject, key: String): String = obj.getString(key)
/**
 * JvmName gives each wrapper its own JVM method name, because a top-level function that takes the
 * receiver as its first parameter would otherwise share the JVM signature of the extension it
 * wraps.
 */
@JvmName("getIntForm")
fun getInt(obj: JsonObject, key: String): Int = obj.getInt(key)
@JvmName("getDoubleForm")
fun getDouble(obj: JsonObject, key: String): Double = obj.getDouble(key)
@JvmName("getLongForm")
fun getLong(obj: JsonObject, key: String): Long = obj.getLong(key)
@JvmName("substrForm")
fun substr(obj: JsonObject, key: String, start: Int, end: Int): String = obj.substr(key, start, end)
@JvmName("formatToForm")
fun <T : Any?> formatTo(obj: JsonObject, type: Class<T>): T = obj.formatTo(type)
@JvmName("formatToStringForm")
fun formatToString(array: JsonArray, split: String): String = array.formatToString(split)
@JvmName("logForm")
fun Any?.log() = log(this)
@JvmName("toastForm")
fun Context?.toast(text: String, handler: Handler? = null) = toast(this, text, handler)
@JvmName("encodeForm")
fun String.encode(): String = encode(this)
/**
 * The value is stringified before delegating, so a null argument is shown as the text "null".
 */
@JvmName("setContentForm")
fun setContent(holder: BaseViewHolder, id: Int, value: Any?) = holder.setContent(id, "$value")
@JvmName("setTitleForm")
fun setTitle(holder: BaseViewHolder, id: Int, value: Any) = holder.setTitle(id, value)
@JvmName("onClickForm")
fun onClick(holder: BaseViewHolder, id: Int, request: (view: View) -> Unit) = holder.onClick(id, request)
/**
 * The three toFixString wrappers can share one JVM name because their parameter types differ.
 */
@JvmName("toFixStringForm")
fun toFixString(value: BigDecimal): String = value.toFixString()
@JvmName("toFixStringForm")
fun toFixString(value: Double): String = value.toFixString()
@JvmName("toFixStringForm")
fun toFixString(value: String): String = value.toFixString()
@JvmName("format2Form")
fun format2(value: String): String = value.format2()
