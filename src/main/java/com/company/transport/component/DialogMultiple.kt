/*
 * Bottom-sheet picker that shows one row per JSON option and reports the chosen values and labels
 * as comma-joined strings. setOptions must run first: it adds one MultipleItem per option in
 * order, so container child i matches options[i], which setValue and resetValue rely on. restValue
 * holds the last confirmed selection, and show re-applies it. onConfirm can be reached from the
 * confirm button, removeSelect or setValue. It closes the dialog and passes the selection to the
 * callback.
 */
package com.company.transport.component

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.children
import com.company.core.annotation.OnClick
import com.company.core.component.BottomDialog
import com.company.core.component.MultipleItem
import com.company.core.component.Touchable
import com.company.core.component.Widget
import com.company.core.util.DensityUtil
import com.company.transport.R
import com.google.gson.JsonArray

class DialogMultiple : Widget {
    var dialog: BottomDialog
    /**
     * Only true turns on radio mode; null and false both give multi-select.
     */
    private val isRadio: Boolean?
    var options = JsonArray()
    lateinit var valueKey: String
    lateinit var labelKey: String
    var restValue: String = ""
    /**
     * Receives the joined values, the joined labels and always true; set through setCallback.
     */
    lateinit var request: ((Any, String, Boolean) -> Unit)
    private lateinit var container: ViewGroup
    private lateinit var scroll: ScrollView
    private lateinit var button: Button
    private lateinit var closeBtn: Touchable
    private lateinit var titleTx: TextView

    constructor(context: Context, isRadio: Boolean? = false) : super(context) {
        dialog = BottomDialog(context, R.layout.dialog_multiple)
        this.isRadio = isRadio
        DensityUtil.init(context)
        dialog.init {
            container = it.findViewById(R.id.ly_content)
            scroll = it.findViewById(R.id.ly_scroll)
            button = it.findViewById(R.id.bn_confirm)
            closeBtn = it.findViewById(R.id.bn_close)
            titleTx = it.findViewById(R.id.tx_title)
            initMethods(dialog.view)
        }
    }

    fun isRadio(): Boolean? = isRadio

    fun show() {
        dialog.show()
        // Both branches reapply restValue, so the dialog reopens showing the last confirmed
        // selection rather than taps that were never confirmed.
        if (restValue != "") {
            resetValue(restValue)
        } else resetValue("")
    }

    @OnClick(id = "bn_close")
    fun close() {
        dialog.close()
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        dialog.close()
        // Without a callback the dialog still closes, but restValue is left unchanged.
        if (!::request.isInitialized) return
        var value = ""
        var label = ""
        container.children.forEach {
            val item = it as MultipleItem
            if (item.isSelect()) {
                // Each selected item adds a leading comma, so selecting a and c builds ",a,c"
                // before the strip below.
                value += ",${item.value()}"
                label += ",${item.label()}"
            }
        }
        // Strip the leading comma from the joined lists
        restValue = if (value.isNotEmpty()) value.substring(1) else ""

        if (value.isNotEmpty()) value = value.substring(1)
        if (label.isNotEmpty()) label = label.substring(1)
        request(value, label, true)
    }

    fun setTitle(title: String) {
        titleTx.text = title
    }

    fun setCallback(request: (Any, String, Boolean) -> Unit) {
        this.request = request
    }

    fun setOptions(options: JsonArray, labelKey: String, valueKey: String) {
        this.options = options
        this.valueKey = valueKey
        this.labelKey = labelKey
        for (it in options) {
            val label = it.asJsonObject.get(labelKey).asString
            val value = it.asJsonObject.get(valueKey).asString
            // In radio mode an item clears every other selection before it is selected
            val item = if (isRadio == true) MultipleItem(context) {
                container.children.forEach { inner ->
                    val it = inner as MultipleItem
                    it.unselect()
                }
            } else MultipleItem(context)
            item.setData(label, value)
            // Each row is full width and 44dp tall, converted by DensityUtil, which the
            // constructor initialises.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(44f))
            params.gravity = Gravity.CENTER
            container.addView(item, params)
        }
    }

    /**
     * Unselects only the first item whose value matches by string form. It then confirms, which
     * closes the dialog and fires the callback.
     */
    fun removeSelect(value: Any) {
        for (it in container.children) {
            val item = it as MultipleItem
            if (item.value().toString() == value.toString()) {
                item.unselect()
                break
            }
        }
        onConfirm()
    }

    /**
     * Selects every option whose value appears in the comma list, then confirms. onConfirm then
     * overwrites restValue with only the matched values, so with options a and b, setValue("b,x")
     * leaves restValue as "b".
     */
    fun setValue(value: String) {
        restValue = value
        var index = 0
        for (op in options) {
            val item = op.asJsonObject
            (container.getChildAt(index) as MultipleItem).unselect()
            for (it in value.split(",")) {
                if (item.get(valueKey).asString == it) {
                    val view = container.getChildAt(index)
                    (view as MultipleItem).select()
                    break
                }
            }
            index++
        }
        onConfirm()
    }

    /**
     * Same matching as setValue but without confirming, so no callback fires and restValue is
     * untouched.
     */
    fun resetValue(value: String) {
        var index = 0
        for (op in options) {
            val item = op.asJsonObject
            val view = container.getChildAt(index) as MultipleItem
            var isExist = false
            for (it in value.split(",")) {
                if (item.get(valueKey).asString == it) {
                    view.select()
                    isExist = true
                    break
                }
            }
            if (!isExist) {
                view.unselect()
            }
            index++
        }
    }
}
