/*
 * Wraps a bottom dialog for searching places by text. Views are bound from the dialog layout,
 * queries go to the view model's searchLocation, and results arriving through viewModel.result are
 * drawn as rows grouped under city headers. Tapping a row hands that row's result and the type
 * given to show to the request callback. Search history is one comma-joined string in preferences,
 * shown as tappable items that rerun a search. initViewModel, which calls init, and setCallback
 * must run before show or any tap, because viewModel and request are lateinit.
 */
package com.company.transport.component

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.annotation.Id
import com.company.core.annotation.OnClick
import com.company.core.base.callback
import com.company.core.component.BottomDialog
import com.company.core.component.PositionItem
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.DensityUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.getString
import com.company.core.util.initViewByID
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.city.PositionViewModel
import com.google.gson.JsonObject

class DialogSearchWay(context: Context) : Widget(context) {

    @Id
    lateinit var ly_container: ViewGroup

    @Id
    lateinit var et_search: EditText

    @Id
    lateinit var bn_search: TextView

    @Id
    lateinit var bn_clear: View

    @Id
    lateinit var history_container: ViewGroup

    @Id
    lateinit var bn_delete: View

    @Id
    lateinit var ly_history: View

    /**
     * Assigned only in initViewModel; history taps and onSearch read it and fail before that call.
     */
    lateinit var viewModel: PositionViewModel

    /**
     * Set by show and passed unchanged with every picked result, so the caller can tell which
     * request opened the dialog.
     */
    var type = 0

    lateinit var request: (location: JsonObject, type: Int) -> Unit

    var dialog = BottomDialog(context, R.layout.dialog_search_way)

    private val preferences by lazy {
        SharedPreferencesUtils(context)
    }

    override fun init() {
        // Fields must be bound before the history and text-change code below uses them.
        initViewByID(this, dialog.view)
        dialog.init {
            initMethods(dialog.view)
        }
        val his = preferences.getWayHistory()
        if (his.isNullOrEmpty()) {
            ly_history.visibility = View.GONE
        } else {
            // For example, a stored "A,B" yields two items, A and B.
            val ways = his.split(",")
            for (text in ways) {
                val item = PositionItem(context)
                item.setText(text)
                history_container.addView(item)
                // Tapping reruns the search and fills the field; the result callback then redraws
                // the rows.
                item.onClick {
                    viewModel.searchLocation(text, "全国")
                    et_search.setText(text)
                }
            }
        }
        // The clear button is visible only while the field holds text.
        et_search.onTextChanged {
            if (it.isNotEmpty()) {
                bn_clear.visibility = View.VISIBLE
            } else {
                bn_clear.visibility = View.GONE
            }
        }
    }

    fun initViewModel(viewModel: PositionViewModel, theme: String = "blue") {
        init()
        this.viewModel = viewModel
        viewModel.result.callback {
            log(it)
            // Each result replaces all earlier rows; a status other than 0 leaves the container
            // empty.
            ly_container.removeAllViews()
            if (it["status"].asInt == 0) {
                val array = it["results"].asJsonArray
                // Results grouped by city; entries without a city go under the empty key
                val map = hashMapOf<String, ArrayList<JsonObject>>()
                array.forEach { json ->
                    if (json.asJsonObject.has("city")) {
                        val name = json.asJsonObject["city"].asString
                        if (!map.containsKey(name)) {
                            map[name] = arrayListOf()
                        }
                        map[name]?.add(json.asJsonObject)
                    } else {
                        val location = json.asJsonObject
                        location.getString("name")
                        if (!map.containsKey("")) {
                            map[""] = arrayListOf()
                        }
                        map[""]?.add(json.asJsonObject)
                    }
                }

                // A hashMap keeps no insertion order, so groups appear in unspecified order. For
                // example, results X(city A), Y(no city), Z(city A) give a header A over X and Z,
                // and Y with no header.
                map.forEach { (key, values) ->
                    if (key.isNotEmpty()) {
                        val tv = TextView(context)
                        tv.text = key
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                        tv.setTextColor(context.getColor(R.color.black))
                        tv.gravity = Gravity.CENTER_VERTICAL
                        tv.typeface = Typeface.DEFAULT_BOLD
                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            DensityUtil.dp2px(40F)
                        )
                        params.leftMargin = DensityUtil.dp2px(16F)
                        ly_container.addView(tv, params)
                    }
                    values.forEach {
                        val item = PositionItem(context, theme)
                        // The field text is read when the rows are drawn and passed with each
                        // result.
                        item.setData(it.asJsonObject, et_search.text.toString())
                        ly_container.addView(item)
                        item.onClick {
                            request.invoke(item.getResult(), type)
                        }
                    }
                }
            }
        }

        // Only "orange" recolours the search button; other themes keep the layout's colour.
        when (theme) {
            "orange" -> bn_search.setTextColor(context.getColor(R.color.orange_1))
        }
    }

    @OnClick(id = "bn_search")
    fun onSearch() {
        val search = et_search.text.toString()
        // The search runs even for a blank query; only a non-blank query can reach history.
        viewModel.searchLocation(search, "全国")
        var his = preferences.getWayHistory()
        if (search.trim() != "") {
            if (his != null) {
                // The query is appended only when the stored value is non-null and does not
                // already contain it as a substring, e.g. stored "Main Street" means "Main" is not
                // added.
                if (his.indexOf(search) == -1) {
                    // A comma goes only between entries, so the first entry has none in front.
                    his += if (his.isEmpty()) {
                        search
                    } else {
                        ",$search"
                    }
                    preferences.setWayHistory(his)
                }
            }
        }
    }

    @OnClick(id = "bn_clear")
    fun onClear() {
        et_search.setText("")
        // Clears the field and results but leaves history untouched.
        ly_container.removeAllViews()
    }

    @OnClick(id = "bn_delete")
    fun onDelete() {
        // An empty string makes the next init hide the history section.
        preferences.setWayHistory("")
        history_container.removeAllViews()
        ly_history.visibility = View.GONE
    }

    fun setCallback(request: (location: JsonObject, type: Int) -> Unit) {
        this.request = request
    }

    fun show(type: Int) {
        this.type = type
        dialog.show()
    }

    fun close() {
        dialog.close()
        // Closing also empties the field and results, so the next show starts blank.
        onClear()
    }
}
