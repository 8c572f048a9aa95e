/*
 * Lists cars for the user whose id comes in the userId intent extra, and binds one selected car to
 * that user. searchList, marked @RefreshListMethod, fetches a page using the inherited page and
 * pageSize and hands the parsed BindCar list to setListData. Pull-to-refresh is turned off in
 * initViews, and the add button sends the chosen car to bindCar, closing the screen when that
 * reports true.
 */
package com.company.transport.user

import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.formatTo
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.adapter.FleetBindCarAdapter
import com.company.transport.entity.BindCar
import com.company.transport.entity.toJsonString
import com.google.gson.JsonArray
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * 用户详情-绑定车辆
 */
class EditUserAddCarActivity :
    RefreshListActivity<FleetBindCarAdapter, BindCar>(R.layout.activity_user_add_car) {

    @RefreshListViewModel
    lateinit var editUserModel: EditUserModel

    override fun initViewModel() {
        super.initViewModel()
        // The lateinit field must be set here before searchList or the add button read it, or
        // access throws UninitializedPropertyAccessException.
        editUserModel = ViewModelProvider(this).get(EditUserModel::class.java)
    }

    override fun initViews() {
        findViewById<Touchable>(R.id.bn_back).onClick { finish() }

        findViewById<Button>(R.id.bn_add).onClick {
            val list = adapter.data
            // Only the first selected item counts; with none selected bid stays 0 and the tap does
            // nothing.
            val bid = list.firstOrNull { it.selected }?.id ?: 0L
            // A missing extra yields 0, which is still sent as the user id.
            val userId = intent.getLongExtra("userId", 0L)
            if (bid > 0) {
                editUserModel.bindCar(userId, bid, this) {
                    if (it) {
                        finish()
                    }
                }
            }
        }
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableRefresh(false)
    }

    @RefreshListMethod
    fun searchList() {
        val id = intent.getLongExtra("userId", 0L)
        editUserModel.getCarList(id, page, pageSize, this) { it: JsonArray ->
            log("it====${it.toJsonString()}")
            setListData(it.formatTo(BindCar::class.java))
        }
    }

    override fun recyclerView(): RecyclerView = findViewById(R.id.rv_content)
    override fun refreshLayout(): SmartRefreshLayout = findViewById(R.id.ly_refresh)

}
