/*
 * Shows one fleet's details and drivers, keyed by the Long "id" extra from the launching intent,
 * and lets the user rename the fleet, dissolve it, add drivers or remove drivers. search is the
 * list method: it fetches the team info through FleetViewModel, then fills the header views and
 * the adapter. Every action toasts the returned message unless the code is 200. The dialogs are
 * lateinit and created in initViews, so the click handlers that show them rely on it having run.
 */
package com.company.transport.fleet

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.onClick
import com.company.core.util.createBlankView
import com.company.core.util.format2
import com.company.core.util.formatTo
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.FleetUserAdapter
import com.company.transport.entity.Driver
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_fleet_more.*

class FleetMoreActivity : RefreshListActivity<FleetUserAdapter, Driver>(R.layout.activity_fleet_more) {

    @RefreshListViewModel
    lateinit var fleetViewModel: FleetViewModel
    // Shared by the driver-removal prompt and the dissolve prompt; each use re-runs init with its
    // own text and callback before show.
    lateinit var confirmDialog: ConfirmDialog
    lateinit var editDialog: ConfirmDialog                                                   // 修改车队名称

    override fun initViewModel() {
        super.initViewModel()
        fleetViewModel = ViewModelProvider(this).get(FleetViewModel::class.java)
    }

    override fun initViews() {
        changeStatusBarTextImgColor(false)
        // With pull-to-refresh and load-more both off, the list only reloads when search is called
        // directly, as removeUser does.
        ly_refresh.setEnableRefresh(false)                                                      // 下拉刷新
        ly_refresh.setEnableLoadMore(false)                                                     // 上拉加载
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        adapter.itemRemoveClick = { driver ->
            confirmDialog.init {
                confirmDialog.initText(it, "是否移除", "确认是否移除该司机?", "取消", "确认删除", {
                    removeUser(driver)
                })
            }
            confirmDialog.show()
        }
        // 修改车队名称
        editDialog = ConfirmDialog(this, R.layout.dialog_input_contact)
        editDialog.init {
            it.findViewById<TextView>(R.id.title).text = "修改车队名"
            val editText = it.findViewById<TextView>(R.id.responsible)
            editText.hint = "请输入车队名"
            it.findViewById<View>(R.id.cancel_button).onClick {
                editDialog.close()
            }
            // The dialog closes right after editName starts, without waiting for the result; an
            // empty name is sent as is.
            it.findViewById<View>(R.id.confirm_button).onClick {
                val name = editText.text.toString()
                editName(name)
                editDialog.close()
            }
            it.findViewById<EditText>(R.id.responsible).inputType = InputType.TYPE_CLASS_TEXT
        }

    }

    // 移除成员
    private fun removeUser(driver: Driver) {
        // A missing extra gives fleetId 0, which is passed to the view model unchanged.
        val fleetId = intent.getLongExtra("id", 0)
        fleetViewModel.removeUser(fleetId, driver.id) { code, msg ->
            if (code == 200) {
                toast("移除成功")
                // Resets to the first page before reloading so the list reflects the removal.
                page = 1
                search()
            } else {
                toast(msg)
            }
        }
    }


    // 修改车队名称
    private fun editName(name: String) {
        val fleetId = intent.getLongExtra("id", 0)
        fleetViewModel.editName(fleetId, name) { code, msg ->
            if (code == 200) {
                // On success the header is updated locally rather than re-fetched.
                tx_name.text = name
                toast("修改车队名称成功")
            } else {
                toast(msg)
            }
        }
    }

    // 解散车队
    private fun dissolution() {
        val fleetId = intent.getLongExtra("id", 0)
        fleetViewModel.dissolution(fleetId) { code, msg ->
            if (code == 200) {
                toast("解散车队成功")
                // The fleet no longer exists, so the screen closes.
                finish()
            } else {
                toast(msg)
            }
        }
    }

    @RefreshListMethod
    fun search() {
        val id = intent.getLongExtra("id", 0)
        // The adapter gets the team id before the data arrives.
        adapter.teamId = id
        fleetViewModel.getTeamInfo(page, pageSize, id) {
            tx_name.text = it.getString("name")
            tx_serialNumber.text = it.getString("serialNumber")
            // An isVirtual of 1 shows the outsourced label with a yellow badge; any other value
            // shows the own-fleet label in green.
            if (it.getInt("isVirtual") == 1) {
                tx_isVirtual.text = "外协车队"
                //外协车队要修改UI
                tx_isVirtual.setTextColor(getColor(R.color.yellow))
                tx_isVirtual.setBackgroundResource(R.drawable.bk_yellow_corner4)
            } else {
                tx_isVirtual.text = "自有车队"
                //自有车队要修改UI
                tx_isVirtual.setTextColor(getColor(R.color.green))
                tx_isVirtual.setBackgroundResource(R.drawable.bk_green_corner4)
            }
            item_overallLoad.setContent(it.getString("overallLoad").format2())
            val number = it.getInt("number")
            // For example, number 5 gives "车队司机(5人)"; zero or less shows the label without a
            // count.
            if (number > 0) {
                tx_userNumber.text = "车队司机($number" + "人)"
            } else {
                tx_userNumber.text = "车队司机"
            }
            // 车队司机列表
            val infoTrams = it.getAsJsonObject("tramUsers").getAsJsonArray("records")
            val infoRecords = infoTrams.formatTo(Driver::class.java)
            setListData(infoRecords)
        }
    }

    override fun recyclerView(): RecyclerView {
        return rv_content
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return ly_refresh
    }

    override fun blankView(): View {
        // Shown in place of the list when it has no drivers.
        return ly_refresh.createBlankView(this, R.drawable.ic_none_user, 150f, 174f)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_edit")
    fun onEdit() {
        editDialog.show()
    }

    // 添加车队司机
    @OnClick(id = "bn_add")
    fun onAdd() {
        val id = intent.getLongExtra("id", 0)
        // Forwards the same fleet id to the add-driver screen.
        val addIntent = Intent(this, FleetAddUserActivity::class.java)
        addIntent.putExtra("id", id)
        startActivity(addIntent)
    }

    @OnClick(id = "bn_dissolution")
    fun onDissolution() {
        // Reconfigures the shared dialog for dissolving, replacing any removal text and callback
        // set earlier.
        confirmDialog.init {
            confirmDialog.initText(it, "解散车队", "请确认是否解散车队?", "取消", "确认解散", {
                dissolution()
            })
        }
        confirmDialog.show()
    }
}
