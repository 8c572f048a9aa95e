/*
 * Lets the user either add a driver with a car to a fleet or switch the car of a driver already in
 * it. Which mode applies depends on whether a positive "userId" extra arrives in the intent. In
 * add mode the driver is picked through DialogUser, whose callback stores the id and loads the
 * cars. In switch mode the driver's details come from the intent and the cars load through
 * searchList, which merges the bound and other cars and preselects the row whose mark equals the
 * "mark" extra. onCreateFleet reads the selected row and calls addUser or updateCar, closing the
 * screen on code 200.
 */
package com.company.transport.fleet

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.FormItem
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.FleetBindCarAdapter
import com.company.transport.component.DialogUser
import com.company.transport.entity.BindCar
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class FleetAddUserActivity :
    RefreshListActivity<FleetBindCarAdapter, BindCar>(R.layout.activity_fleet_adduser) {
    @RefreshListViewModel
    lateinit var fleetViewModel: FleetViewModel
    // 0: add a user to the fleet, 1: switch the car of an existing user
    var type: Int = 0
    lateinit var userDialog: DialogUser
    /**
     * Zero means no driver yet, and searchList does nothing until it turns positive.
     */
    var userId: Long = 0
    override fun initViewModel() {
        super.initViewModel()
        fleetViewModel = ViewModelProvider(this).get(FleetViewModel::class.java)
    }

    override fun initViews() {
        val fleetId = intent.getLongExtra("id", 0)
        // Picking a driver shows the name, stores the id and reloads the cars, so the list belongs
        // to the last driver picked.
        userDialog = DialogUser(this, fleetId, fleetViewModel) { id, name ->
            findViewById<FormItem>(R.id.item_userName).setContent(name)
            userId = id
            searchList()
        }
        userDialog.init()
        // The whole car list arrives in one call with no page argument, so loading more is turned
        // off.
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableLoadMore(false)
        userId = intent.getLongExtra("userId", 0)
        // A positive userId extra means the driver already exists, so the screen switches to
        // car-switching mode and shows that driver's details in place of the picker.
        if (userId > 0) {
            type = 1
            findViewById<LinearLayout>(R.id.ly_user).visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the picker's space in the layout.
            findViewById<FormItem>(R.id.item_userName).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tx_name).text = intent.getStringExtra("name")
            findViewById<TextView>(R.id.tx_phone).text = intent.getStringExtra("phone")
            val head: ImageView = findViewById(R.id.im_head)
            head.setIcon(intent.getStringExtra("head"))
            findViewById<Button>(R.id.bn_add).text = "确定"
            findViewById<TextView>(R.id.tx_title).text = "切换车辆"
        }
    }

    @RefreshListMethod
    fun searchList() {
        if (userId > 0) {
            val fleetId = intent.getLongExtra("id", 0)
            fleetViewModel.searchTeamCarList(userId, fleetId) {
                // The first entry of each non-empty group gets a "text" property before
                // conversion, and the size checks keep index 0 from being read on an empty array.
                val binding = it.getAsJsonArray("binding")
                if (binding.size() > 0) {
                    binding[0].asJsonObject.addProperty("text", "司机绑定车辆")
                }
                val other = it.getAsJsonArray("other")
                if (other.size() > 0) {
                    other[0].asJsonObject.addProperty("text", "其他车辆")
                }
                val list = binding.formatTo(BindCar::class.java)
                // Bound cars come first, then the other cars.
                list.addAll(other.formatTo(BindCar::class.java))
                val mark = intent.getStringExtra("mark")
                if (mark != null) {
                    // return@breaking leaves the whole forEach, so only the first car with a
                    // matching mark is selected; with no "mark" extra nothing is preselected.
                    run breaking@{
                        list.forEach { car ->
                            if (car.mark == mark) {
                                car.selected = true
                                return@breaking
                            }
                        }
                    }
                }
                setListData(list)
            }
        }
    }

    override fun recyclerView(): RecyclerView = findViewById(R.id.rv_content)

    override fun refreshLayout(): SmartRefreshLayout = findViewById(R.id.ly_refresh)

    override fun blankView(): View =
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).createBlankView(
            this,
            res = R.drawable.ic_none_car,
            width = 150f,
            height = 174f
        )

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_add")
    fun onCreateFleet() {
        // Stays 0 when no row is selected; if several rows are selected, find takes the first.
        var carId: Long = 0
        val bindCarAdapter = adapter
        val select = bindCarAdapter.data.find { it.selected }
        if (select != null) {
            carId = select.id
        }
        val fleetId = intent.getLongExtra("id", 0)
        // Add mode needs both a picked driver and a selected car before it calls addUser.
        if (type == 0) {
            if (userId == 0L) {
                toast(this, "请选择用户")
                return
            }
            if (carId == 0L) {
                toast(this, "请选择车辆")
                return
            }
            fleetViewModel.addUser(fleetId, userId, carId) { code, msg ->
                if (code == 200) {
                    toast(this, "添加人员成功")
                    finish()
                } else {
                    toast(this, msg)
                }
            }
        } else {
            fleetViewModel.updateCar(fleetId,userId, carId) { code, msg ->
                if (code == 200) {
                    toast(this, "切换车辆成功")
                    finish()
                } else {
                    toast(this, msg)
                }
            }
        }

    }

    @OnClick(id = "item_userName")
    fun onUser() {
        userDialog.showDialog()
    }
}
