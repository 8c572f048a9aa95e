/*
 * Shows one capacity invitation, looked up by the "serialNumber" intent extra, and lets the user
 * agree to terms and send it to the chosen invitees. initViewModel sets up the view model and the
 * list adapter, then asks for the data. When the JSON arrives, the callback fills the contract
 * header, tags each invitee with the contract's unit name, stores the list in the view model and
 * redraws the list. The agree LiveData drives the checkbox icon and the submit button. Submit
 * hands the work to the view model, which closes the screen only when the send succeeds.
 */
package com.company.transport.source

import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.onClick
import com.company.core.util.formatTo
import com.company.core.util.getString
import com.company.core.util.substr
import com.company.transport.R
import com.company.transport.adapter.TransportInviteAdapter
import com.company.transport.entity.TransportInvite
import com.company.transport.web.WebActivity
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_transport_invite.*

class TransportInviteActivity : BaseActivity(R.layout.activity_transport_invite) {

    lateinit var viewModel: TransportInviteViewModel
    lateinit var transportInviteAdapter: TransportInviteAdapter
    lateinit var serialNumber: String

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[TransportInviteViewModel::class.java]
        transportInviteAdapter = TransportInviteAdapter(this)
        rv_content.adapter = transportInviteAdapter
        // The `!!` throws if the extra is missing, so every caller must pass "serialNumber".
        serialNumber = intent.getStringExtra("serialNumber")!!

        viewModel.data.callback {
            val contractVo = it.getAsJsonObject("contractVo")
            setInfo(contractVo)
            val contractInvitationVoList = it.getAsJsonArray("contractInvitationVoList")
            val unitName = contractVo.getString("unitName")
            // Each invitee gets the contract-level unitName, because the list items do not carry
            // one of their own.
            val list = contractInvitationVoList.formatTo(TransportInvite::class.java)
            for (invite in list) {
                invite.unitName = unitName
            }
            viewModel.list = list
            setTransportList()
            // Setting agree to its own value makes its observers run again. The submit button is
            // then re-checked against the newly loaded list. Without this, a user who ticked agree
            // before the data arrived would still see a disabled button.
            viewModel.agree.value = viewModel.agree.value
        }.initInvitation(serialNumber)

        viewModel.agree.observe(this) {
            // Any non-zero value shows the ticked icon. The button below is enabled only when
            // agree is exactly 1 and the list is not empty.
            ic_select.setBackgroundResource(if (it != 0) R.drawable.selected else R.drawable.select)
            if (it == 1 && viewModel.list.isNotEmpty()) {
                bn_submit.setBackgroundResource(R.drawable.bk_blue_corner4)
                bn_submit.isEnabled = true
            } else {
                bn_submit.setBackgroundResource(R.drawable.bk_lightgray_corner4)
                bn_submit.isEnabled = false
            }
        }
    }

    override fun initViews() {
        // Pull-to-refresh and load-more are both turned off, because the whole list comes from one
        // request.
        ly_refresh.setEnableRefresh(false)
        ly_refresh.setEnableLoadMore(false)
        // Opens WebActivity on agreement A, passing the page address and title as the "webUrl" and
        // "navTitle" extras.
        tx_agree_a.onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(
                "webUrl",
                "https://contract.transport.example/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6A.html"
            )
            intent.putExtra(
                "navTitle",
                "货运代理服务协议书A"
            )
            startActivity(intent)
        }
        // Same as above, but for agreement B.
        tx_agree_b.onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra(
                "webUrl",
                "https://contract.transport.example/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6B.html"
            )
            intent.putExtra(
                "navTitle",
                "货运代理服务协议书B"
            )
            startActivity(intent)
        }
    }

    private fun setInfo(contractVo: JsonObject) {
        tx_loadFullAddress.text = contractVo.getString("loadFullAddress")
        tx_unloadFullAddress.text = contractVo.getString("unloadFullAddress")
        item_remainTrainNum.setContent(contractVo.getString("remainTrainNum"))
        item_bespokeCash.setContent("${contractVo.getString("bespokeCash")}元")
        item_breakCash.setContent("${contractVo.getString("breakCash")}元")
        // Each timestamp is cut to positions 0–10 by substr, and the two are joined with "~" to
        // show the transport period.
        item_tradeTimes.setContent("${contractVo.substr("transportStartTime", 0, 10)}~${contractVo.substr("transportEndTime", 0, 10)}")
        tx_linePrice.text = contractVo.getString("linePrice")
        // The unit label is the same contract unitName that is copied onto each invitee.
        tx_linePrice_unit.text = "元/${contractVo.getString("unitName")}"
    }

    private fun setTransportList() {
        // An empty list clears the adapter and uses a bare TextView as the empty view, so nothing
        // is shown.
        if (viewModel.list.isEmpty()) {
            transportInviteAdapter.setNewInstance(null)
            transportInviteAdapter.setEmptyView(TextView(this))
        } else {
            transportInviteAdapter.setList(viewModel.list)
        }
    }

    @OnClick(id = "ic_select")
    fun onAgree() {
        // Toggles agree: 1 becomes 0, 0 becomes 1, and any other non-zero value or null becomes 0.
        viewModel.agree.value = if (viewModel.agree.value != 0) 0 else 1
    }
    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // Only an agree value of exactly 1 can submit; any other value shows a toast instead.
        if (viewModel.agree.value == 1) {
            // The view model runs this callback only on an HTTP 200 reply, so the screen stays
            // open after a failure.
            viewModel.setInvitation(serialNumber) {
                finish()
            }
        } else {
            Toast.makeText(this, "请先勾选同意协议", Toast.LENGTH_SHORT).show()
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

}
