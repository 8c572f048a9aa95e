/*
 * Builds a screen that looks up a user by the phone text in et_phone and invites that user with a
 * relation and one or more roles. Relation cells come from a fixed two-entry list. Role cells
 * arrive asynchronously through the getDututis callback. Both kinds are made by createStatus, and
 * its tap handlers write relation and roleVos into addUserModel.invitationEntity. roleViews and
 * lastRightStatusViewArray are parallel lists shared by the search reset and the role handler. The
 * invitation is sent only after checkoutRelationShip passes, and a "success" result resets the
 * form.
 */
package com.company.transport.user

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.base.BaseActivity
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.DensityUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.toast
import com.company.transport.R
import com.google.gson.JsonObject

/**
 *添加用户
 *
 */

class AddUserActivity : BaseActivity(R.layout.activity_add_user) {
    /**
     * Assigned in initViewModel. Any handler that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var addUserModel: AddUserModel
    /**
     * Holds the currently highlighted relation cell, or null when no relation is chosen.
     */
    var lastLeftStatusView: TextView? = null
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(this)
    }
    /**
     * Holds one entry per visible role cell, in the same order as roleViews, so index i in both
     * lists is the same cell. selected is the string flag "1" or "0".
     */
    var lastRightStatusViewArray = mutableListOf<ItemEntity>()
    var roleViews = arrayListOf<TextView>()
    override fun initViews() {
        findViewById<Touchable>(R.id.bn_back).onClick {
            finish()
        }

        findViewById<Button>(R.id.bn_search).onClick {
            // Hides the keyboard using the clicked button's window token before the lookup runs.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
            // Clears every relation and role highlight and flag, so a newly found user starts with
            // nothing chosen. Relation 0 and an empty roleVos make checkoutRelationShip reject
            // until new choices are made.
            addUserModel.getUser(this) { user ->
                if (lastLeftStatusView != null) {
                    lastLeftStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                    lastLeftStatusView?.setTextColor(getColor(R.color.black))
                    lastLeftStatusView = null
                }
                roleViews.forEachIndexed { index, view ->
                    lastRightStatusViewArray[index].selected = "0"
                    view.setBackgroundResource(R.drawable.bk_gray_corner42)
                    view.setTextColor(getColor(R.color.black))
                }
                addUserModel.invitationEntity.relation = 0
                addUserModel.invitationEntity.roleVos = emptyList()
                addUserModel.invitationEntity.userId = user.userId
                // An empty mobile hides the invitation button and result panel and restores the
                // plain search style. A non-empty mobile shows them.
                findViewById<Button>(R.id.bt_invitation).visibility =
                    if (user.mobile.isNotEmpty()) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.ly_result).visibility =
                    if (user.mobile.isNotEmpty()) View.VISIBLE else View.GONE
                findViewById<Button>(R.id.bn_search).setBackgroundResource(if (user.mobile.isNotEmpty()) R.drawable.bk_blue_corner_solid else R.drawable.bk_blue_corner)
                findViewById<Button>(R.id.bn_search).setTextColor(
                    getColor(
                        if (user.mobile.isNotEmpty()) R.color.blue
                        else R.color.white
                    )
                )
                findViewById<TextView>(R.id.tx_userInfo).text = "${user.username}  ${user.mobile}"
            }
        }
        findViewById<EditText>(R.id.et_phone).onTextChanged {
            // Forwards every text change to the model through setWord.
            addUserModel.setWord(it)
        }
        findViewById<Button>(R.id.bt_invitation).onClick {
            if (checkoutRelationShip()) {
                addUserModel.invitation(this) {
                    // Only the "success" result resets the entity, hides the result views and
                    // empties the phone field. Any other result leaves the form unchanged.
                    if (it == "success") {
                        addUserModel.invitationEntity.relation = 0
                        addUserModel.invitationEntity.roleVos = emptyList()
                        addUserModel.invitationEntity.userId = 0
                        findViewById<Button>(R.id.bt_invitation).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ly_result).visibility = View.GONE
                        findViewById<Button>(R.id.bn_search).setBackgroundResource(R.drawable.bk_blue_corner)
                        findViewById<Button>(R.id.bn_search).setTextColor(getColor(R.color.white))
                        findViewById<TextView>(R.id.tx_userInfo).text = ""
                        findViewById<EditText>(R.id.et_phone).setText("")
                    }
                }
            }
        }


        // Two fixed relation options. Each option's integer value becomes
        // invitationEntity.relation when its cell is tapped.
        val guanxi = mutableListOf(JsonObject().apply {
            addProperty("label", "职员")
            addProperty("value", 1)
        }, JsonObject().apply {
            addProperty("label", "外协")
            addProperty("value", 2)
        })

        // Lays out three cells per row: a new TableRow is added to vw_guanxi whenever i is 0, 3, 6
        // and so on. With two options, one row holds both.
        var i = 0
        var row: TableRow? = null
        guanxi.forEach { jsonobject ->
            if (i % 3 == 0) {
                row = TableRow(this).apply {
                    this@AddUserActivity.findViewById<TableLayout>(R.id.vw_guanxi).addView(this)
                }
            }

            createStatus(jsonobject, row!!, type = "1")
            i++
        }
        // Fills the row with invisible placeholders up to four children. Here that adds two, so
        // the weighted cells keep the same width.
        if (row!!.childCount < 4) {
            (row!!.childCount until 4).forEach { _ ->
                createStatus(JsonObject(), row!!, show = false)
            }
        }
    }

    override fun initViewModel() {
        addUserModel = ViewModelProvider(this).get(AddUserModel::class.java)
        // Seeds the entity with the stored company id as a string and the stored user id. A
        // successful search later replaces userId.
        addUserModel.invitationEntity.companyId = preferences.companyId.toString()
        addUserModel.invitationEntity.userId = preferences.userId
        // Each element must be a JSON object. The cells are laid out three per row in vw_zhiwu
        // with type "2", which registers them in the parallel role lists.
        addUserModel.getDututis {
            var i = 0
            var row: TableRow? = null
            it.forEach { jsonelement ->
                if (i % 3 == 0) {
                    row = TableRow(this).apply {
                        this@AddUserActivity.findViewById<TableLayout>(R.id.vw_zhiwu).addView(this)
                    }
                }
                val view = jsonelement.asJsonObject
                createStatus(view, row!!, type = "2")
                i++
            }
            // Pads the last row to three cells; an empty list has no row to pad.
            if (row != null && row!!.childCount < 3) {
                (row!!.childCount until 3).forEach { _ ->
                    createStatus(JsonObject(), row!!, show = false)
                }
            }
        }
    }

    private fun checkoutRelationShip(): Boolean {
        // Relation is checked first, so when both are missing only the relation toast is shown.
        return when {
            addUserModel.invitationEntity.relation == 0 -> {
                toast(this, "请选择所属关系")
                false
            }
            addUserModel.invitationEntity.roleVos.isEmpty() -> {
                toast(this, "请选择职务")
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * 创建状态
     *
     */
    private fun createStatus(
        data: JsonObject,
        layout: ViewGroup?,
        show: Boolean = true,
        type: String = "1"
    ): TextView {
        // The tag holds the cell's integer value, which taps later compare. Only visible role
        // cells are appended to the parallel lists, so placeholders never shift the indices.
        val status = TextView(this).apply {
            text = data.getString("label")
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            gravity = Gravity.CENTER
            tag = data.getInt("value")
            setBackgroundResource(R.drawable.bk_gray_corner42)
            setTextColor(getColor(R.color.black))
            if (!show) visibility = View.INVISIBLE
            if (type == "2" && show) {
                lastRightStatusViewArray.add(ItemEntity(0, "0").also {
                    it.tag = data.getInt("value")
                    it.selected = "0"
                })
                roleViews.add(this)
            }
        }
        // Uses 6dp margins on all sides and a height of 36dp. A weight of 1 makes the cells in a
        // row share its width equally.
        val margin = DensityUtil.dp2px(6f)
        val lp =
            TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(36f))
                .apply {
                    weight = 1f
                    topMargin = margin
                    bottomMargin = margin
                    leftMargin = margin
                    rightMargin = margin
                }
        layout?.addView(status, lp)
        status.onClick {
            // Placeholder cells ignore taps.
            if (show) {
                // Relation selection is single choice: the previous cell is reset and this one is
                // highlighted. Changing the relation also clears every role choice, so roles must
                // be picked again.
                if (type == "1") {
                    if (lastLeftStatusView != null) {
                        lastLeftStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                        lastLeftStatusView?.setTextColor(getColor(R.color.black))
                    }
                    status.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                    status.setTextColor(getColor(R.color.blue))
                    lastLeftStatusView = status
                    addUserModel.invitationEntity.relation = data.getInt("value")
                    lastRightStatusViewArray.forEach {
                        it.selected = "0"
                    }
                    roleViews.forEach {
                        it.setBackgroundResource(R.drawable.bk_gray_corner42)
                        it.setTextColor(getColor(R.color.black))
                    }
                    addUserModel.invitationEntity.roleVos = arrayListOf()
                } else {
                    // Rebuilds the selected list from scratch by walking every entry and toggling
                    // only the one whose tag matches the tapped cell.
                    val selected = arrayListOf<Int>()
                    lastRightStatusViewArray.forEach {
                        // With relation 2, only the entry tagged 7 can toggle. For example,
                        // tapping role 7 twice sets its flag to "1" and then to "0", while tapping
                        // role 3 leaves it at "0".
                        if (addUserModel.invitationEntity.relation == 2) {
                            // The tag is a boxed Int, so == compares by equals, not identity.
                            if (status.tag == it.tag) {
                                if (it.tag == 7) {
                                    if (it.selected == "1") {
                                        it.selected = "0"
                                    } else {
                                        it.selected = "1"
                                    }
                                }
                            }
                        } else {
                            if (status.tag == it.tag) {
                                if (it.selected == "1") {
                                    it.selected = "0"
                                } else {
                                    it.selected = "1"
                                }
                            }
                        }
                        // Collects every entry flagged "1", including ones chosen on earlier taps,
                        // so roleVos ends up holding the full current set in list order.
                        if (it.selected == "1") {
                            selected.add(it.tag)
                        }
                    }
                    // Repaints every role cell from its flag at the same index.
                    roleViews.forEachIndexed { index, view ->
                        if (lastRightStatusViewArray[index].selected == "1") {
                            view.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                            view.setTextColor(getColor(R.color.blue))
                        } else {
                            view.setBackgroundResource(R.drawable.bk_gray_corner42)
                            view.setTextColor(getColor(R.color.black))
                        }
                    }
                    addUserModel.invitationEntity.roleVos = selected
                }
            }
        }
        // Returns the created cell. The calls in this class ignore it.
        return status
    }
}
