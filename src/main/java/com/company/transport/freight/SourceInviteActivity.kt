/*
 * Shows a transport's matching product invitations, lets the user tick rows and accept the
 * agreements, then sends the chosen rows' psn values as an invitation. search loads the list and
 * transport details through the view model, fills the list and header views, and stores
 * transportVo, which onSubmit and the dialog's confirm step read later. The agree value in the
 * view model drives both the tick icon and whether the submit button is enabled. onSubmit gathers
 * the selected rows and passes their psn array to the confirm dialog, whose confirm callback posts
 * that array and opens the success screen.
 */
package com.company.transport.freight

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.util.format2
import com.company.core.util.formatTo
import com.company.core.util.formatToString
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.substr
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.SourceInviteAdapter
import com.company.transport.entity.Product
import com.company.transport.web.WebActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.math.BigDecimal

class SourceInviteActivity :
    RefreshListActivity<SourceInviteAdapter, Product>(R.layout.activity_source_invite) {

    @RefreshListViewModel
    lateinit var sourceInviteViewModel: SourceInviteViewModel
    /**
     * Built once in initViews; it carries the selected psn array from onSubmit to its own confirm
     * callback through showByData and data.
     */
    lateinit var dialog: ConfirmDialog
    /**
     * Set only by a successful search; onSubmit and the confirm callback both read it, so they
     * depend on that load having finished, since reading an unset lateinit property throws.
     */
    lateinit var transportVo: JsonObject

    override fun initViewModel() {
        super.initViewModel()
        sourceInviteViewModel = ViewModelProvider(this).get(SourceInviteViewModel::class.java)
        // The icon is the plain one only when the value is 0; the button is enabled only when the
        // value is 1 and the list has rows.
        sourceInviteViewModel.agree.observe(this) {
            this.findViewById<ImageView>(R.id.ic_select)
                .setBackgroundResource(if (it == 0) R.drawable.select else R.drawable.ic_manage_select_orange)
            // Runs when agree is set, and again after the list loads, so the list is read as it
            // stands at that moment.
            if (it != 1 || adapter.data.isEmpty()) {
                this.findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_lightgray_corner4)
                this.findViewById<Button>(R.id.bn_submit).isEnabled = false
            } else {
                this.findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_orange_corner4)
                this.findViewById<Button>(R.id.bn_submit).isEnabled = true
            }
        }
    }

    @RefreshListMethod
    fun search() {
        // The serialNumber extra must be present, because !! throws when it is missing; tlId falls
        // back to 0.
        val serialNumber = intent.getStringExtra("serialNumber")!!
        val tlId = intent.getLongExtra("tlId", 0L)
        sourceInviteViewModel.initInvite(serialNumber, tlId) { response ->
            if (response.code == 200) {
                // A 200 response is taken to always carry data.
                val jsonObject = response.data!!
                val arr = jsonObject.getAsJsonArray("invitationVoList")
                val invites = arr.formatTo(Product::class.java)
                setListData(invites)
                // Writing the current value back re-fires the agree observer, so the button state
                // reflects the list just set; nothing happens while agree has no value.
                sourceInviteViewModel.agree.value?.let { sourceInviteViewModel.agree.value = it }
                transportVo = jsonObject.getAsJsonObject("transportVo")

                val loadVos = transportVo.getAsJsonArray("loadAddressName")
                this.findViewById<TextView>(R.id.tx_loadFullAddress).text =
                    loadVos.formatToString(" ")
                val unload = transportVo.getAsJsonArray("unloadAddressName")
                this.findViewById<TextView>(R.id.tx_unloadFullAddress).text =
                    unload.formatToString(" ")
                this.findViewById<TitleText>(R.id.item_trainNumber).setContent(
                    "${transportVo.getInt("trainNumber")}车"
                )

                // Keeps the first ten characters of the start and end times and joins them with a
                // tilde.
                this.findViewById<TitleText>(R.id.item_tradeTimes).setContent(
                    substr(transportVo,"transportStartTime",start = 0,end = 10) + "~" + substr(transportVo,"transportEndTime",start = 0,end = 10)
                )
                this.findViewById<TextView>(R.id.tx_linePrice)
                    .text = getString(transportVo, "yuanChe")
                this.findViewById<TextView>(R.id.tx_yuanDun)
                    .text = "(" + getString(transportVo, "yuanDun") + "元/吨公里)"
            }else{
                toast(this, response.message)
            }
        }
    }

    override fun initViews() {
        // Refresh and load-more gestures are both turned off, so neither gesture reloads the list.
        this.findViewById<SmartRefreshLayout>(R.id.ly_refresh).apply {
            this.setEnableRefresh(false)
            this.setEnableLoadMore(false)
        }
        dialog = ConfirmDialog(this, R.layout.dialog_confirm)
        // The confirm callback reads the same intent extras as search and posts dialog.data, which
        // onSubmit set to the selected psn array.
        dialog.init { conf ->
            dialog.initText(conf, "确认接单？", "", "取消", "确认邀约",
                onConfirm = {
                    val serialNumber = intent.getStringExtra("serialNumber")!!
                    val tlId = intent.getLongExtra("tlId", 0L)
                    sourceInviteViewModel.setInvite(
                        serialNumber, tlId, dialog.data as JsonArray
                    ) { code, message ->
                        if (code == 200) {
                            // On success the transport details are passed on as a JSON string, and
                            // this screen finishes so that going back does not return to it.
                            val intent = Intent(this, FreightSuccessActivity::class.java)
                            intent.putExtra("data", transportVo.toString())
                            startActivity(intent)
                            finish()
                        } else {
                            toast(this, message, handler)
                        }
                    }
                })
            conf.findViewById<View>(R.id.confirm_button)
                .setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        findViewById<TextView>(R.id.tx_agree_a).onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(
                "webUrl",
                "https://contract.carrier.example/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6A.html"
            )
            intent.putExtra("navTitle", "货运代理服务协议书A")
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tx_agree_b).onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(
                "webUrl",
                "https://contract.carrier.example/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6B.html"
            )
            intent.putExtra("navTitle", "货运代理服务协议书B")
            startActivity(intent)
        }
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    @OnClick(id = "ic_select")
    fun onAgree() {
        // 0 becomes 1, while 1 or an unset value becomes 0.
        sourceInviteViewModel.agree.value =
            if (sourceInviteViewModel.agree.value == 0) 1 else 0
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // The button is already disabled unless agree is 1, but the value is checked again here
        // before anything is sent.
        if (sourceInviteViewModel.agree.value != 1) {
            Toast.makeText(this, "请先勾选同意协议", Toast.LENGTH_SHORT).show()
            return
        }
        val selected = JsonArray()
        // Example: two selected rows with bespokeCash 100 and 50.5 give a total of 150.5, and
        // unselected rows add nothing; selected collects the psn of each chosen row.
        var bespokeCash = BigDecimal(0)
        adapter.data.forEach {
            if (it.selected) {
                bespokeCash = bespokeCash.add(it.bespokeCash)
                selected.add(it.psn)
            }
        }
        if (selected.size() == 0) {
            Toast.makeText(this, "请选择匹配的货源", Toast.LENGTH_SHORT).show()
            return
        }
        // The message shows the total after format2, followed by the bank name and card info from
        // transportVo.
        dialog.setContentHtml(
            "接单后将从以下渠道冻结<font color='#FF2E37'>预约金:${
                bespokeCash.toString().format2()
            }</font>元，是否确认邀约？<br/><b>${getString(transportVo, "bankName")}(${
                getString(
                    transportVo, "bankCardInfo"
                )
            })</b>"
        )
        // The psn array travels with the dialog and comes back as dialog.data in the confirm
        // callback.
        dialog.showByData(selected)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

}
