/*
 * Lets the user choose either fleets or individual drivers for a transport, and returns the choice
 * as JSON to the calling screen. It loads paged lists through AssignViewModel. Entries listed in
 * the "data" extra are marked as already selected. The "transports" extra supplies the vehicle and
 * train-count fields shown by both adapters. `type` picks which adapter is on screen and which
 * loader `searchList` calls, and the two tab handlers switch it. `onSubmit` reads
 * `jsonTransports`, so `searchList` must have run at least once before a submit.
 */
package com.company.transport.dismantle

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.util.formatTo
import com.company.core.util.getInt
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.AssignDriverAdapter
import com.company.transport.adapter.FleetAdapter
import com.company.transport.component.DialogFleetDriver
import com.company.transport.entity.AssignDriver
import com.company.transport.entity.Fleet
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class AssignActivity : RefreshListActivity<FleetAdapter, Fleet>(R.layout.activity_assign) {

    var type = 0 //0车队，1个人
    @RefreshListViewModel
    lateinit var assignViewModel: AssignViewModel

    lateinit var jsonTransports: JsonObject
    lateinit var driverList: List<AssignDriver>
    lateinit var dialog: DialogFleetDriver
    lateinit var assignDriverAdapter: AssignDriverAdapter

    /**
     * Builds the view model and the driver adapter here, so both exist before `initViews` hands
     * the view model to the dialog and before `onPerson` swaps in the driver adapter.
     */
    override fun initViewModel() {
        super.initViewModel()
        assignViewModel = ViewModelProvider(this).get(AssignViewModel::class.java)
        assignDriverAdapter = AssignDriverAdapter(this)
    }

    override fun initViews() {
        dialog = DialogFleetDriver(this)
        dialog.initViewModel(assignViewModel)
        // Tapping "more" on a fleet row opens the fleet/driver dialog for that row's item.
        adapter.onMoreClick {
            dialog.show(it)
        }
    }

    @RefreshListMethod
    fun searchList() {
        // Parses the transports extra again on every load; this is the only place `jsonTransports`
        // is assigned.
        jsonTransports = JsonParser.parseString(intent.getStringExtra("transports")).asJsonObject
        val remainTrainNum = intent.getIntExtra("remainTrainNum", 0)
        val isDismantle = intent.getBooleanExtra("isDismantle", false)
        if (type == 0) {
            assignViewModel.initFleets(page, pageSize, 1) {
                val list = this.getAsJsonArray("records").formatTo(Fleet::class.java)
                // Marks a fleet as selected only when the previous selection was of agent type 2.
                // Each fleet id is compared as a string with every element of agentIds.
                intent.getStringExtra("data")?.let { str ->
                    JsonParser.parseString(str).asJsonObject.let { it ->
                        if (it.get("agentIds") != null && !it.get("agentIds").isJsonNull) {
                            if (it.getInt("agentType") == 2) {
                                list.forEach { f ->
                                    it.getAsJsonArray("agentIds").forEach { id ->
                                        if (f.id.toString() == id.toString()) {
                                            f.selected = true
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                adapter.vehicleTypeName = jsonTransports.get("vehicleTypeName").toString()
                adapter.vehicleVarietyName = jsonTransports.get("vehicleVarietyName").toString()
                // Uses the remaining count when dismantling and the full trainNumber otherwise;
                // for example, trainNumber 5 and remainTrainNum 2 with isDismantle true give 2.
                adapter.trainNum = if (isDismantle) {
                    remainTrainNum
                } else {
                    jsonTransports.getInt("trainNumber")
                }
                // Sends "1" to the adapter when trainNumber is non-zero and "2" when it is zero.
                adapter.checkType = if (jsonTransports.getInt("trainNumber") != 0) "1" else "2"
                adapter.isDismantle = isDismantle
                setListData(list)
            }
        } else {
            assignViewModel.initDriver(page, pageSize) {
                driverList = this.getAsJsonArray("records").formatTo(AssignDriver::class.java)
                // Counts the preselected drivers. A driver whose userId appears twice in agentIds
                // is counted twice.
                var count = 0
                intent.getStringExtra("data")?.let { str ->
                    JsonParser.parseString(str).asJsonObject.let { it ->
                        if (it.get("agentIds") != null && !it.get("agentIds").isJsonNull) {
                            // Drivers are preselected only when the previous selection was of
                            // agent type 1.
                            if (it.getInt("agentType") == 1) {
                                driverList.forEach { d ->
                                    it.getAsJsonArray("agentIds").forEach { id ->
                                        if (d.userId.toString() == id.toString()) {
                                            d.selected = true
                                            count++
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                assignDriverAdapter.vehicleTypeName = jsonTransports.get("vehicleTypeName").toString()
                assignDriverAdapter.vehicleVarietyName = jsonTransports.get("vehicleVarietyName").toString()
                assignDriverAdapter.trainNum = if (isDismantle) {
                    remainTrainNum
                } else {
                    jsonTransports.getInt("trainNumber")
                }
                // Seeds the adapter's selection count with the preselected drivers, so the count
                // check in `onSubmit` starts from them.
                assignDriverAdapter.selectNum = count
                assignDriverAdapter.checkType = if (jsonTransports.getInt("trainNumber") != 0) "1" else "2"
                assignDriverAdapter.isDismantle = isDismantle
                // Passes the driver adapter explicitly, because the list's default adapter is the
                // fleet one.
                setListData(driverList, assignDriverAdapter)
            }
        }
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        var entity = JsonObject()
        if (type == 0) {
            entity = assignViewModel.createFleetEntity(adapter.data)
            // Agent types 2 (fleet) and 1 (driver) are the same codes `searchList` checks when
            // reading agentIds back.
            entity.addProperty("agentType", 2)
        }
        if (type == 1) {
            entity = assignViewModel.createDriverEntity(assignDriverAdapter.data)
            entity.addProperty("agentType", 1)
        }
        // The count check is skipped when dismantling. It applies only in driver mode with a
        // non-zero trainNumber; for example, trainNumber 3 with 2 drivers selected shows the toast
        // and keeps the screen open.
        if (!intent.getBooleanExtra("isDismantle", false)) {
            // Read from the driver adapter in both modes, but only used when type is 1.
            val selectNum = assignDriverAdapter.selectNum
            if (type == 1 && jsonTransports.getInt("trainNumber") != 0 && selectNum != jsonTransports.getInt("trainNumber")) {
                toast("邀约车次与人数不匹配")
                return
            }
        }
        // This local intent shadows the activity's incoming intent and carries only the result.
        val intent = Intent()
        intent.putExtra("entity", entity.toString())
        setResult(RESULT, intent)
        finish()
    }

    @OnClick(id = "tx_fleet")
    fun onFleet() {
        findViewById<TextView>(R.id.tx_fleet).setTextColor(getColor(R.color.blue))
        findViewById<TextView>(R.id.tx_person).setTextColor(getColor(R.color.black))
        // Resets paging so the switched list loads from its first page instead of continuing the
        // other tab's page number.
        page = 1
        type = 0
        recyclerView.adapter = adapter
        searchList()
    }

    @OnClick(id = "tx_person")
    fun onPerson() {
        findViewById<TextView>(R.id.tx_fleet).setTextColor(getColor(R.color.black))
        findViewById<TextView>(R.id.tx_person).setTextColor(getColor(R.color.blue))
        page = 1
        type = 1
        recyclerView.adapter = assignDriverAdapter
        searchList()
    }

    companion object {
        /**
         * Result code passed to setResult with the "entity" extra.
         */
        const val RESULT = 206
    }

}
