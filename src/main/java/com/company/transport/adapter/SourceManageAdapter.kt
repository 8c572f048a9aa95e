/*
 * Binds each JsonObject record to an item_product_manage row: it formats addresses, prices and
 * dates, and picks which action buttons to show from contractStatusCode together with
 * contractAttribute. Navigation buttons start another Activity, passing serialNumber, psn and
 * issueWay as extras. State-changing buttons reuse the single confirmDialog, whose confirm action
 * calls the matching viewModel method with the number from getNumber, toasts the result code, then
 * either calls onRefresh or, for delete, drops the row locally. initViewModel and setRefresh must
 * run before any confirm button is tapped, because both targets are lateinit.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.common.helper.MMKVHelper
import com.company.core.component.ConfirmDialog
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.isNotEmpty
import com.company.core.util.log
import com.company.core.util.toFixString
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.dismantle.DismantleActivity
import com.company.transport.product.SourceMoreActivity
import com.company.transport.publish.SourcePublishActivity
import com.company.transport.source.SourceManageViewModel
import com.company.transport.source.TransportInviteActivity
import com.google.gson.JsonObject
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The adapter starts with no data. Rows are supplied later through the adapter's data list.
 */
class SourceManageAdapter(context: Context?) : BaseQuickAdapter<JsonObject, BaseViewHolder>(
    R.layout.item_product_manage, null
) {

    /**
     * Set through setRefresh. If a confirm callback runs before that, reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var onRefresh: () -> Unit
    /**
     * Set through initViewModel. Every confirm action reads it when the user presses the confirm
     * button.
     */
    lateinit var viewModel: SourceManageViewModel
    /**
     * One dialog is shared by all rows and all actions. Each action re-initialises it just before
     * show, so only the latest init's texts and callback apply.
     */
    var confirmDialog: ConfirmDialog
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter. It is
     * passed to every result toast.
     */
    internal val handler: Handler = Handler()

    init {
        // The constructor context is used only here and must be non-null, or the !! throws.
        confirmDialog = ConfirmDialog(context!!, R.layout.dialog_confirm)
    }

    fun initViewModel(viewModel: SourceManageViewModel) {
        this.viewModel = viewModel
    }

    override fun convert(holder: BaseViewHolder, item: JsonObject) {
        log(item["serialNumber"], item["psn"])
        // FLOOR truncates rather than rounds, so 1234.567 becomes "1234.56" and 2.999 becomes
        // "2.99".
        val df = DecimalFormat("0.##") //定义保留两位小数的格式
        df.roundingMode = RoundingMode.FLOOR
        //加载地点
        val tx_loadingAddress: TitleText = holder.getView(R.id.tx_loadingAddress)
        // The array needs at least two entries, because indices 0 and 1 form the content line. A
        // third entry, if present, becomes the title.
        val loadAddressName = item["loadAddressName"].asJsonArray  //起始地
        tx_loadingAddress.setTitle(if (loadAddressName.size() > 2) loadAddressName[2].asString else "")
        tx_loadingAddress.setContent("${loadAddressName[0].asString} ${loadAddressName[1].asString}")

        holder.setText(R.id.tx_shipping_distance, "${item["mileage"].asString}km")  //运输距离
        //卸货地点
        val tx_unloadingAddress: TitleText = holder.getView(R.id.tx_unloadingAddress)
        val unloadAddressName = item["unloadAddressName"].asJsonArray   //目的地
        tx_unloadingAddress.setTitle(if (unloadAddressName.size() > 2) unloadAddressName[2].asString else "")  //卸货区域
        tx_unloadingAddress.setContent("${unloadAddressName[0].asString} ${unloadAddressName[1].asString}")  //卸货地点

        (holder.getView(R.id.tx_needReturn) as TitleText).setContent(
            if (item.isNotEmpty("transportType") && item["transportType"].asInt == 1) "往复" else "单程"
        )  //往复?单程

        val tx_contractType: TitleText = holder.getView(R.id.tx_contractType)
        tx_contractType.setContent(item["contractAttributeName"].asString)   //合同类型

        val productName: TitleText = holder.getView(R.id.productName)
        productName.setContent(item["productNameName"].asString.toString())
        val unit: TitleText = holder.getView(R.id.tx_expectCost)
        var unitPrice = "${df.format(item.getDouble("expectCost")).toFixString()}元"
        // Values strictly above 10000 are shown in units of ten thousand. For example, 25000 is
        // divided to 2.5 and shown as "2.5万元", while exactly 10000 stays "10000元".
        if (item["expectCost"].asDouble > 10000) {
            unitPrice = "${df.format(item["expectCost"].asDouble / 10000).toFixString()}万元"
        }
        unit.setContent(unitPrice)
        val shipmentTime: TitleText = holder.getView(R.id.tx_shipmentTime)
        val startTime = item["startTime"].asString
        val endTime = item["endTime"].asString
        // Only the first ten characters of each timestamp are shown. A shorter value clears the
        // text, so a recycled view shows nothing from another row.
        if (startTime.length >= 10 && endTime.length >= 10) {
            val formatStartTime = startTime.substring(0, 10)
            val formatEndTime = endTime.substring(0, 10)
            shipmentTime.setContent("$formatStartTime~$formatEndTime")
        } else {
            shipmentTime.setContent("")
        }
        val tx_payTime: TitleText = holder.getView(R.id.tx_payTime)
        val payDeadline = item["payDeadline"].asString
        // Same ten-character rule as the shipment dates. The view is cleared when the value is
        // shorter, so a recycled row keeps no stale date.
        if (payDeadline.length >= 10) {
            val formatPayTime = payDeadline.substring(0, 10)
            tx_payTime.setContent(formatPayTime)
        } else {
            tx_payTime.setContent("")
        }

        holder.setText(R.id.tx_issueWayName, item["issueWayName"].asString)
        val signDeadline = item["signDeadline"].asString
        if (signDeadline.length >= 10) {
            val formatSignDeadline = signDeadline.substring(0, 10)
            holder.setText(R.id.tx_signDeadline, formatSignDeadline)
        } else {
            holder.setText(R.id.tx_signDeadline, "")
        }
        holder.getView<TextView>(R.id.tx_linePrice)
            .text = item["linePrice"].asString
        // yuanDun may be JSON null, and in that case the view is cleared.
        if (!item["yuanDun"].isJsonNull) {
            holder.getView<TextView>(R.id.tx_yuanDun)
                .text = item["yuanDun"].asString
        } else {
            holder.setText(R.id.tx_yuanDun, "")
        }
        // Any unitName other than "车" falls back to the per-ton labels.
        if (item.getString("unitName") == "车") {
            holder.setText(R.id.unit, "元/车")
            holder.setText(R.id.yuandun, "元/车公里")
        } else {
            holder.setText(R.id.unit, "元/吨")
            holder.setText(R.id.yuandun, "元/吨公里")
        }

        // When contractAttribute is 1 the row shows psn; any other value shows serialNumber.
        val contractAttribute = item.getInt("contractAttribute")
        if (contractAttribute == 1)
            holder.setText(R.id.tx_serialNumber, item["psn"].asString)
        else
            holder.setText(R.id.tx_serialNumber, item["serialNumber"].asString)
        holder.setText(R.id.tx_status, item["contractStatus"].asString)  //合同状态名称
        // Despite its name, contractStatus holds contractAttribute. The branches below therefore
        // combine the status code with the attribute value 1 or 2.
        val contractStatus = item["contractAttribute"].asInt
        val contractStatusCode = item["contractStatusCode"].asString
        val issueWay = item.getInt("issueWay")

        //重置展示小按钮
        reset(holder)
        holder.setVisible(R.id.ly_status_1, true)
        //设置展示
        if (contractStatusCode != null) {
            when (contractStatusCode) {
                "NEW" -> {
                    // With the attribute at 2 the row offers edit and delete. Any other attribute
                    // hides the whole status bar.
                    if (contractStatus == 2) {
                        holder.setVisible(R.id.bn_start, true)
                        holder.setVisible(R.id.bn_delete, true)
                        // setVisible(false) makes the spacer invisible but still laid out, unlike
                        // the gone state set by reset.
                        holder.setVisible(R.id.bn_empty_1, false)
                    } else {
                        holder.setGone(R.id.ly_status_1, true)
                    }
                }

                "DEALED" -> {
                    // When the attribute is 1, match appears only if remainTrainNum is present and
                    // above zero. Otherwise the spacer takes its place.
                    if (contractStatus == 1) {
                        holder.setVisible(R.id.bn_carInvite, true) //车辆邀约
                        holder.setVisible(R.id.bn_unsubscribe, true)
                        if (item.isNotEmpty("remainTrainNum") && item.getInt("remainTrainNum") > 0)
                            holder.setVisible(R.id.bn_match, true)
                        else {
                            holder.setGone(R.id.bn_match, true)
                            holder.setVisible(R.id.bn_empty_1, false)
                        }
                    }
                    if (contractStatus == 2) {
                        holder.setVisible(R.id.bn_unsubscribe, true)
                        holder.setVisible(R.id.bn_empty_1, false)
                        holder.setVisible(R.id.bn_empty_2, false)
                    }
                }

                "UNSOLD", "REJECTED" -> {
                    if (contractStatus == 2) {
                        holder.setVisible(R.id.bn_delete, true)
                        holder.setVisible(R.id.bn_start, true)
                        holder.setVisible(R.id.bn_empty_1, false)
                    } else {
                        holder.setGone(R.id.ly_status_1, true)
                    }
                }

                "SIGNED" -> {
                    holder.setVisible(R.id.bn_breach, true)
                    holder.setVisible(R.id.bn_empty_1, false)
                    holder.setVisible(R.id.bn_empty_2, false)
                }

                "ISSUED" -> {
                    // Only attribute 2 gets a button. issueWay 3 offers cancel-assign, and other
                    // issue ways offer off-shelf. Attribute 1 leaves the status bar visible with
                    // no buttons.
                    if (contractStatus == 2 && issueWay == 3) {
                        holder.setVisible(R.id.bn_cancel, true)
                        holder.setVisible(R.id.bn_empty_1, false)
                        holder.setVisible(R.id.bn_empty_2, false)
                    } else if (contractStatus == 2) {
                        holder.setVisible(R.id.bn_offshelf, true)
                        holder.setVisible(R.id.bn_empty_1, false)
                        holder.setVisible(R.id.bn_empty_2, false)
                    }
                }

                else -> {
                    // Unknown status codes collapse the operate area to zero height. reset
                    // restores WRAP_CONTENT on the next bind.
                    val ly_operate: View = holder.getView(R.id.ly_operate)
                    val params: ViewGroup.LayoutParams = ly_operate.layoutParams
                    params.height = 0
                    holder.setGone(R.id.ly_status_1, true)
                }
            }
        } else { //本身是不该存在的。处理一下
            val ly_operate: View = holder.getView(R.id.ly_operate)
            val params: ViewGroup.LayoutParams = ly_operate.layoutParams
            params.height = 0
            holder.setGone(R.id.ly_status_1, true)
        }

        //点击查看详情
        holder.getView<View>(com.luck.picture.lib.R.id.layout).onClick {
            log(item.toString())
            val intent = Intent(context, SourceMoreActivity::class.java)
            intent.putExtra("from", "manage")
            intent.putExtra("serialNumber", item["serialNumber"].asString)
            intent.putExtra("psn", item.getString("psn"))
            intent.putExtra("issueWay", issueWay)
            context.startActivity(intent)
        }

        //编辑
        holder.getView<View>(R.id.bn_start).onClick {
            val psn = item.getString("psn")
            val intent: Intent
            if (psn.isEmpty())
                intent = Intent(context, SourcePublishActivity::class.java)
            else
                intent = Intent(context, DismantleActivity::class.java)
            if (psn.isEmpty()) {
                intent.putExtra("isEdit", false)
            } else {
                intent.putExtra("isEdit", true)
            }
            intent.putExtra("from", "manage")
            intent.putExtra("serialNumber", item["serialNumber"].asString)
            intent.putExtra("psn", psn)
            intent.putExtra("issueWay", issueWay)
            context.startActivity(intent)
        }
        //违约
        holder.getView<View>(R.id.bn_breach).onClick {
            breach(item)
        }
        //下架
        holder.getView<View>(R.id.bn_offshelf).onClick {
            offShelf(item)
        }
        //删除
        holder.getView<View>(R.id.bn_delete).onClick {
            delete(item)
        }
        //车辆指派撤销
        holder.getView<View>(R.id.bn_cancel).onClick {
            cancelProductAssign(item)
        }
        //车辆退订
        holder.getView<View>(R.id.bn_unsubscribe).onClick {
            unsubscribe(item)
        }
        //车队邀约
        holder.getView<View>(R.id.bn_carInvite).onClick {
            // Invitation opens only when the stored companyType contains "002". Otherwise a toast
            // is shown and nothing opens.
            if (MMKVHelper.getMMKVValue("companyType", "").contains("002")) {
                val intent = Intent(context, TransportInviteActivity::class.java)
                // The invite screen receives psn under the serialNumber key.
                intent.putExtra("serialNumber", item.getString("psn"))
                context.startActivity(intent)
            } else
                toast(context, "您所在企业暂无运力邀约权限")
        }
        //车队匹配
        holder.getView<View>(R.id.bn_match).onClick {
            val serialNumber = item.getString("serialNumber")
            val psn = item.getString("psn")
            // Unlike edit, match sends only serialNumber and psn, with no from, isEdit or issueWay
            // extras.
            val intent = Intent(context, DismantleActivity::class.java)
            intent.putExtra("serialNumber", serialNumber)
            intent.putExtra("psn", psn)
            context.startActivity(intent)
        }

    }

    /**
     * Hides every action button and spacer with gone and restores the operate area height. convert
     * then makes visible only what the current status allows.
     */
    private fun reset(holder: BaseViewHolder) {
        // 重置所有布局
        holder.getView<View>(R.id.ly_operate).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        holder.setGone(R.id.bn_match, true)
        holder.setGone(R.id.bn_carInvite, true)
        holder.setGone(R.id.bn_unsubscribe, true)
        holder.setGone(R.id.bn_cancel, true)
        holder.setGone(R.id.bn_delete, true)
        holder.setGone(R.id.bn_offshelf, true)
        holder.setGone(R.id.bn_breach, true)
        holder.setGone(R.id.bn_start, true)
        holder.setGone(R.id.bn_empty_1, true)
        holder.setGone(R.id.bn_empty_2, true)
    }

    /**
     * Returns whichever of serialNumber or psn starts with "TP_PRODUCT", checking serialNumber
     * first. For serialNumber "TP_PRODUCT_1" and psn "TP_PRODUCT_2" it returns the first. If
     * neither matches it returns an empty string, and that value is what the view model calls
     * receive.
     */
    internal fun getNumber(item: JsonObject): String {
        var number = ""
        val serialNumber = item.getString("serialNumber")
        val psn = item.getString("psn")
        if (serialNumber.startsWith("TP_PRODUCT")) number = serialNumber
        else if (psn.startsWith("TP_PRODUCT")) number = psn
        return number
    }

    /**
     * Confirming sends this row's number to viewModel.unsubscribe. "考虑一下" only closes the dialog
     * without a call.
     */
    fun unsubscribe(item: JsonObject) {
        confirmDialog.init { view ->
            confirmDialog.initText(
                view, "退订",
                "如选择退订，本次订单终止，您被冻结的预约金将不予退还，具体以平台公布的相应规则为准",
                "考虑一下", "退订", {
                    // The callback gets a result code, and only 200 counts as success. onRefresh
                    // runs after the toast whatever the code.
                    viewModel.unsubscribe(getNumber(item)) {
                        toast(
                            context, if (it == 200) {
                                "退订成功"
                            } else {
                                "退订失败"
                            }, handler
                        )
                        onRefresh.invoke()
                    }
                }
            )
        }
        confirmDialog.show()
    }

    /**
     * Same flow as unsubscribe but calls viewModel.breach. The list is reloaded through onRefresh
     * after both success and failure.
     */
    fun breach(item: JsonObject) {
        confirmDialog.init { view ->
            confirmDialog.initText(
                view, "违约",
                "如选择违约，本次订单终止，您被冻结的保证金将不予退还，具体以平台公布的相应规则为准",
                "考虑一下", "违约", {
                    viewModel.breach(getNumber(item)) {
                        toast(
                            context,
                            if (it == 200) "违约成功" else "违约失败",
                            handler
                        )
                        onRefresh.invoke()
                    }
                }
            )
        }
        confirmDialog.show()
    }

    /**
     * Calls viewModel.offShelf with getNumber's result, then toasts and refreshes regardless of
     * the code.
     */
    fun offShelf(item: JsonObject) {
        confirmDialog.init { view ->
            confirmDialog.initText(view, "下架", "是否下架该订单?", "考虑一下", "下架", {
                viewModel.offShelf(getNumber(item)) {
                    toast(
                        context,
                        if (it == 200) "下架成功" else "下架失败",
                        handler
                    )
                    onRefresh.invoke()
                }
            })
        }
        confirmDialog.show()
    }

    /**
     * Unlike the other actions, a successful delete never calls onRefresh.
     */
    fun delete(item: JsonObject) {
        confirmDialog.init { view ->
            confirmDialog.initText(view, "删除", "是否删除该订单?", "考虑一下", "删除", {
                viewModel.delete(getNumber(item)) {
                    toast(
                        context,
                        if (it == 200) "删除成功" else "删除失败",
                        handler
                    )
                    // Delete drops the row from the local data and redraws, instead of calling
                    // onRefresh. This happens only when the result code is 200.
                    if (it == 200) {
                        // remove matches by equality, and Gson's JsonObject compares members. The
                        // first structurally equal row is removed, and notifyDataSetChanged then
                        // rebinds every visible row.
                        data.remove(item)
                        notifyDataSetChanged()
                    }
                }
            })
        }
        confirmDialog.show()
    }

    /**
     * Calls viewModel.cancelProductAssign, then toasts success only for code 200 and refreshes in
     * both cases.
     */
    fun cancelProductAssign(item: JsonObject) {
        confirmDialog.init { view ->
            confirmDialog.initText(view, "撤销指派", "是否撤销指派订单?", "考虑一下", "撤销指派",
                {
                    viewModel.cancelProductAssign(getNumber(item)) {
                        toast(context, if (it == 200) "撤销指派成功" else "撤销指派失败", handler)
                        onRefresh.invoke()
                    }
                })
        }
        confirmDialog.show()
    }

    /**
     * Stores the reload callback that every confirm action except delete calls after its result
     * toast.
     */
    fun setRefresh(function: () -> Unit) {
        this.onRefresh = function
    }
}
