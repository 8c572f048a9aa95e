/*
 * Shows a bottom sheet of bank options and reports the chosen one. The init block looks up the
 * sheet's views and then calls initMethods, so the @OnClick methods get bound to the close and
 * confirm buttons. setOptions fills the container with one BankSelectItem per JSON object.
 * Confirming closes the sheet and hands the selected item's value to the function stored by
 * setCallback. That function is lateinit, so setCallback must be called before confirm is tapped.
 */
package com.company.transport.component

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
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
import com.google.gson.JsonObject

class DialogBank(context: Context) : Widget(context) {
    var dialog : BottomDialog = BottomDialog(context, R.layout.dialog_multiple)
    private lateinit var container : ViewGroup
    private lateinit var closeBtn : Touchable
    private lateinit var button : Button
    private lateinit var scroll : ScrollView
    private lateinit var titleTx : TextView

    lateinit var request: (JsonObject) -> Unit
    lateinit var options : JsonArray
    init {
        DensityUtil.init(context)
        dialog.init {
            container = it.findViewById(R.id.ly_content);
            scroll = it.findViewById(R.id.ly_scroll)
            button = it.findViewById(R.id.bn_confirm)
            closeBtn = it.findViewById(R.id.bn_close)
            titleTx = it.findViewById(R.id.tx_title)
            initMethods(dialog.view)
        }
    }

    fun show(){
        dialog.show()
    }

    @OnClick(id = "bn_close")
    fun close(){
        dialog.close()
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm(){
        // The sheet closes first, so it closes even when nothing is selected and no callback runs.
        close()
        // Passes the first selected item's value to the callback; nothing happens when none is selected
        (request ?: return)(
                (container.children.firstOrNull {
                    (it as BankSelectItem).isSelect()
                } as BankSelectItem? ?: return).getValue()
        )
    }

    fun setTitle(title : String){
        titleTx.text = title
    }

    fun setCallback(request : (JsonObject) -> Unit) {
        this.request = request
    }

    fun setOptions(options: JsonArray, value: Int = 0) {
        this.options = options
        container.removeAllViews()
        options.forEach { element ->
            BankSelectItem(context, element.asJsonObject).also { item ->
                // Single choice: clear every item before one gets selected
                item.onSelectBeforeChanged {
                    // The cast holds because setOptions empties the container and then adds only
                    // BankSelectItem views.
                    container.children.forEach {
                        (it as BankSelectItem).clear()
                    }
                }
                // A second call replaces the items of the first, as the container is emptied
                // above.
                container.addView(item)
            }
        }
    }

    /**
     * Values are compared as strings, so the Int 3 and the string "3" match the same item. After
     * the item is deselected, onConfirm closes the sheet and reports whichever item is still
     * selected, if any.
     */
    fun removeSelect(value : Any){
        (container.children.firstOrNull {
            (it as MultipleItem).value.toString() == value.toString()
        } as MultipleItem?)?.select = false
        onConfirm()
    }
}
