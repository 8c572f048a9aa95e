/*
 * Lets the user view and edit one person, whose id comes from the "userId" intent extra: the
 * profile header, the bound vehicles shown in the inherited list, a single-choice relation grid
 * and a multi-choice role grid. searchUser fills the header and list, then fetches relationship
 * data and passes it to createAtr, which rebuilds both grids through createStatus. Taps on the
 * grid cells update relationId and roleVosArray, which the save button sends to EditUserModel.
 * Removing the person, unbinding a vehicle and setting a default vehicle also go through
 * EditUserModel; the vehicle actions re-run searchUser to redraw the screen.
 */
package com.company.transport.user

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.ImageText
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.createBlankView
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.BindCarAdapter
import com.company.transport.entity.BindCar
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class EditUserActivity : RefreshListActivity<BindCarAdapter, BindCar>(R.layout.activity_edit_user) {

    /**
     * Assigned in initViewModel; the annotation marks it for the base RefreshListActivity.
     */
    @RefreshListViewModel
    lateinit var editUserModel: EditUserModel
    /**
     * One dialog is shared by the remove-person and unbind-vehicle flows, so each flow calls init
     * again to rebind the buttons and texts before show.
     */
    lateinit var confirmDialog: ConfirmDialog
    /**
     * The relation cell currently highlighted; a tap on another relation cell resets this one to
     * gray.
     */
    var lastLeftView: TextView? = null
    /**
     * The selected relation value sent on save; it stays 0 until a server relation matches an
     * option or the user taps one.
     */
    var relationId: Int = 0
    /**
     * One entry per enabled role cell, holding its value in tag and "1"/"0" in selected; index i
     * always matches roleViews[i] because createStatus appends to both together.
     */
    var lastRightStatusViewArray: MutableList<ItemEntity> = mutableListOf()
    var roleViews: ArrayList<TextView> = arrayListOf()
    /**
     * The selected role values sent on save: filled from the server roles in createAtr, then
     * replaced on every role tap.
     */
    var roleVosArray: MutableList<Int> = mutableListOf()

    override fun initViews() {
        findViewById<Touchable>(R.id.bn_back).onClick {
            finish()
        }
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        findViewById<TextView>(R.id.tx_navtitle).text = "编辑人员"
        findViewById<Button>(R.id.bn_save).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ly_remove).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tx_user).visibility = View.GONE
        findViewById<TableLayout>(R.id.tl_zhiwu).visibility = View.GONE
        findViewById<ImageText>(R.id.it_bind).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ly_atrbg).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ly_bind).visibility = View.VISIBLE
        // Read once and captured by the click handlers below; it is 0 when the extra is missing.
        var userId = intent.getLongExtra("userId", 0L)
        findViewById<Button>(R.id.bn_save).onClick {
            // The "id" extra is read at click time and sent with the current relation and role
            // selections; the screen closes only when the callback reports success.
            editUserModel.saveRelationShip(intent.getLongExtra("id", 0L), userId, relationId, roleVosArray, this) {
                if (it) {
                    toast(this@EditUserActivity, "用户信息保存成功", handler)
                    finish()
                }
            }
        }
        findViewById<LinearLayout>(R.id.ly_bind).onClick {
            val intent = Intent(this, EditUserAddCarActivity::class.java)
            intent.putExtra("userId", userId)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ly_remove).onClick {
            confirmDialog.init {
                it.findViewById<View>(R.id.cancel_button).onClick { confirmDialog.close() }
                it.findViewById<View>(R.id.confirm_button).onClick {
                    confirmDialog.close()
                    // Re-reads "userId" from the intent rather than using the captured value; both
                    // come from the same extra.
                    editUserModel.removeUser(intent.getLongExtra("userId", 0L), this@EditUserActivity) {
                        if (it) {
                            toast(this@EditUserActivity, "成功移除人员", handler)
                            finish()
                        }
                    }
                }
                it.findViewById<TextView>(R.id.cancel_button).text =  "取消"
                it.findViewById<TextView>(R.id.confirm_button).text = "确认移除"
                it.findViewById<TextView>(R.id.tx_confirm_title).text = "移除人员"
                it.findViewById<TextView>(R.id.tx_confirm_msg).text = "请确认是否移除该人员"
            }
            confirmDialog.show()
        }
        // Pull-to-refresh and load-more are both off, so the vehicle list changes only when
        // searchUser runs.
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableRefresh(false)

        // Making a vehicle the default re-runs searchUser so the list shows the new default.
        adapter.setDefault {
            editUserModel.setDefaultCar(userId, it.transportationId, this) {
                if (it) {
                    searchUser()
                    toast(this, "成功设置默认车辆", handler)
                }
            }
        }
        // Unbinding needs confirmation first; after it succeeds, searchUser reloads the vehicles.
        adapter.unBindCar { bindCar ->
            confirmDialog.init {
                it.findViewById<View>(R.id.cancel_button).onClick { confirmDialog.close() }
                it.findViewById<View>(R.id.confirm_button).onClick {
                    confirmDialog.close()
                    editUserModel.removeCar(intent.getLongExtra("userId", 0L), bindCar.transportationId, this) {
                        if (it) {
                            searchUser()
                            toast(this, "成功解绑车辆", handler)
                        }
                    }
                }
                it.findViewById<TextView>(R.id.cancel_button).text =  "取消"
                it.findViewById<TextView>(R.id.confirm_button).text = "确认解除"
                it.findViewById<TextView>(R.id.tx_confirm_title).text = "解除车辆绑定"
                it.findViewById<TextView>(R.id.tx_confirm_msg).text = "请确认是否解除车辆绑定"
            }
            confirmDialog.show()
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        editUserModel = ViewModelProvider(this)[EditUserModel::class.java]
    }

    @RefreshListMethod
    fun searchUser() {
        // With no user id, nothing is loaded and the screen keeps its layout defaults.
        var user = intent.getLongExtra("userId", 0L)
        if (user != 0L) {
            editUserModel.getUserInfo(user, this) {
                // With no portrait URL, the existing ImageView content is left as it is.
                if (!it.companyHeadPortrait.isNullOrEmpty()) {
                    Glide.with(this).load(
                        it.companyHeadPortrait
                    ).apply(RequestOptions.bitmapTransform(CircleCrop())).into(findViewById<ImageView>(R.id.ic_head))
                }
                findViewById<TextView>(R.id.tx_name).text = it.firstName
                findViewById<TextView>(R.id.tx_mobile).text = it.mobile
                // A null or empty vehicle list is replaced with an empty list, so rows from an
                // earlier load are cleared.
                if (!it.transportationUserCompAppVo.isNullOrEmpty()) {
                    setListData(it.transportationUserCompAppVo)
                } else {
                    setListData(listOf())
                }
            }
            // The relationship payload supplies "roleVos" (selected role values) and "relation",
            // which createAtr turns into both grids.
            editUserModel.getRelationShip(user, this) {
                createAtr(it)
            }
        }
    }

    fun createAtr(userInfo: JsonObject) {
        findViewById<TableLayout>(R.id.tl_userzhiwu).removeAllViews()
        findViewById<TableLayout>(R.id.tl_userguanxi).removeAllViews()
        // the role views are rebuilt below, so drop the state of the old ones
        lastRightStatusViewArray.clear()
        roleViews.clear()
        roleVosArray.clear()
        // The role values the person already holds; each cell from getDututis is marked selected
        // when its "value" appears here.
        var dututy = userInfo.getAsJsonArray("roleVos")
        editUserModel.getDututis {
            log("it====" + it)
            var row: TableRow? = null
            // Cells are laid out three per row: a new TableRow starts at indices 0, 3, 6 and so
            // on, so five roles give rows of 3 and 2.
            for ((index, d) in it.withIndex()) {
                if (index % 3 == 0) {
                    row = TableRow(this)
                    findViewById<TableLayout>(R.id.tl_userzhiwu).addView(row)
                }
                val role = d as JsonObject
                var roleValue = getInt(role, "value")
                var select = false
                for (dtu in dututy) {
                    if (dtu.asInt == roleValue) {
                        // Only held roles that also appear in the role list end up in
                        // roleVosArray; other values in roleVos are ignored.
                        roleVosArray.add(roleValue)
                        select = true
                        break
                    }
                }
                createStatus(role.asJsonObject, row!!, true, "2", select)
            }
            //补空白item
            if (row != null && row!!.childCount < 3) {
                for (i in row!!.childCount until 3) {
                    createStatus(JsonObject(), row!!, false)
                }
            }
        }

        // The relation grid is built locally from two fixed options with values 1 and 2, not
        // fetched from the model.
        val guanxiArray = arrayListOf<JsonObject>()
        val staff = JsonObject()
        staff.addProperty("label", "职员")
        staff.addProperty("value", 1)
        guanxiArray.add(staff)
        val outsourced = JsonObject()
        outsourced.addProperty("label", "外协")
        outsourced.addProperty("value", 2)
        guanxiArray.add(outsourced)
        var row: TableRow? = null
        for ((index, d) in guanxiArray.withIndex()) {
            if (index % 3 == 0) {
                row = TableRow(this)
                findViewById<TableLayout>(R.id.tl_userguanxi).addView(row)
            }
            // The option whose value equals the payload's "relation" is preselected and also
            // becomes relationId; through createStatus it becomes lastLeftView.
            if (getInt(d, "value") == getInt(userInfo, "relation")) {
                relationId = getInt(d, "value")
                createStatus(d.asJsonObject, row!!, true, "1", true)
            } else {
                createStatus(d.asJsonObject, row!!, true, "1", false)
            }
        }
        //补空白item
        if (row!!.childCount < 4) {
            for (i in row!!.childCount until 4) {
                createStatus(JsonObject(), row!!, false)
            }
        }
    }

    override fun recyclerView(): RecyclerView = findViewById(R.id.rv_content)

    override fun refreshLayout(): SmartRefreshLayout = findViewById(R.id.ly_refresh)

    override fun blankView(): View {
        val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.ly_refresh)
        return smartRefreshLayout.createBlankView(this, R.drawable.ic_none_car, 150f, 150f,false)
    }

    /**
     * Builds one cell for either grid: type "1" is a relation cell (single choice), type "2" a
     * role cell (multi choice). With isEnable false it becomes an invisible placeholder that only
     * takes space, and its click does nothing.
     */
    private fun createStatus(
        item: JsonObject, layout: ViewGroup?, isEnable: Boolean = true,
        type: String = "1",
        isSelected: Boolean = false
    ): TextView {
        val textView = TextView(this)
        textView.text = getString(item, "label")
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView.gravity = Gravity.CENTER
        // The cell's value is stored as its tag; role taps match cells to lastRightStatusViewArray
        // entries through it.
        textView.tag = getInt(item, "value")
        textView.setBackgroundResource(R.drawable.bk_gray_corner42)
        textView.setTextColor(getColor(R.color.black))
        if (!isEnable) {
            textView.visibility = View.INVISIBLE
        }
        if (isSelected) {
            textView.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
            textView.setTextColor(getColor(R.color.blue))
        }

        // Only real role cells are tracked, keeping lastRightStatusViewArray and roleViews the
        // same length and in the same order.
        if (type == "2" && isEnable) {
            val itemEntity = ItemEntity(0, "0")
            itemEntity.tag = getInt(item, "value")
            itemEntity.selected = if (isSelected) {
                "1"
            } else {
                "0"
            }
            lastRightStatusViewArray.add(itemEntity)
            roleViews.add(textView)
        }

        if (type == "1" && isEnable && isSelected) {
            lastLeftView = textView
        }

        // Every cell has weight 1 and a fixed height of 36dp, so cells in a row share its width
        // equally.
        val margin = DensityUtil.dp2px(6f)
        val layoutParams = TableRow.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtil.dp2px(36f)
        )
        layoutParams.weight = 1f
        layoutParams.topMargin = margin
        layoutParams.bottomMargin = margin
        layoutParams.leftMargin = margin
        layoutParams.rightMargin = margin
        if (layout != null) {
            layout.addView(textView, layoutParams)
        }

        textView.onClick {
            if (isEnable) {
                // A relation tap moves the highlight from lastLeftView to this cell and makes its
                // value the new relationId.
                if (type == "1") {
                    if (lastLeftView != null) {
                        lastLeftView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                        lastLeftView?.setTextColor(getColor(R.color.black))
                    }
                    textView.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                    textView.setTextColor(getColor(R.color.blue))
                    lastLeftView = textView
                    relationId = getInt(item, "value")
                } else {
                    // A role tap flips the matching entry's selected flag, unless its value is 8,
                    // which never toggles from a tap. It then collects every selected value in
                    // grid order: with entries 1:"1", 2:"0", 3:"1", tapping 2 gives [1, 2, 3].
                    var roleVos = mutableListOf<Int>()
                    for (i in lastRightStatusViewArray) {
                        if (textView.tag == i.tag && i.tag != 8) {
                            if (i.selected == "1") i.selected = "0" else i.selected = "1"
                        }
                        if (i.selected == "1") {
                            roleVos.add(i.tag)
                        }
                    }
                    // Every role cell is recolored from its flag, relying on the index alignment
                    // between roleViews and lastRightStatusViewArray.
                    for ((index, value) in roleViews.withIndex()) {
                        if (lastRightStatusViewArray[index].selected == "1") {
                            value.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                            value.setTextColor(getColor(R.color.blue))
                        } else {
                            value.setBackgroundResource(R.drawable.bk_gray_corner42)
                            value.setTextColor(getColor(R.color.black))
                        }
                    }
                    // A new list replaces the one built in createAtr, so save sends exactly the
                    // cells selected now.
                    roleVosArray = roleVos
                }
            }
        }
        return textView
    }


}
