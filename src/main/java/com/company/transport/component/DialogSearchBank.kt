package com.company.transport.component

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.company.core.annotation.Id
import com.company.core.annotation.OnClick
import com.company.core.base.callback
import com.company.core.component.BottomDialog
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.DensityUtil
import com.company.core.util.getString
import com.company.core.util.initViewByID
import com.company.transport.R
import com.company.transport.wallet.WalletAccountViewModel
import com.google.gson.JsonObject

/**
 * Must have initViewModel called before setHint, onSearch, onClear or close, because that call
 * runs init, which binds the view fields below.
 */
class DialogSearchBank(context: Context) : Widget(context) {

    @Id
    lateinit var et_search: EditText
    @Id
    lateinit var ly_container: ViewGroup
    @Id
    lateinit var bn_search: TextView
    @Id
    lateinit var bn_clear: View
    @Id
    lateinit var ly_history: View
    @Id
    lateinit var bn_delete: View
    var dialog = BottomDialog(context, R.layout.dialog_search_way)

    /**
     * Must be set through setCallback before a result row is clicked, or the lateinit access
     * throws.
     */
    lateinit var request: (JsonObject, Int) -> Unit

    lateinit var viewModel: WalletAccountViewModel

    /**
     * Selects the query: 0 searches viewModel.bankList, any other value viewModel.branchBankList;
     * it is also handed back to request.
     */
    var type = 0

    override fun init() {
        // Binds the @Id fields against the dialog's view, so it has to run before any field below
        // is touched.
        initViewByID(this, dialog.view)
        dialog.init {
            initMethods(dialog.view)
        }
        et_search.onTextChanged {
            // The clear button shows only while the box holds text.
            if (it.isNotEmpty()) bn_clear.visibility = View.VISIBLE
            else bn_clear.visibility = View.GONE
        }
        ly_history.visibility = View.GONE
    }

    fun initViewModel(viewModel: WalletAccountViewModel, theme: String = "blue") {
        init()
        this.viewModel = viewModel
        // Each bankList emission rebuilds the results: old rows are removed, then one bold 14dp
        // TextView is added per entry.
        viewModel.bankList.callback {
            // Read when results arrive, not when the search was sent, so editing the box in
            // between changes what gets highlighted.
            val search = et_search.text.toString()
            ly_container.removeAllViews()
            it.forEach { it ->
                val json = it.asJsonObject
                val line = TextView(context)
                // highlight the searched text inside the bank name
                line.text = Html.fromHtml(
                    json.getString("name").replace(
                        search,
                        "<font color='#0071F4'>${search}</font>"
                    ), 0
                )
                line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                line.setTextColor(context.getColor(R.color.black))
                line.gravity = Gravity.CENTER_VERTICAL
                line.typeface = Typeface.DEFAULT_BOLD
                line.setPadding(0, DensityUtil.dp2px(12f), 0, DensityUtil.dp2px(12f))
                ly_container.addView(line)
                line.onClick {
                    // Passes the row's own JsonObject and the type current at click time.
                    request(json, type)
                }
            }
        }

        // Branch-bank results are rendered with the same row layout and highlighting as the bank
        // list above.
        viewModel.branchBankList.callback {
            val search = et_search.text.toString()
            ly_container.removeAllViews()
            it.forEach { it ->
                val json = it.asJsonObject
                val line = TextView(context)
                // Every case-sensitive occurrence is wrapped in a colored font tag, e.g. name
                // "City Bank" with search "Bank" becomes "City <font color='#0071F4'>Bank</font>".
                line.text = Html.fromHtml(
                    json.getString("name").replace(
                        search,
                        "<font color='#0071F4'>${search}</font>"
                    ), 0
                )
                line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                line.setTextColor(context.getColor(R.color.black))
                line.gravity = Gravity.CENTER_VERTICAL
                line.typeface = Typeface.DEFAULT_BOLD
                line.setPadding(0, DensityUtil.dp2px(12f), 0, DensityUtil.dp2px(12f))
                ly_container.addView(line)
                line.onClick {
                    request(json, type)
                }
            }
        }
    }

    @OnClick(id = "bn_search")
    fun onSearch() {
        val value = et_search.text.toString()
        // Sends the box's text to whichever list matches type; rows appear later through the
        // callbacks set up in initViewModel.
        if (type == 0) viewModel.bankList(value)
        else viewModel.branchBankList(value)
        // Hides the soft keyboard after a search so the results are not covered.
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
            et_search.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        );
    }

    @OnClick(id = "bn_clear")
    fun onClear() {
        et_search.setText("")
        // Empties the result rows as well as the text.
        ly_container.removeAllViews()
    }

    fun setCallback(request: (JsonObject, Int) -> Unit) {
        this.request = request
    }

    fun show(type: Int) {
        // Stored before showing so searches and row clicks in this session use the given type.
        this.type = type
        dialog.show()
    }

    fun close() {
        dialog.close()
        // Clears the text and rows so the next show starts empty.
        onClear()
    }

    fun setHint(text: String) {
        et_search.hint = text
    }
}
