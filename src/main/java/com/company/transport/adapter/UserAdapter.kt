/*
 * Binds each User to an item_user row of a list: a round avatar loaded with Glide, name, phone, a
 * relation badge, three click targets that open plan, edit and detail screens, and a grid of role
 * labels three to a row. The library reuses row views, so convert resets every view it touches on
 * each call: the avatar tag tracks the loaded URL, the role table is emptied and rebuilt, and the
 * plan button and state text are shown or hidden in both branches. The roles found while the grid
 * is built decide whether the plan button and state appear, so that scan must finish before the
 * visibility step.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.onClick
import com.company.core.util.DensityUtil.dp2px
import com.company.transport.R
import com.company.transport.entity.User
import com.company.transport.user.EditUserActivity
import com.company.transport.user.TransportPlanActivity
import com.company.transport.user.UserInfoActivity
import com.company.transport.user.UserModel

/**
 * The constructor's context is not kept as a property, so context inside convert comes from the
 * base adapter.
 */
class UserAdapter(context: Context) : BaseQuickAdapter<User, BaseViewHolder>(R.layout.item_user) {

    private val handler = Handler()
    lateinit var viewModel: UserModel
    fun initViewModel(viewModel: UserModel) {
        this.viewModel = viewModel
    }

    override fun convert(holder: BaseViewHolder, item: User) {
        item.apply {
            val iv_head_portrait = holder.getView<ImageView>(R.id.ic_head_portrait)
            // the tag holds the URL already loaded into this view
            if (!headPortraitURL.isNullOrEmpty()&&iv_head_portrait.getTag(R.id.ic_head_portrait)!=headPortraitURL) {
                // A non-empty URL that differs from the tag loads a circle-cropped image; when it
                // equals the tag nothing is reloaded, so rebinding the same user keeps the current
                // bitmap.
                Glide.with(context).load(headPortraitURL)
                    .apply(RequestOptions.bitmapTransform(CircleCrop())).into(iv_head_portrait)
                iv_head_portrait.setTag(R.id.ic_head_portrait,headPortraitURL)
            } else if (headPortraitURL.isNullOrEmpty()) {
                // An empty or null URL cancels any pending Glide load into this reused view,
                // removes the old image and clears the tag, so a later non-empty URL will not
                // match and will load again.
                Glide.with(context).clear(iv_head_portrait)
                iv_head_portrait.setImageDrawable(null)
                iv_head_portrait.setTag(R.id.ic_head_portrait, null)
            }



            holder.setText(R.id.tx_name, name)
            // relation 1 picks one badge; any other value, including 0, picks the other.
            holder.setBackgroundResource(
                R.id.ic_guanxi,
                if (relation == 1) R.drawable.ic_zhiyuan else R.drawable.ic_waixie
            )

            holder.setText(R.id.tx_phone, mobile)

            // Listeners are set again on each bind so that they open screens for the user now
            // shown, not the one the row held before; the plan screen gets id and userId, while
            // the edit and detail screens also get companyId.
            onClick(holder.getView<Button>(R.id.bt_plant)) {
                context.startActivity(Intent(context, TransportPlanActivity::class.java).apply {
                    putExtra("id", id)
                    putExtra("userId", userId)
                })
            }

            onClick(holder.getView<Button>(R.id.bt_edit)) {
                context.startActivity(Intent(context, EditUserActivity::class.java).apply {
                    putExtra("id", id)
                    putExtra("userId", userId)
                    putExtra("companyId", companyId)
                })
            }

            onClick(holder.getView<LinearLayout>(R.id.ly_bg)) {
                context.startActivity(Intent(context, UserInfoActivity::class.java).apply {
                    putExtra("id", id)
                    putExtra("userId", userId)
                    putExtra("companyId", companyId)
                })
            }


            holder.getView<TableLayout>(R.id.vw_zhiwu_0).apply {
                // Clears rows left from the previous user bound to this view; without it, role
                // cells would pile up on each rebind.
                removeAllViews()
                // After the loop, tableRow points at the last row, which the padding step below
                // fills.
                var tableRow: TableRow? = null
                var findYyType = false
                if (roleVoList.size > 0) {
                    roleVoList.forEachIndexed { index, u ->
                        // role id 7 enables the transport plan button and state
                        if (u.id == 7) {
                            findYyType = true
                        }
                        // Indices 0, 3, 6 and so on start a new row, so 5 roles give rows of 3 and
                        // 2.
                        if (index % 3 == 0) {
                            tableRow = TableRow(context)
                            this.addView(tableRow)
                        }

                        val tv = TextView(context).apply {
                            text = u.name
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            gravity = Gravity.CENTER

                            setBackgroundResource(R.drawable.bk_lightblue_corner4)
                            setTextColor(context.getColor(R.color.black))
                        }

                        // Each cell is 36dp tall with weight 1 and 6dp margins on all sides, so
                        // the cells of a row share its width equally.
                        val m = dp2px(6f)
                        val layoutParams: TableRow.LayoutParams =
                            TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36f))
                                .apply {
                                    weight = 1f
                                    setMargins(m, m, m, m)
                                }

                        tableRow?.apply {
                            addView(tv, layoutParams)
                        }
                    }
                    // pad the last row with empty cells up to three
                    if ((tableRow?.childCount ?: 0) < 3) {
                        // Adds 3 minus childCount blank cells of equal weight: a last row of 2
                        // roles gets 1 blank, a full row of 3 gets none.
                        for (i in (tableRow?.childCount ?: 0) + 1..3) {
                            // Blank cells take the same size, weight and margins as role cells, so
                            // the last row's labels line up with the columns above.
                            val tv = TextView(context)

                            val m = dp2px(6f)
                            val layoutParams: TableRow.LayoutParams =
                                TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36f))
                                    .apply {
                                        weight = 1f
                                        setMargins(m, m, m, m)
                                    }
                            tableRow?.apply {
                                addView(tv, layoutParams)
                            }
                        }
                    }
                }
                // Visibility is set in both branches because a reused row may still show the
                // button and state from a user who had role 7; with no roles, findYyType stays
                // false and both are hidden.
                if (findYyType) {
                    holder.setVisible(R.id.bt_plant, true)
                    holder.setVisible(R.id.tx_state, true)
                    // state is compared as a string: only "1" selects the first label, and any
                    // other value or null selects the second.
                    holder.setText(R.id.tx_state, if (state=="1") "运输中" else "空闲中")
                } else {
                    holder.setVisible(R.id.bt_plant, false)
                    holder.setVisible(R.id.tx_state, false)
                }
            }


        }

    }


}
