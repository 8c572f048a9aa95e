/*
 * Collects a fleet name and type and sends them to FleetViewModel.addTeam, closing the screen on
 * code 200 and otherwise showing the returned message.
 */
package com.company.transport.fleet

import androidx.lifecycle.ViewModelProvider
import com.company.common.ext.hideSoftInput
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.FormItem
import com.company.core.component.FormSelect
import com.company.core.util.toast
import com.company.transport.R

class FleetCreateActivity :
    BaseActivity(R.layout.activity_fleet_create) {
    lateinit var fleetViewModel: FleetViewModel
    /**
     * Set from the type selector's value converted to an integer; -1 is treated as no type chosen,
     * while the initial 0 passes that check.
     */
    var isVirtual: Int = 0
    override fun initViewModel() {
        fleetViewModel = ViewModelProvider(this).get(FleetViewModel::class.java)
    }

    override fun initViews() {
        findViewById<FormSelect>(R.id.item_issueWay).setCallback { value, _, _ ->
            isVirtual = value.toString().toInt()
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_create")
    fun onCreateTeam() {
        if (isVirtual == -1) {
            toast(this, "请选择车队类型")
            return
        }
        findViewById<FormItem>(R.id.item_teamName).hideSoftInput()
        val teamName: String? = findViewById<FormItem>(R.id.item_teamName).getValue()
        if (teamName.isNullOrEmpty()) {
            toast(this, "请输入车队名称")
            return
        }
        // A name over 20 characters shows an inline error on the field rather than a toast, and a
        // name that passes clears any earlier error.
        if (teamName.length > 20) {
            findViewById<FormItem>(R.id.item_teamName).showError("车队名称不能超过20个字")
            return
        }
        findViewById<FormItem>(R.id.item_teamName).hideError()
        fleetViewModel.addTeam(teamName, isVirtual) { code, msg ->
            if (code == 200) {
                toast(this, "创建车队成功")
                finish()
            } else {
                toast(this, msg)
            }
        }
    }


}
