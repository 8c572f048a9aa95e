/*
 * Android screen that lists bound vehicles page by page through the refresh-list base class, with
 * a keyword box and two drop-down filter panels (auth status and ownership). The panels are grids
 * of TextView cells built once in initViewModel; tapping a cell writes its value into
 * carModel.searchEntity, resets page to 1 and calls searchList, which sends the "records" array of
 * the reply to setListData. LiveData in carModel (showName, showLeft, showRight) drives which
 * panels, overlays and header styles are visible. initViewModel must run before initViews, because
 * initViews reads the lateinit carModel directly when it calls adapter.initViewModel.
 */
package com.company.transport.car

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.DensityUtil
import com.company.core.util.formatTo
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.createBlankView
import com.company.transport.R
import com.company.transport.adapter.CarManagerAdapter
import com.company.transport.entity.BindCar
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class CarActivity : RefreshListActivity<CarManagerAdapter, BindCar>(R.layout.activity_car) {

    /**
     * Assigned in initViewModel; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @RefreshListViewModel
    lateinit var carModel: CarModel

    override fun initViews() {
        // Each edit only stores the keyword in carModel; no search runs until tx_searct is tapped.
        onTextChanged(findViewById(R.id.et_word)) {
            carModel.setWord(it)
        }

        onClick(findViewById<TextView>(R.id.tx_searct)) {
            hideKeyBorard(it)
            searchList()
        }

        // Clears the field and the model's search state, then reloads from the first page so stale
        // paging is not reused.
        onClick(findViewById<ImageView>(R.id.ic_clearn)) {
            findViewById<EditText>(R.id.et_word).apply { setText("") }
            carModel.cleanSearch()
            page = 1
            searchList()
        }

        onClick(findViewById<LinearLayout>(R.id.ly_left)) {
            hideKeyBorard(it)
            carModel.showLeft()
        }

        onClick(findViewById<LinearLayout>(R.id.ly_right)) {
            hideKeyBorard(it)
            carModel.showRight()
        }

        onClick(findViewById<Touchable>(R.id.bn_back)) {
            finish()
        }

        // Both overlays sit behind the open panels; tapping either one closes the filters without
        // changing the selection.
        onClick(findViewById<View>(R.id.vw_hideView1)) {
            carModel.hideFilter()
        }
        onClick(findViewById<View>(R.id.vw_hideView2)) {
            carModel.hideFilter()
        }

        // Both add buttons open the same edit screen.
        onClick(findViewById<Button>(R.id.bt_addcar)) {
            hideKeyBorard(it)
            startActivity(Intent(this, CarEditActivity::class.java))
        }
        onClick(findViewById<Button>(R.id.bt_addcar1)) {
            hideKeyBorard(it)
            startActivity(Intent(this, CarEditActivity::class.java))
        }

        // The adapter shares this model; its table-refresh callback reloads from page 1.
        adapter.initViewModel(carModel)
        adapter.reFreashTable {
            page = 1
            searchList()
        }

    }

    override fun recyclerView(): RecyclerView = findViewById(R.id.rv_content)

    override fun refreshLayout(): SmartRefreshLayout = findViewById(R.id.ly_refresh)

    /**
     * Shown in the refresh layout with the no-car image sized 150f by 150f.
     */
    override fun blankView(): View =
        createBlankView(
            findViewById<SmartRefreshLayout>(R.id.ly_refresh), this,
            R.drawable.ic_none_car, 150f, 150f
        )

    override fun initViewModel() {
        super.initViewModel()
        // ViewModelProvider scoped to this activity returns the same instance across configuration
        // changes.
        carModel = ViewModelProvider(this)[CarModel::class.java]

        // Builds the filter grids once; calling these again would append duplicate rows to the
        // tables.
        createAuthStatus()
        createBelongStatus()

        // Example: "0" shows the edit box and hides the holder; "1" hides the box and shows the
        // holder with searchEntity's mark; any other value shows both.
        carModel.showName.observe(this) {
            findViewById<EditText>(R.id.et_word).visibility = if (it == "1") View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.vw_holder).visibility = if (it != "0") View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tx_holder).text = carModel.searchEntity.value?.mark
        }
        // Reads showLeft.value rather than the emitted value; "1" opens the status panel and its
        // overlay with blue text and an up arrow, anything else closes it.
        carModel.showLeft.observe(this) {
            findViewById<View>(R.id.vw_hideView1).visibility = if (carModel.showLeft.value == "1") View.VISIBLE else View.GONE
            findViewById<TableLayout>(R.id.vw_status).visibility = if (carModel.showLeft.value == "1") View.VISIBLE else View.GONE
            if (carModel.showLeft.value == "1") {
                findViewById<TextView>(R.id.tx_lefttext).setTextColor(getColor(R.color.blue))
                findViewById<ImageView>(R.id.ic_userLeft).setBackgroundResource(R.drawable.ic_userup)
            } else {
                findViewById<TextView>(R.id.tx_lefttext).setTextColor(getColor(R.color.black))
                findViewById<ImageView>(R.id.ic_userLeft).setBackgroundResource(R.drawable.ic_userdown)
            }
        }
        // Same logic as the left panel, applied to the ownership panel and its overlay.
        carModel.showRight.observe(this) {
            findViewById<View>(R.id.vw_hideView2).visibility = if (carModel.showRight.value == "1") View.VISIBLE else View.GONE
            findViewById<TableLayout>(R.id.vw_belong).visibility = if (carModel.showRight.value == "1") View.VISIBLE else View.GONE
            if (carModel.showRight.value == "1") {
                findViewById<TextView>(R.id.tx_righttext).setTextColor(getColor(R.color.blue))
                findViewById<ImageView>(R.id.ic_userRight).setBackgroundResource(R.drawable.ic_userup)
            } else {
                findViewById<TextView>(R.id.tx_righttext).setTextColor(getColor(R.color.black))
                findViewById<ImageView>(R.id.ic_userRight).setBackgroundResource(R.drawable.ic_userdown)
            }
        }
    }

    /**
     * Uses the tapped view's window token to close the soft keyboard, with no flags.
     */
    fun hideKeyBorard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hold the highlighted cell of each panel so a new tap can turn the previous one back to gray;
     * createStatus seeds them with the value-0 cell.
     */
    var lastLeftStatusView: TextView? = null
    var lastRightStatusView: TextView? = null

    @RefreshListMethod
    fun searchList() {
        // Passes the current page and pageSize; the callback turns the reply's "records" array
        // into BindCar items.
        carModel.search(page, pageSize, this) {
            setListData(it.getAsJsonArray("records").formatTo(BindCar::class.java))
        }
    }

    /**
     * Five auth statuses at four cells per row give two rows: values 0, 2, 3, 5 in the first, 4
     * alone in the second.
     */
    private fun createAuthStatus() {
        val sources = listOf<JsonObject>(
            JsonObject().apply {
                addProperty("label", "全部")
                addProperty("value", 0)
            },
            JsonObject().apply {
                addProperty("label", "待审核")
                addProperty("value", 2)
            },
            JsonObject().apply {
                addProperty("label", "已认证")
                addProperty("value", 3)
            },
            JsonObject().apply {
                addProperty("label", "已过期")
                addProperty("value", 5)
            },
            JsonObject().apply {
                addProperty("label", "已驳回")
                addProperty("value", 4)
            }
        )
        var line: TableRow? = null
        // A new row starts at indices 0, 4, 8 and so on; later cells go into the latest row.
        sources.forEachIndexed { index, status ->
            if (index % 4 == 0) {
                line = TableRow(this)
                findViewById<TableLayout>(R.id.vw_status).addView(line)
            }
            createStatus(status.asJsonObject, line, type = "1")
        }
        // fill the last row with invisible cells so every cell keeps the same width
        if (line!!.childCount < 4) {
            // Worked case: the second row has 1 cell, so i runs 1..3 and adds three invisible
            // cells, giving four.
            for (i in line!!.childCount..3) {
                createStatus(JsonObject(), line, false)
            }
        }
    }

    /**
     * Three ownership options fit in a single row, and no padding cells are added here.
     */
    private fun createBelongStatus() {
        val sources = listOf<JsonObject>(
            JsonObject().apply {
                addProperty("label", "全部")
                addProperty("value", 0)
            },
            JsonObject().apply {
                addProperty("label", "自有")
                addProperty("value", 1)
            },
            JsonObject().apply {
                addProperty("label", "外协")
                addProperty("value", 2)
            }
        )
        var line: TableRow? = null
        sources.forEachIndexed { index, status ->
            if (index % 4 == 0) {
                line = TableRow(this)
                findViewById<TableLayout>(R.id.vw_belong).addView(line)
            }
            createStatus(status.asJsonObject, line, type = "2")
        }
    }

    /**
     * Builds one cell labelled by "label" and tagged with "value"; the value-0 cell starts
     * highlighted, and any other starts gray. type "1" selects the auth panel and anything else
     * the ownership panel.
     */
    private fun createStatus(data: JsonObject, layout: ViewGroup?, show: Boolean = true, type: String= "1"): TextView {
        val view = TextView(this).apply {
            text = data.getString("label")
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            gravity = Gravity.CENTER
            tag = data.getInt("value")

            if (data.getInt("value") == 0) {
                setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                setTextColor(getColor(R.color.blue))

                if (type == "1") {
                    // Only visible cells become the initial selection; hidden padding cells leave
                    // the tracked view unchanged.
                    lastLeftStatusView = if (show) this else lastLeftStatusView
                } else {
                    lastRightStatusView = if (show) this else lastRightStatusView
                }
            } else {
                setBackgroundResource(R.drawable.bk_gray_corner42)
                setTextColor(getColor(R.color.black))
            }

            if (!show) {
                visibility = View.INVISIBLE
            }
        }

        // Each cell is 36dp tall with a 6dp margin on every side; weight 1 lets the cells in a row
        // share its width.
        val margin = DensityUtil.dp2px(6F)
        layout?.addView(view, TableRow.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtil.dp2px(36F)
        ).apply {
            weight = 1.0f

            topMargin = margin
            bottomMargin = margin
            leftMargin = margin
            rightMargin = margin
        })

        // Taps on hidden padding cells do nothing. On a visible cell the old selection turns gray,
        // this cell turns blue, and its value goes into licenseStatus (type "1") or relation
        // (otherwise).
        onClick(view) {
            hideKeyBorard(it)

            if (show) {
                if (type == "1") {
                    if (lastLeftStatusView != null) {
                        lastLeftStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                        lastLeftStatusView?.setTextColor(getColor(R.color.black))
                    }
                    view.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                    view.setTextColor(getColor(R.color.blue))
                    lastLeftStatusView = view
                    // If searchEntity has no value, the filter is not stored, but the header
                    // update and search still run.
                    carModel.searchEntity.value?.licenseStatus = data.getInt("value")
                } else {
                    if (lastRightStatusView != null) {
                        lastRightStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                        lastRightStatusView?.setTextColor(getColor(R.color.black))
                    }
                    view.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                    view.setTextColor(getColor(R.color.blue))
                    lastRightStatusView = view
                    carModel.searchEntity.value?.relation = data.getInt("value")
                }
                // The header label changes first, then the panel closes and the list reloads from
                // page 1.
                switchStatus(data.getString("label"), type)
                carModel.hideFilter()
                page = 1
                searchList()
            }
        }
        return view
    }

    /**
     * Choosing the "全部" option puts back the panel's default caption; any other label is shown as
     * is.
     */
    private fun switchStatus(text: String = "", type: String = "1") {
        if (type == "1") {
            if (text == "全部")
                findViewById<TextView>(R.id.tx_lefttext).text = "认证状态"
            else
                findViewById<TextView>(R.id.tx_lefttext).text = text
        } else {
            if (text == "全部")
                findViewById<TextView>(R.id.tx_righttext).text = "车辆所属"
            else
                findViewById<TextView>(R.id.tx_righttext).text = text
        }
    }

}
