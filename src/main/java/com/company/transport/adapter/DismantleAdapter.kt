/*
 * Binds each Inventory record in a supply-management list to the item_product_manage row and wires
 * the row's buttons. convert formats the addresses, remaining amounts, cost, deposit and deadline,
 * then sets click handlers that open other screens. The cancel button goes through unsubscribe,
 * which shows the shared confirm dialog and calls the view model. Once the call returns, the
 * callback from setRefresh runs. initViewModel and setRefresh must both be called before any
 * cancel is confirmed, because viewModel and onRefresh are lateinit.
 */
package com.company.transport.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.Html
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.common.helper.MMKVHelper
import com.company.core.component.ConfirmDialog
import com.company.core.component.TitleText
import com.company.core.util.log
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.core.util.setTitle
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.dismantle.DismantleActivity
import com.company.transport.dismantle.UnDismantleListActivity
import com.company.transport.entity.Inventory
import com.company.transport.entity.toJsonString
import com.company.transport.product.SourceMoreActivity
import com.company.transport.source.SourceManageViewModel
import com.company.transport.source.TransportInviteActivity
import java.math.RoundingMode
import java.text.DecimalFormat

//货源管理
@SuppressLint("SetTextI18n")
class DismantleAdapter(
    context: Context?
) : BaseQuickAdapter<Inventory, BaseViewHolder>(R.layout.item_product_manage) {

    /**
     * Set only through setRefresh and run after each unsubscribe result, whatever the result code.
     */
    private lateinit var onRefresh: () -> Unit

    lateinit var viewModel: SourceManageViewModel

    /**
     * Passed to toast so the result message can be shown from the unsubscribe callback.
     */
    private val handler = Handler()


    /**
     * One dialog is shared by all rows, and unsubscribe re-initialises its text and action before
     * each show.
     */
    var confirmDialog = ConfirmDialog(context!!, R.layout.dialog_confirm)

    fun initViewModel(viewModel: SourceManageViewModel) {
        this.viewModel = viewModel
    }

    override fun convert(holder: BaseViewHolder, item: Inventory) {
        log(item.toJsonString())
        // FLOOR with at most two decimals truncates rather than rounds, so 12.679 shows as
        // "12.67".
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR

        //显示距签约时限
        holder.setText(R.id.tv_1, Html.fromHtml("距签约时限还有<font color='#FF2E37'>"+ item.signCountdown +"</font>天", 0))
        holder.setVisible(2131362598, true)
        // 拆分状态
        holder.setText(R.id.tv_divide_state_name, item.divideStateName)

        val locLoadAddress = (holder.getView(R.id.ll_2) as TitleText)

        // 详细地址
        val loadAddressNameList = item.loadAddressName
        // Element 2 of the address list is the title and elements 0 and 1 form the content. A
        // one-element list gives an empty title and content "[0] ".
        locLoadAddress.setTitle(if (loadAddressNameList.size>2) loadAddressNameList[2]!! else "")
        locLoadAddress.setContent(
            loadAddressNameList[0] + " " +
                    if (loadAddressNameList.size>1) loadAddressNameList[1] else ""
        )

        holder.setText(R.id.tv_3, item.mileage.toString() + "km")
        // 详细地址
        val locUnloadAddress = (holder.getView(R.id.ll_3) as TitleText)
        val unloadAddressNameList = item.unloadAddressName
        locUnloadAddress.setTitle(if (unloadAddressNameList.size>2) unloadAddressNameList[2]!! else "")
        locUnloadAddress.setContent(
            unloadAddressNameList[0] + " " +
                    if (unloadAddressNameList.size>1) unloadAddressNameList[1] else ""
        )

        // 剩余数量
        holder.setTitle(R.id.ll_5, "剩余数量")
        // remainProductNum is shown in tons and remainTrainNum in vehicle trips.
        holder.setContent(R.id.ll_5, "${item.remainProductNum}吨")

        // 剩余车次
        holder.setTitle(R.id.ll_6, "剩余车次")
        holder.setContent(R.id.ll_6,"${item.remainTrainNum}车")

        var expectCost= df.format(item.expectCost)+"元"

        // 如果运费金额大于1万,转换为xx万元的形式
        if(item.expectCost.toInt() > 1*10000)
            expectCost= df.format(item.expectCost.toDouble()/(1*10000))+"万元"
        // 预估运费
        holder.setTitle(R.id.ll_7, "预估运费")
        holder.setContent(R.id.ll_7, expectCost)

        // 预约金
        holder.setTitle(R.id.ll_8, "预约金")
        holder.setContent(R.id.ll_8, df.format(item.bespokeCash)+"元")

        // 签约时间
        holder.setTitle(R.id.ll_9, "签约时间: ")
        // Keeps the first ten characters of the deadline. Shorter strings are shown whole so that
        // substring cannot throw.
        if (item.signDeadline.length >= 10)
            holder.setContent(R.id.ll_9, item.signDeadline.substring(0, 10))
        else
            holder.setContent(R.id.ll_9, item.signDeadline)

        holder.setGone(2131362412, true)
        holder.setGone(R.id.tv_uploadProvider, true)

        holder.setText(R.id.tv_4, item.linePrice.toString())
        holder.setText(R.id.tv_5, item.preLinePrice.toString())
        // Unit 1 selects per-ton labels and every other value selects per-vehicle labels.
        if (item.unit != 1) {
            holder.setText(R.id.tv_7, "元/车")
            holder.setText(R.id.tv_9, "元/车公里")
        } else {
            holder.setText(R.id.tv_7, "元/吨")
            holder.setText(R.id.tv_9, "元/吨公里")
        }

        holder.setVisible(R.id.ly_status_1, true)
        holder.setVisible(R.id.tv_docking, true)
        holder.setVisible(R.id.tv_cancle, true)
        holder.setVisible(R.id.tv_split, true)

        // 对接运力
        holder.onClick(R.id.tv_docking){
            // Invitation is allowed only when the stored companyType contains "002". A missing
            // value defaults to "" and is refused with a toast.
            if (MMKVHelper.getMMKVValue("companyType","").contains("002")) {
                val intent = Intent(context, TransportInviteActivity::class.java)
                intent.putExtra("serialNumber", item.psn)
                context.startActivity(intent)
            } else
                context.toast("您所在企业暂无运力邀约权限")
        }
        // 剩余拆分
        holder.onClick(R.id.tv_split) {
            val intent = Intent(context, DismantleActivity::class.java)
            // The split screen receives both serialNumber and psn, while the invite screen gets
            // only psn, sent under the serialNumber key.
            intent.putExtra("serialNumber", item.serialNumber)
            intent.putExtra("psn", item.psn)
            context.startActivity(intent)
        }
        // 退订
        holder.onClick(R.id.tv_cancle) {
            unsubscribe(item)
        }
        // 进入详情
        holder.onClick(R.id.layout) {
            // State 1 opens the detail screen, and state 2 opens the un-split list with the whole
            // item as JSON. Any other state makes the row tap do nothing.
            if(item.divideState == 1) {
                val intent = Intent(context, SourceMoreActivity::class.java)
                intent.putExtra("from", "dismantle")
                intent.putExtra("serialNumber", item.serialNumber)
                intent.putExtra("psn", item.psn)
                context.startActivity(intent)
            }
            if(item.divideState == 2) {
                val intent = Intent(context, UnDismantleListActivity::class.java)
                intent.putExtra("from", "dismantle")
                intent.putExtra("data", item.toJsonString())
                intent.putExtra("serialNumber", item.serialNumber)
                intent.putExtra("psn", item.psn)
                context.startActivity(intent)
            }
        }
    }

    private fun unsubscribe(item: Inventory) {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "退订",
                "如选择退订，本次订单终止，您被冻结的预约金将不予退还，具体以平台公布的相应规则为准",
                "考虑一下",
                "退订",
                {
                    // The callback treats only result code 200 as success and refreshes the list
                    // in both cases.
                    viewModel.unsubscribe(getNumber(item)) {
                        context.toast(if (it == 200) "退订成功" else "退订失败", handler)
                        onRefresh()
                    }
                }
            )
        }
        confirmDialog.show()
    }

    //订单编号
    private fun getNumber(item: Inventory): String {
        var num: String
        val sn = item.serialNumber
        val psn = item.psn
        // Prefers serialNumber when it starts with "TP_PRODUCT", otherwise psn when it does,
        // otherwise returns an empty string.
        num = if (sn.startsWith("TP_PRODUCT")) sn else ""
        num = if (num.isEmpty() && psn.startsWith("TP_PRODUCT")) psn else num
        return num
    }

    fun setRefresh(function: () -> Unit) {
        onRefresh = function
    }
}
