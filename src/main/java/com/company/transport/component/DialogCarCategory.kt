/*
 * Shows a bottom-sheet picker of vehicle categories grouped under name tabs, loaded as JSON from a
 * view model, and reports the chosen codes, names and load range through a callback. Each group's
 * JsonArray is kept in map, and selection state lives on those JSON objects as a "select"
 * property, which CarCategoryItem receives through setJsonData and redraws on notifyDataChange.
 * initViewModel builds the tabs and map, createList renders one group, initListValue marks entries
 * from a comma-separated code string, and onConfirm gathers every marked entry. setCallback must
 * run before onConfirm, including the automatic confirm that initViewModel triggers when given a
 * preset value.
 */
package com.company.transport.component

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.children

import com.company.core.annotation.OnClick
import com.company.core.component.BottomDialog
import com.company.core.component.Touchable
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.car.CarCategoryItem
import com.company.transport.car.CarViewModel
import com.google.gson.JsonArray

class DialogCarCategory(context: Context) : Widget(context) {
    var dialog: BottomDialog = BottomDialog(context, R.layout.dialog_car_category)
    /**
     * Receives the comma-joined codes, comma-joined names, and the minLoad and maxLoad of the last
     * selected entry; being lateinit, reading it before setCallback throws.
     */
    lateinit var request: (value: Any?, name: String, minLoad: Float, maxLoad: Float) -> Unit
    private lateinit var scroll: ScrollView
    private lateinit var button: Button
    private lateinit var closeBtn: Touchable
    private lateinit var topContainer: ViewGroup
    private lateinit var container: ViewGroup
    private lateinit var titleTx: TextView
    /**
     * The tab currently drawn blue, so the next tab click can turn it back to black.
     */
    var lastNameView: TextView? = null
    /**
     * Tab name to its entry array; insertion order keeps key iteration, and so the joined output,
     * in tab order.
     */
    var map = LinkedHashMap<String, JsonArray>()
    /**
     * Group key used in multi-select mode to confine selections to one group; empty means none
     * recorded.
     */
    var selectedName: String = ""
    var isRadio = false
    /**
     * Codes from the last confirm (or the preset value), used by show to restore selections.
     */
    var restValue: String = ""

    init {
        dialog.init {
            topContainer = it.findViewById(R.id.ly_names)
            container = it.findViewById(R.id.ly_content)
            scroll = it.findViewById(R.id.ly_scroll)
            button = it.findViewById(R.id.bn_confirm)
            closeBtn = it.findViewById(R.id.bn_close)
            titleTx = it.findViewById(R.id.tx_title)
            DensityUtil.init(context)
            initMethods(dialog.view)
            titleTx.text = "车辆种类(多选)"
            val metrics = DisplayMetrics()
            val systemService = context.getSystemService(Context.WINDOW_SERVICE)
            val wm = systemService as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            // Scroll area height is screen height minus 280dp; e.g. a 2340px screen at density 3
            // gives 2340 - 840 = 1500px.
            scroll!!.layoutParams.height = metrics.heightPixels - DensityUtil.dp2px(280f)
        }
    }

    fun initViewModel(viewModel: CarViewModel, value: String = "", isRadio: Boolean = false) {
        this.isRadio = isRadio
        viewModel.initCarCategory {
            // Each shaftList entry must have a "name" and a "list" array, or the JSON accessors
            // throw.
            val nameArray = it["shaftList"].asJsonArray
            for (i in nameArray.withIndex()) {
                val element = i.value
                val name = element.asJsonObject["name"].asString

                val nameView = TextView(context)
                nameView.text = name
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                // Only the first tab starts highlighted, matching the list built for it below.
                nameView.setTextColor(context.getColor(if (i.index == 0) R.color.blue else R.color.black))

                val layout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layout.rightMargin = DensityUtil.dp2px(20f)
                topContainer.addView(nameView, layout)

                map[name] = element.asJsonObject["list"].asJsonArray
                // initListValue runs once per tab as map grows, and each run resets then re-marks
                // every group loaded so far, so the pass on the last tab covers all of them.
                if (value != "") {
                    restValue = value
                    initListValue(name, value)
                }

                // Rebuilds the list for the clicked tab, then moves the blue highlight from the
                // previous tab to this one.
                nameView.onClick {
                    createList(nameView.text.toString())
                    if (lastNameView != null) {
                        lastNameView!!.setTextColor(context.getColor(R.color.black))
                    }
                    nameView.setTextColor(context.getColor(R.color.blue))
                    lastNameView = nameView
                }

                if (i.index == 0) {
                    createList(name)
                    lastNameView = nameView
                }
            }
            // With a preset value the selection is confirmed at once, closing the dialog and
            // handing the preset to the callback without user input.
            if (value != "") onConfirm()
        }
    }

    internal fun createList(name: String) {
        container.removeAllViews()
        // Throws if name is not a key of map; keys come only from the tabs added in initViewModel.
        val array = map[name]!!
        val size = array.size()
        if (size > 0) {
            for (i in 0 until size) {
                val item = CarCategoryItem(context)
                item.setJsonData(map, name, i) { isChecked, value ->
                    if (!isChecked) {
                        // Single-choice mode clears "select" in every group and redraws the
                        // visible items, so at most the newly chosen entry stays marked.
                        if (isRadio) {
                            for (c in map.keys) {
                                val array = map[c]!!
                                for (e in array) {
                                    e.asJsonObject.addProperty("select", false)
                                }
                            }
                            container.children.forEach {
                                (it as CarCategoryItem).notifyDataChange()
                            }
                        } else {
                            // Multi-select mode clears all flags of the previously recorded group
                            // when a different group is used, so selections never span two groups;
                            // only the current group is on screen, so no redraw is needed.
                            if (selectedName.isNotEmpty() && selectedName != name) {
                                val array = map[selectedName]!!
                                for (e in array) {
                                    e.asJsonObject.addProperty("select", false)
                                }
                                selectedName = name
                            } else {
                                selectedName = name
                            }
                        }
                    }
                    true
                }
                val layout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layout.bottomMargin = DensityUtil.dp2px(16f)
                container.addView(item, layout)
            }
        }
    }

    /**
     * Clears every "select" flag and sets it back only on entries whose code appears in value,
     * then redraws the visible items.
     */
    private fun initListValue(name: String, value: String) {
        selectedName = ""
        for (c in map.keys) {
            val array = map[c]!!
            for (e in array) {
                e.asJsonObject.addProperty("select", false)
                // Codes are compared exactly after splitting on commas; e.g. value "a,b" marks
                // entries coded a or b, and selectedName ends as the derived name of the last
                // match in map order.
                for (v in value.split(",")) {
                    if (v == e.asJsonObject["code"].asString) {
                        log(v)
                        e.asJsonObject.addProperty("select", true)
                        // Text before '-', with digits 2-6 written as Chinese numerals
                        selectedName = e.asJsonObject["name"].asString.split("-")[0]
                            .replace("2", "二")
                            .replace("3", "三")
                            .replace("4", "四")
                            .replace("5", "五")
                            .replace("6", "六")
                    }
                }
            }
        }
        log(value, selectedName)
        container.children.forEach {
            (it as CarCategoryItem).notifyDataChange()
        }
    }

    fun show() {
        dialog.show()
        // Restores selections to the last confirmed codes, so changes made but not confirmed
        // before the dialog closed are discarded.
        if (selectedName != "") {
            initListValue(selectedName, restValue)
        }
    }

    @OnClick(id = "bn_close")
    fun close() {
        dialog.close()
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        dialog.close()
        if (request != null) {
            var value = ""
            var name = ""
            var minLoad = 0f
            var maxLoad = 0f
            // Scans groups in tab order and entries in list order; entries without a "select"
            // property count as unselected.
            for (i in map.keys) {
                val list = map[i]!!
                list.asJsonArray.map { element ->
                    if (element.asJsonObject.has("select") && element.asJsonObject["select"].asBoolean) {
                        value += "," + element.asJsonObject["code"].asString
                        name += "," + element.asJsonObject["name"].asString
                        // Each selected entry overwrites both loads, so with entries of maxLoad 5
                        // and then 10 selected, 10 is reported.
                        maxLoad = element.asJsonObject["maxLoad"].asFloat
                        minLoad = element.asJsonObject["minLoad"].asFloat
                    }
                }
            }
            // Codes and names are built with a leading comma that is cut off here, e.g. ",a,b"
            // becomes "a,b". With nothing selected, restValue is cleared and the
            // callback gets empty strings and zero loads.
            restValue = if (value.isNotEmpty()) value.substring(1) else ""
            if (value.isNotEmpty()) value = value.substring(1)
            if (name.isNotEmpty()) name = name.substring(1)
            request(value, name, minLoad, maxLoad)
        }
    }

    fun setTitle(title: String) {
        titleTx.text = title
    }

    /**
     * Must be called before any confirm, because onConfirm invokes request directly.
     */
    fun setCallback(request: (value: Any?, name: String, minLoad: Float, maxLoad: Float) -> Unit) {
        this.request = request
    }
}
