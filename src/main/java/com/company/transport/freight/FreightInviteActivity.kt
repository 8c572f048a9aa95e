/*
 * Shows one transport offer and the goods-side invitations made to it, and lets the user accept or
 * refuse the selected ones. search loads the invitation by the serialNumber extra, fills the
 * header views, and stores the offer's serial number and tid. onRefuse and onSubmit then gather
 * the psn of the selected adapter items. They send these, with the two stored values, to the view
 * model and close the page on a 200 result.
 */
package com.company.transport.freight

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.TitleText
import com.company.core.util.formatTo
import com.company.core.util.formatToString
import com.company.core.util.getLong
import com.company.core.util.getString
import com.company.core.util.substr
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.FreightInviteAdapter
import com.company.transport.entity.SourceInvite
import com.google.gson.JsonArray
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * 运力方接受或拒绝货源方的邀约
 */
class FreightInviteActivity: RefreshListActivity<FreightInviteAdapter, SourceInvite>(R.layout.activity_freight_invite) {

    @RefreshListViewModel
    lateinit var freightInviteViewModel: FreightInviteViewModel
    //运单编号
    lateinit var transportSerialNumber: String
    //合同编号
    var tid = 0L
    //列表数据
    var list: List<SourceInvite> = arrayListOf()

    override fun initViewModel() {
        super.initViewModel()
        // Assigned after super.initViewModel() has returned.
        freightInviteViewModel = ViewModelProvider(this).get(FreightInviteViewModel::class.java)
    }

    override fun initViews() {
        //禁用下拉刷新
        refreshLayout().setEnableRefresh(false)
        //禁用上拉加载
        refreshLayout().setEnableLoadMore(false)

        // Any item click clears the selected flag on every item in list and redraws the whole
        // list.
        adapter.onItemClick { t ->
            for (item in list) {
                item.selected = false
            }

            adapter.notifyDataSetChanged()
        }
    }

    //获取货源方的邀约
    @RefreshListMethod
    fun search() {
        // The serialNumber extra is required; if it is missing, this line throws.
        val serialNumber = intent.getStringExtra("serialNumber")!!
        // transportSerialNumber and tid set in this callback are what onRefuse and onSubmit send.
        // Refusing or accepting before the callback has run fails on the uninitialised lateinit
        // transportSerialNumber.
        freightInviteViewModel.getInvitation(serialNumber, page, pageSize) {
            //运力信息
            val transportVo = it.getAsJsonObject("transportVo")
            //运力id
            transportSerialNumber = getString(transportVo, "serialNumber")
            //运力合同编号
            tid = getLong(transportVo, "tid")
            //启发城市
            findViewById<TextView>(R.id.tx_loadFullAddress).text= formatToString(transportVo.getAsJsonArray("loadAddressName"), " ")
            //目的城市
            findViewById<TextView>(R.id.tx_unloadFullAddress).text = formatToString(transportVo.getAsJsonArray("unloadAddressName"), " ")
            //车次
            findViewById<TitleText>(R.id.item_trainNumber).setContent(getString(transportVo, "trainNumber") + "车")
            //交易周期
            findViewById<TitleText>(R.id.item_tradeTimes).setContent("${substr(transportVo, "transportStartTime", 0, 10)}~${substr(transportVo, "transportEndTime", 0, 10)}")
            //专车运费
            findViewById<TextView>(R.id.tx_linePrice).text = getString(transportVo, "yuanChe")
            //专单运费
            findViewById<TextView>(R.id.tx_yuanDun).text = "(${getString(transportVo, "yuanDun")}元/吨公里)"

            //获取运力的邀约信息
            val invitationVoList = it.getAsJsonArray("invitationVoList")
            // The parsed list is kept in list for the item click handler and is also handed to the
            // adapter.
            list = invitationVoList.formatTo(SourceInvite::class.java)
            setListData(list)
        }
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    //返回上个页面
    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    //拒绝被邀约的信息
    @OnClick(id = "bn_refuse")
    fun onRefuse() {
        val array = JsonArray()
        // Only the psn values of selected items are sent.
        for(item in adapter.data){
            if(item.selected){
                array.add(item.psn)
            }
        }
        //选中的数据才进行操作
        if(array.size() > 0){
            // The last argument 0 marks a refusal. With nothing selected, no request is sent and
            // no message is shown.
            freightInviteViewModel.accept(array, transportSerialNumber, tid, 0) {
                // Only a status of 200 counts as success and closes the page.
                if (it == 200) {
                    toast(this, "拒绝邀约成功", handler)
                    finish()
                } else toast(this, "拒绝邀约失败", handler)
            }
        }
    }
    //同意被邀约的信息
    @OnClick(id = "bn_submit")
    fun onSubmit() {
        val array = JsonArray()
        for(item in adapter.data){
            if(item.selected){
                array.add(item.psn)
            }
        }
        //选中的数据才进行操作
        if(array.size() > 0){
            // This is the same request as in onRefuse, but with 1 to accept. Here an empty
            // selection gets a prompt instead.
            freightInviteViewModel.accept(array, transportSerialNumber, tid, 1) {
                if (it == 200) {
                    toast(this, "接受邀约成功", handler)
                    //销毁当前页面
                    finish()
                } else toast(this, "接受邀约失败", handler)
            }
            //未选中任何数据时进行提醒
        }else toast(this, "请先选择被邀约信息", handler)
    }
}
