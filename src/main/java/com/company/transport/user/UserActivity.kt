/*
 * Runs a paged, pull-to-refresh user list with a keyword search and two drop-down filter grids.
 * One grid is a multi-select grid of duties loaded through userModel; the other is a single-select
 * grid of three fixed relation options. initViewModel creates userModel and wires observers that
 * show or hide each grid, its overlay and its header styling. initViews then binds the buttons and
 * builds the relation grid, so userModel must be assigned before initViews runs. Every filter tap
 * goes through the click handler made in createStatus, which writes jobList or relation into
 * userModel.searchEntity, resets paging to 1 and calls searchUser.
 */
package com.company.transport.user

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
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.transport.R
import com.company.transport.adapter.UserAdapter
import com.company.transport.entity.User
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * Supplies the RecyclerView, refresh layout and empty placeholder that RefreshListActivity asks
 * for; page and pageSize used below are inherited from it.
 */
class UserActivity: RefreshListActivity<UserAdapter, User>(R.layout.activity_user) {

    @RefreshListViewModel
    lateinit var userModel: UserModel

    /**
     * Selection state of each duty cell in the order the cells were created; index 0 is the
     * value-0 catch-all entry and starts selected. It must stay index-aligned with roleViews,
     * because the click handler reads both lists by position.
     */
    var lastLeftStatusViewArray = mutableListOf<ItemEntity>()
    /**
     * Duty cells matching lastLeftStatusViewArray one for one; invisible padding cells are never
     * added, so the alignment holds.
     */
    var roleViews = arrayListOf<TextView>()

    /**
     * Currently highlighted relation cell; it starts as the value-0 cell and is repainted grey
     * when another relation is picked.
     */
    var lastRightStatusView: TextView? = null

    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(this)
    }

    /**
     * Uses userModel, which initViewModel assigns; running this first would throw on the
     * uninitialized lateinit property.
     */
    override fun initViews() {

        userModel.setCompanyId(preferences.companyId)

        findViewById<EditText>(R.id.et_word).onTextChanged {
            userModel.setWord(it)
        }

        findViewById<TextView>(R.id.tx_searct).onClick {
            hideKeyBorard(it)
            searchUser()
        }

        // Clearing resets both the model's search and the activity's page, so the reload starts
        // from page 1.
        findViewById<ImageView>(R.id.ic_clearn).onClick {
            findViewById<EditText>(R.id.et_word).setText("")
            userModel.cleanSearch()
            page = 1
            searchUser()
        }

        findViewById<LinearLayout>(R.id.ly_left).onClick {
            hideKeyBorard(it)
            userModel.showLeft()

        }

        findViewById<LinearLayout>(R.id.ly_right).onClick {
            hideKeyBorard(it)
            userModel.showRight()
        }

        // Both overlays call hideFilter, so tapping outside either open grid dismisses it.
        findViewById<View>(R.id.vw_hideView1).onClick {
            userModel.hideFilter()
        }

        findViewById<View>(R.id.vw_hideView2).onClick {
            userModel.hideFilter()
        }

        findViewById<Touchable>(R.id.bn_back).onClick {
            finish()
        }

        findViewById<Button>(R.id.bt_addUser).onClick {
            hideKeyBorard(it)
            startActivity(Intent(this, AddUserActivity::class.java))
        }

        findViewById<Button>(R.id.bt_addUser1).onClick {
            hideKeyBorard(it)
            startActivity(Intent(this, AddUserActivity::class.java))
        }

        // Builds the single-select relation grid with type "2"; a new TableRow starts at items 1,
        // 4, 7 and so on, so these three options fill exactly one row and need no padding.
        var currentRow: TableRow? = null
        var index = 0
        arrayListOf<JsonObject>().apply {
            add(JsonObject().apply {
                addProperty("label", "全部")
                addProperty("value", 0)
            })
            add(JsonObject().apply {
                addProperty("label", "职员")
                addProperty("value", 1)
            })
            add(JsonObject().apply {
                addProperty("label", "外协")
                addProperty("value", 2)
            })
        }.forEach {
            index += 1
            if (((index - 1) % 3) == 0) {
                currentRow = TableRow(this)
                findViewById<TableLayout>(R.id.vw_guanxi).addView(currentRow)
            }
            createStatus(it.asJsonObject, currentRow!!, true, "2")
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        userModel = ViewModelProvider(this).get(UserModel::class.java)

        userModel.showName.observe(this) {
            // A showName of "1" hides the keyword box, and "0" hides the holder row showing
            // searchEntity's name; any other value shows both.
            findViewById<EditText>(R.id.et_word).visibility = if (it == "1") View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.vw_holder).visibility = if (it == "0") View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tx_holder).text = userModel.searchEntity.value?.name
        }

        userModel.showLeft.observe(this) {
            // Reads the current LiveData value rather than the observer argument; "1" shows the
            // overlay and duty grid with blue header text and the up icon, and anything else hides
            // them.
            findViewById<View>(R.id.vw_hideView1).visibility = if (userModel.showLeft.value == "1") View.VISIBLE else View.GONE
            findViewById<TableLayout>(R.id.vw_zhiwu).visibility = if (userModel.showLeft.value == "1") View.VISIBLE else View.GONE
            if (userModel.showLeft.value == "1") {
                findViewById<TextView>(R.id.tx_lefttext).setTextColor(getColor(R.color.blue))
                findViewById<ImageView>(R.id.ic_userLeft).setBackgroundResource(R.drawable.ic_userup)
            } else {
                findViewById<TextView>(R.id.tx_lefttext).setTextColor(getColor(R.color.black))
                findViewById<ImageView>(R.id.ic_userLeft).setBackgroundResource(R.drawable.ic_userdown)
            }
        }

        userModel.showRight.observe(this) {
            // Same pattern as the duty grid, applied to the relation grid, its overlay and its
            // header.
            findViewById<View>(R.id.vw_hideView2).visibility = if (userModel.showRight.value == "1") View.VISIBLE else View.GONE
            findViewById<TableLayout>(R.id.vw_guanxi).visibility = if (userModel.showRight.value == "1") View.VISIBLE else View.GONE
            if (userModel.showRight.value == "1") {
                findViewById<TextView>(R.id.tx_righttext).setTextColor(getColor(R.color.blue))
                findViewById<ImageView>(R.id.ic_userRight).setBackgroundResource(R.drawable.ic_userup)
            } else {
                findViewById<TextView>(R.id.tx_righttext).setTextColor(getColor(R.color.black))
                findViewById<ImageView>(R.id.ic_userRight).setBackgroundResource(R.drawable.ic_userdown)
            }
        }

        // Duties come back through a callback, and the value-0 catch-all is prepended so it lands
        // at index 0 of both selection lists. For example, 4 duties make 5 cells: one row of 3 and
        // one row of 2.
        userModel.getDututis { duties ->
            var currentRow: TableRow? = null
            var index = 0
            arrayListOf<JsonObject>().apply {
                add(JsonObject().apply {
                    addProperty("label", "全部")
                    addProperty("value", 0)
                })
                duties.forEach { element ->
                    add(element.asJsonObject)
                }
            }.forEach {
                index += 1
                if (((index - 1) % 3) == 0) {
                    currentRow = TableRow(this)
                    findViewById<TableLayout>(R.id.vw_zhiwu).addView(currentRow)
                }
                // The default type "1" registers each cell in lastLeftStatusViewArray and
                // roleViews.
                createStatus(it.asJsonObject, currentRow!!)
            }

            // pad the last row with hidden cells so it keeps three columns
            if (currentRow!!.childCount < 3) {
                // Padding is invisible rather than gone, so cells in the last row keep the same
                // width as in full rows; with 5 cells, one padding cell is added. currentRow is
                // set here because the list always holds the catch-all item.
                for (index in currentRow!!.childCount until 3) {
                    createStatus(JsonObject(), currentRow!!, false)
                }
            }
        }
    }

    /**
     * Uses the tapped view's window token to dismiss the soft keyboard before acting on the tap.
     */
    fun hideKeyBorard(view: View) {
        val im = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Requests the current page and converts the returned data to User objects before handing them
     * to setListData.
     */
    @RefreshListMethod
    fun searchUser() {
        userModel.search(page, pageSize, this){
            setListData(it.formatTo(User::class.java))
        }
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    /**
     * Empty-list placeholder built on the refresh layout with a 150 by 150 image.
     */
    override fun blankView(): View {
        return findViewById<SmartRefreshLayout>(R.id.ly_refresh).createBlankView(this, R.drawable.ic_none_user, 150f, 150f)
    }

    /**
     * Creates one filter cell and adds it to layout with weight 1 and 6dp margins, so three cells
     * share a row evenly. Value-0 cells start blue and the others grey. When show is false the
     * cell is an invisible, unregistered padding cell whose taps do nothing.
     */
    private fun createStatus(data: JsonObject, layout: ViewGroup?, show: Boolean = true, type: String = "1"): TextView = TextView(this).apply {
        text = data.getString("label")
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        gravity = Gravity.CENTER
        tag = data.getInt("value")
        // Type "1" cells record their state in the two parallel lists; a type "2" value-0 cell
        // only becomes the initial lastRightStatusView.
        if (data.getInt("value") == 0) {
            setBackgroundResource(R.drawable.bk_blue_corner_solid2)
            setTextColor(getColor(R.color.blue))
            if (type == "1") {
                if (show) {
                    lastLeftStatusViewArray.add(ItemEntity(0, "0").apply {
                        tag = 0
                        selected = "1"
                    })
                    roleViews.add(this)
                }
            }
            else {
                lastRightStatusView = this
            }
        } else {
            setBackgroundResource(R.drawable.bk_gray_corner42)
            setTextColor(getColor(R.color.black))
            if (type == "1") {
                if (show) {
                    lastLeftStatusViewArray.add(ItemEntity(0, "0").apply {
                        tag = data.getInt("value")
                        selected = "0"
                    })
                    roleViews.add(this)
                }
            }
        }
        // INVISIBLE keeps the cell's space in the row, unlike GONE.
        if (! show) {
            visibility = View.INVISIBLE
        }
        val margin = DensityUtil.dp2px(6f)
        val lp = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            DensityUtil.dp2px(36f)
        )
        lp.weight = 1f
        lp.topMargin = margin
        lp.bottomMargin = margin
        lp.leftMargin = margin
        lp.rightMargin = margin
        layout?.addView(this, lp)

        onClick {
            hideKeyBorard(it)
            if (show) {
                var roleTextString = ""
                var roleValue = ""
                if (type == "1") {
                    // Tapping the catch-all selects it alone and clears every specific duty.
                    if (tag == 0) {
                        lastLeftStatusViewArray.forEachIndexed { index, _ ->
                            if (index == 0) {
                                lastLeftStatusViewArray[index].selected = "1"
                            } else lastLeftStatusViewArray[index].selected = "0"
                        }
                    } else {
                        // count the specific roles still selected after toggling this one
                        var count = 0
                        lastLeftStatusViewArray.forEachIndexed { index, _ ->
                            if (lastLeftStatusViewArray[index].tag != 0) {
                                if (tag == lastLeftStatusViewArray[index].tag) {
                                    if (lastLeftStatusViewArray[index].selected == "1") {
                                        lastLeftStatusViewArray[index].selected = "0"
                                        return@forEachIndexed
                                    } else {
                                        lastLeftStatusViewArray[index].selected = "1"
                                    }
                                } else {
                                    if (lastLeftStatusViewArray[index].selected != "1") {
                                        return@forEachIndexed
                                    }
                                }
                                count += 1
                            }
                        }
                        // If no duty is left, or every duty is selected (size minus the
                        // catch-all), the selection collapses back to the catch-all alone;
                        // otherwise only the catch-all is cleared. Example with duties 1, 2 and 3
                        // (size 4): tapping 1 gives count 1 and clears the catch-all, and then
                        // tapping 2 and 3 reaches count 3 and resets to the catch-all.
                        if (count == 0 || count == lastLeftStatusViewArray.size - 1) {
                            lastLeftStatusViewArray.forEachIndexed { index, _ ->
                                if (index == 0) {
                                    lastLeftStatusViewArray[index].selected = "1"
                                } else lastLeftStatusViewArray[index].selected = "0"
                            }
                        } else {
                            lastLeftStatusViewArray.forEachIndexed { index, _ ->
                                if (index == 0) {
                                    lastLeftStatusViewArray[index].selected = "0"
                                    return@forEachIndexed
                                }
                            }
                        }
                    }
                    // Repaints cells by position and joins the selected labels and non-zero tags.
                    // Selected duties 1 and 3 give roleValue "1,3", while the catch-all alone
                    // gives its own label and an empty roleValue.
                    roleViews.forEachIndexed { index, textView ->
                        val status = lastLeftStatusViewArray[index]
                        if (status.selected == "1") {
                            textView.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                            textView.setTextColor(getColor(R.color.blue))
                            if (roleTextString.isEmpty()) {
                                roleTextString = textView.text.toString()
                            } else {
                                roleTextString = "${roleTextString},${textView.text}"
                            }
                            if (status.tag != 0) {
                                if (roleValue.isEmpty()) {
                                    roleValue = status.tag.toString()
                                } else {
                                    roleValue = "${roleValue},${status.tag}"
                                }
                            }

                        } else {
                            textView.setBackgroundResource(R.drawable.bk_gray_corner42)
                            textView.setTextColor(getColor(R.color.black))
                        }
                    }
                } else {
                    // Single-select: the previous relation cell is repainted grey before this one
                    // turns blue.
                    lastRightStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                    lastRightStatusView?.setTextColor(getColor(R.color.black))
                    setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                    setTextColor(getColor(R.color.blue))
                    lastRightStatusView = this
                    roleTextString = text.toString()
                }
                // Updates the header text, calls hideFilter, and sets page 1 in both searchEntity
                // and the activity before reloading.
                switchStatus(roleTextString, type)
                userModel.hideFilter()
                userModel.searchEntity.value?.page = 1
                page = 1
                if (type == "1") {
                    userModel.searchEntity.value?.jobList = roleValue
                } else {
                    // The relation filter takes the tapped cell's value, which is 0 for the
                    // catch-all.
                    userModel.searchEntity.value?.relation = data.getString("value").toInt()
                }
                searchUser()
            }
        }
    }

    /**
     * A selection equal to the catch-all label restores the header's default title; any other
     * text, including a comma-joined list of duties, is shown as it is.
     */
    private fun switchStatus(text: String = "", type: String = "1") {
        if (type == "1") {
            if (text == "全部") findViewById<TextView>(R.id.tx_lefttext).text = "职务"
            else findViewById<TextView>(R.id.tx_lefttext).text = text
        } else {
            if (text == "全部") {
                findViewById<TextView>(R.id.tx_righttext).text = "所属关系"
            } else findViewById<TextView>(R.id.tx_righttext).text = text
        }
    }
}
