/*
 * Binds freight order records, held as Gson JsonObject rows, into the cards of a quick-adapter
 * list and wires up each card's actions. convert fills the route, cost, date and weight fields
 * from the record, hides every action control, then shows only the ones that match
 * contractStatusCode. Card and button taps open detail, invitation or publish screens keyed by
 * serialNumber, or open the one shared confirmation dialog. That dialog's confirm action calls the
 * view model and then runs onRefresh or drops the row locally. initViewModel and setRefresh must
 * both be called before any dialog action completes, since both targets are lateinit.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.ConfirmDialog
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.setContent
import com.company.core.util.toFixString
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.freight.FreightInviteActivity
import com.company.transport.freight.FreightManageViewModel
import com.company.transport.freight.FreightMoreActivity
import com.company.transport.freight.FreightMoreInviteActivity
import com.company.transport.publish.FreightPublishActivity
import com.google.gson.JsonObject

/**
 * The context argument is used here only to build the dialog and must be non-null; each row is
 * inflated from item_freight_manage.
 */
class FreightManageAdapter(context: Context?) :
    BaseQuickAdapter<JsonObject, BaseViewHolder>(R.layout.item_freight_manage) {
    /**
     * Set through initViewModel and read only inside the dialog confirm actions.
     */
    lateinit var viewModel: FreightManageViewModel
    /**
     * Passed to every toast call made from the dialog callbacks.
     */
    val handler = Handler()
    /**
     * One dialog instance is shared by unsubscribe, breach and delete, and each of them
     * re-initializes it before showing, so only the most recently configured action is live.
     */
    var confirmDialog: ConfirmDialog = ConfirmDialog(context!!, R.layout.dialog_confirm)

    fun initViewModel(viewModel: FreightManageViewModel) {
        this.viewModel = viewModel
    }

    override fun convert(holder: BaseViewHolder, item: JsonObject) {
        log(item.toString())
        holder.getView<TitleText>(R.id.tv_start_area).apply {
            // loadAddressName must hold at least two entries: with ["A","B","C"] the title is "C"
            // and the content is "A B", and with only two entries the title is empty.
            val loadArray = item["loadAddressName"].asJsonArray

            val startCity = if (loadArray.size() > 2) {
                loadArray[2].asString
            } else {
                ""
            }
            this.setTitle(startCity)
            this.setContent("${loadArray[0].asString} ${loadArray[1].asString}")
        }

        // mileage is shown as given with a km suffix, so 12.5 becomes 12.5km.
        holder.setText(R.id.tv_distance, "${item["mileage"].asString}km")

        holder.getView<TitleText>(R.id.tv_end_area).apply {
            // Same rule as the load address: the third entry is the title and the first two,
            // joined by a space, are the content.
            val unloadArray = item["unloadAddressName"].asJsonArray

            val endCity = if (unloadArray.size() > 2) {
                unloadArray[2].asString
            } else {
                ""
            }
            this.setTitle(endCity)
            this.setContent("${unloadArray[0].asString} ${unloadArray[1].asString}")
        }

        setContent(holder, R.id.item_invitationNum, getString(item, "invitationStatus"))
        // Unless the deadline equals the placeholder that the NEW branch also writes, only its
        // first ten characters are kept, so any other value must be at least that long.
        var signDeadlineStatus = getString(item, "signDeadline")
        if(signDeadlineStatus!="暂无"){
            signDeadlineStatus = signDeadlineStatus.substring(0,10)
        }
        setContent(holder, R.id.tv_time, signDeadlineStatus)
        holder.getView<TitleText>(R.id.tv_expectCost).apply {
            this.setContent(
                if (item["expectCost"].asDouble > 10000) {
                    item["expectCost"].asDouble.div(10000).toFixString() + "万元"
                } else {
                    getDouble(item, "expectCost").toFixString() + "元"
                }
            )
        }
        holder.getView<TitleText>(R.id.tv_transport_time).apply {
            val transportStartTime = item["transportStartTime"].asString
            val transportEndTime = item["transportEndTime"].asString
            // The range is written only when both times have at least ten characters; otherwise
            // the view is cleared, so a recycled holder shows nothing from another item.
            if (transportStartTime.length >= 10 && transportEndTime.length >= 10) {
                val startTime = transportStartTime.substring(0, 10)
                val endTime = transportEndTime.substring(0, 10)
                this.setContent("${startTime}~${endTime}")
            } else {
                this.setContent("")
            }
        }
        holder.getView<TextView>(R.id.tv_yuancheng).setText(item["yuanChe"].asString)
        // A null weight clears the text for the same reason.
        if (!item["yuanDun"].isJsonNull) {
            holder.getView<TextView>(R.id.tv_weight).setText(item["yuanDun"].asString)
        } else {
            holder.getView<TextView>(R.id.tv_weight).setText("")
        }
        holder.setText(R.id.tv_order_number, item["serialNumber"].asString)
        holder.setText(R.id.tv_status, item["contractStatus"].asString)

        // Read once here; the when below uses it to pick which action controls appear.
        val status = item["contractStatusCode"].asString

        // Every action control is hidden first so a recycled holder never keeps buttons from
        // another status.
        holder.getView<View>(R.id.ly_status).visibility = View.VISIBLE
        holder.setGone(R.id.ly_sign, true)
        holder.setGone(R.id.ly_breach, true)
        holder.setGone(R.id.ly_new_order, true)
        holder.setGone(R.id.ly_delete, true)
        holder.setGone(R.id.bn_invitationNum, true)

        // Captured at bind time; the button label, the invitation status text and the later click
        // all use this value.
        val invitationNum = getInt(item, "invitationNum")

        // reset hides the same controls and also both dividers view_1 and view_2, so each status
        // branch starts with nothing shown.
        reset(holder)

        // A status not listed here leaves every action control and divider hidden.
        when (status) {
            "NEW", "UNSOLD", "REJECTED" -> {
                holder.setVisible(R.id.ly_new_order, true)
                holder.setVisible(R.id.ly_delete, true)
                holder.setVisible(R.id.view_1, false)

                // For these statuses the deadline field is overwritten with the placeholder,
                // whatever signDeadline held.
                setContent(holder, R.id.tv_time, "暂无")

            }

            "ISSUED" -> {


                holder.setVisible(R.id.bn_invitationNum, true)
                holder.setVisible(R.id.view_1, false)
                holder.setVisible(R.id.view_2, false)
                holder.setText(R.id.bn_invitationNum, "查看邀约(${invitationNum})")

                // With 3 invitations the button reads (3) and the status text gets the first
                // label; with 0 it gets the second label.
                if (invitationNum>0){
                    setContent(holder, R.id.item_invitationNum, "已邀约")
                }else{
                    setContent(holder, R.id.item_invitationNum, "待邀约")
                }
            }

            "SIGNED" -> {
                holder.setVisible(R.id.ly_breach, true)
                holder.setVisible(R.id.view_1, false)
                holder.setVisible(R.id.view_2, false)
            }

            "DEALED" -> {
                // DEALED shows ly_sign, whose click leads to unsubscribe.
                holder.setVisible(R.id.ly_sign, true)
                holder.setVisible(R.id.view_1, false)
                holder.setVisible(R.id.view_2, false)
            }
        }

        holder.getView<View>(R.id.layout).onClick {
            // An isAvailable value of 1 opens FreightMoreInviteActivity and any other value opens
            // FreightMoreActivity; both get from=manage and the serialNumber.
            if (getInt(item, "isAvailable") == 1) {
                val intent = Intent(context, FreightMoreInviteActivity::class.java)
                intent.putExtra("from", "manage")
                intent.putExtra("serialNumber", item["serialNumber"].asString)
                context.startActivity(intent)
            } else {
                val intent = Intent(context, FreightMoreActivity::class.java)
                intent.putExtra("from", "manage")
                intent.putExtra("serialNumber", item["serialNumber"].asString)
                context.startActivity(intent)
            }
        }

        holder.getView<View>(R.id.ly_new_order).onClick {
            // Opens the publish screen for this order, with from set to manage as on the other
            // screens.
            val intent = Intent(context, FreightPublishActivity::class.java)
            intent.putExtra("from", "manage")
            intent.putExtra("serialNumber", item["serialNumber"].asString)
            context.startActivity(intent)
        }
        holder.getView<View>(R.id.ly_breach).onClick {
            breach(item)
        }
        holder.getView<View>(R.id.ly_delete).onClick {
            delete(item)
        }
        holder.getView<View>(R.id.ly_sign).onClick {
            unsubscribe(item)
        }

        holder.getView<View>(R.id.bn_invitationNum).onClick {
            // A zero count shows a toast instead of opening the invitation screen.
            if (invitationNum>0){
                val intent = Intent(context, FreightInviteActivity::class.java)
                intent.putExtra("from", "manage")
                intent.putExtra("serialNumber", item["serialNumber"].asString)
                context.startActivity(intent)
            }else{
                context.toast("当前暂无邀约")
            }
        }
    }

    /**
     * Hides all five action controls and both dividers; convert calls it before the status branch.
     */
    private fun reset(holder: BaseViewHolder) {
        holder.setGone(R.id.bn_invitationNum, true)
        holder.setGone(R.id.ly_new_order, true)
        holder.setGone(R.id.ly_delete, true)
        holder.setGone(R.id.ly_breach, true)
        holder.setGone(R.id.ly_sign, true)
        holder.setGone(R.id.view_1, true)
        holder.setGone(R.id.view_2, true)
    }

    /**
     * Asks for confirmation, then calls viewModel.unsubscribe with the order's serialNumber. A
     * result of 200 gives the success toast and any other value the failure toast, and onRefresh
     * runs in either case.
     */
    fun unsubscribe(item: JsonObject) {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "退订",
                "如选择退订，本次订单终止，您被冻结的预约金将不予退还，具体以平台公布的相应规则为准",
                "考虑一下",
                "退订",
                {
                    val serialNumber = item["serialNumber"].asString
                    viewModel.unsubscribe(serialNumber) {
                        context.toast(if (it == 200) "退订成功" else "退订失败", handler)
                        this.onRefresh.invoke()
                    }
                }
            )
            // Restyled on every init, so the confirm button has the orange background in all three
            // dialogs.
            it.findViewById<TextView>(R.id.confirm_button).setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        confirmDialog.show()
    }

    /**
     * Same flow as unsubscribe, using viewModel.breach and its own texts; onRefresh also runs
     * whatever the result.
     */
    fun breach(item: JsonObject) {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "违约",
                "如选择违约，本次订单终止，您被冻结的保证金将不予退还，具体以平台公布的相应规则为准",
                "考虑一下",
                "违约",
                {
                    val serialNumber = item["serialNumber"].asString
                    viewModel.breach(serialNumber) {
                        context.toast(if (it == 200) "违约成功" else "违约失败", handler)
                        onRefresh.invoke()
                    }
                }
            )
            it.findViewById<TextView>(R.id.confirm_button).setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        confirmDialog.show()
    }

    /**
     * Same confirmation flow using viewModel.delete; only a 200 result changes the list.
     */
    fun delete(item: JsonObject) {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "删除",
                "是否删除该订单?",
                "考虑一下",
                "删除",
                {
                    val serialNumber = item["serialNumber"].asString
                    viewModel.delete(serialNumber) {
                        context.toast(if (it == 200) "删除成功" else "删除失败", handler)
                        // On success the row is dropped from local data and the whole list
                        // redrawn, without calling onRefresh.
                        if (it == 200) {
                            data.remove(item)
                            notifyDataSetChanged()
                        }
                    }
                }
            )
            it.findViewById<TextView>(R.id.confirm_button).setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        confirmDialog.show()
    }

    /**
     * Must be set through setRefresh before an unsubscribe or breach result arrives, otherwise
     * reading it throws UninitializedPropertyAccessException.
     */
    lateinit var onRefresh: () -> Unit
    fun setRefresh(function: () -> Unit) {
        onRefresh = function
    }
}
