/*
 * Shows one person's details: it reads the "userId" extra, asks EditUserModel for that user, and
 * fills in the header with the avatar, name and mobile. Role names are laid out in a table three
 * to a row, and the user's bound cars go to the inherited list through setListData. Both pull
 * gestures on the refresh layout are turned off, so the screen is filled only when searchUser
 * runs. editUserModel must be assigned in initViewModel before searchUser uses it.
 */
package com.company.transport.user

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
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
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.createBlankView
import com.company.transport.R
import com.company.transport.adapter.UserCarAdapter
import com.company.transport.entity.BindCar
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class UserInfoActivity : RefreshListActivity<UserCarAdapter, BindCar>(R.layout.activity_edit_user) {

    /**
     * Assigned in initViewModel, after the base class has done its own setup, and used by
     * searchUser to fetch the user.
     */
    @RefreshListViewModel
    lateinit var editUserModel: EditUserModel

    override fun initViews() {
        findViewById<Touchable>(R.id.bn_back).onClick { finish() }
        findViewById<LinearLayout>(R.id.ly_bind).visibility = View.GONE
        findViewById<TextView>(R.id.tx_navtitle).text = "人员详情"
        // Load-more and pull-to-refresh are both disabled, so the user cannot reload the details
        // by swiping.
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableRefresh(false)
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    override fun blankView(): View {
        // Placeholder built with the no-car icon at 150 by 150 and attached to the refresh layout.
        return createBlankView(
            findViewById<SmartRefreshLayout>(R.id.ly_refresh), this, R.drawable.ic_none_car, 150f, 150f
        )
    }

    override fun initViewModel() {
        super.initViewModel()
        // ViewModelProvider(this) scopes the model to this activity, so the same instance survives
        // a configuration change.
        editUserModel = ViewModelProvider(this).get(EditUserModel::class.java)
    }

    @RefreshListMethod
    fun searchUser() {
        // A missing extra gives 0L, and then nothing is requested and no list data is set.
        val userId = intent.getLongExtra("userId", 0L)
        if (userId != 0L) {
            editUserModel.getUserInfo(userId, this) {
                // The avatar is loaded only for a non-null, non-empty URL, circle-cropped;
                // otherwise ic_head keeps its current image.
                if (it.companyHeadPortrait.isNullOrEmpty() == false) {
                    Glide.with(this)
                        .load(it.companyHeadPortrait)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(findViewById<ImageView>(R.id.ic_head))
                }

                findViewById<TextView>(R.id.tx_name).text = it.firstName
                findViewById<TextView>(R.id.tx_mobile).text = it.mobile
                // Clears earlier role rows so that a repeated call does not stack duplicate rows.
                findViewById<TableLayout>(R.id.tl_zhiwu).removeAllViews()

                val tablerow = it.roleVoList
                if (tablerow.isNullOrEmpty().not() && tablerow.size > 0) {
                    var row: TableRow? = null
                    // Three roles per table row
                    it.roleVoList.forEachIndexed { index, re ->
                        if (index % 3 == 0) {
                            // Indexes 0, 3, 6 and so on start a new row: for example, 5 roles give
                            // one row of 3 and one row of 2.
                            row = TableRow(this)
                            findViewById<TableLayout>(R.id.tl_zhiwu).addView(row)
                        }
                        val startTxt = TextView(this)
                        startTxt.text = re.name
                        startTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        startTxt.gravity = Gravity.CENTER
                        startTxt.setBackgroundResource(R.drawable.bk_lightblue_corner4)
                        startTxt.setTextColor(Color.parseColor("#2682D6"))
                        // Every cell gets the same 6dp margin on each side and a 36dp height, and
                        // weight 1 splits the row width evenly between the cells.
                        val padding = DensityUtil.dp2px(6f)
                        val params = TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            DensityUtil.dp2px(36f)
                        )

                        params.weight = 1f
                        params.topMargin = padding
                        params.bottomMargin = padding
                        params.leftMargin = padding
                        params.rightMargin = padding
                        // row is never null here, because index 0 always creates it before any
                        // cell is added.
                        row?.addView(startTxt, params)
                    }
                    // Pad the last row with empty cells
                    if (row!!.childCount < 3) {
                        // A last row holding 1 role gets 2 blank cells, and a full row of 3 gets
                        // none.
                        var count = row!!.childCount
                        if (count < 3) {
                            // The first pass always runs because count < 3 is checked above, and
                            // it stops once count reaches 3.
                            while (true) {
                                count += 1
                                // The blank cell uses the same params as a role cell, so the
                                // padded last row keeps its columns aligned with the full rows
                                // above. With 5 roles, count starts at 2, one blank is added,
                                // count reaches 3 and the loop breaks.
                                val startTxt = TextView(this)
                                val padding = DensityUtil.dp2px(6f)
                                val params = TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    DensityUtil.dp2px(36f)
                                )

                                params.weight = 1f
                                params.topMargin = padding
                                params.bottomMargin = padding
                                params.leftMargin = padding
                                params.rightMargin = padding
                                row?.addView(startTxt, params)

                                if (count >= 3) {
                                    break
                                }
                            }
                        }
                    }
                }

                // A null or empty car list is passed on as an empty list rather than as null.
                if (it.transportationUserCompAppVo.isNullOrEmpty().not()) {
                    setListData(it.transportationUserCompAppVo!!)
                } else {
                    setListData(emptyList<BindCar>())
                }
            }
        }
    }
}
