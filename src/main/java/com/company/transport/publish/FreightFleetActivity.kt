/*
 * Shows a paged, pull-to-refresh list of fleets and lets the user pick one to return to the
 * caller. The base list class drives paging: searchList requests the current page through the view
 * model, reads the "records" array as Fleet objects and passes them to setListData. Tapping an
 * item sends that fleet back as JSON and closes the screen. The "more" button opens a driver
 * dialog that shares this screen's view model.
 */
package com.company.transport.publish

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.util.formatTo
import com.company.transport.R
import com.company.transport.adapter.FleetAdapter
import com.company.transport.component.DialogFleetDriver
import com.company.transport.entity.Fleet
import com.company.transport.entity.toJsonString
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_freight_fleet.*

class FreightFleetActivity : RefreshListActivity<FleetAdapter, Fleet>(R.layout.activity_freight_fleet) {

    companion object {
        /**
         * Result code passed to setResult when a fleet is picked, so the caller can tell this
         * result apart and read the "data" extra.
         */
        const val RESULT = 206
    }

    @RefreshListViewModel
    lateinit var viewModel: FreightFleetViewModel

    override fun refreshLayout(): SmartRefreshLayout = ly_refresh

    override fun recyclerView(): RecyclerView = rv_content

    override fun initViewModel() {
        super.initViewModel()
        viewModel = ViewModelProvider(this).get(FreightFleetViewModel::class.java)
    }

    lateinit var dialog: DialogFleetDriver

    override fun initViews() {
        dialog = DialogFleetDriver(this)
        // viewModel is lateinit, so initViewModel must have assigned it before this line runs, or
        // the access throws.
        dialog.initViewModel(viewModel)
        adapter.apply {
            setTheme("orange")
            setPublishType("freight")
            onMoreClick { dialog.show(it) }
            onItemClick {
                val intent = Intent()
                // The chosen fleet travels as a JSON string under the "data" key, paired with the
                // RESULT code.
                intent.putExtra("data", it.toJsonString())
                setResult(RESULT, intent)
                finish()
            }
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() = finish()

    @RefreshListMethod
    fun searchList() {
        // page and pageSize come from the base list class; the response is expected to hold its
        // items in a "records" array.
        viewModel.initFleets(page, pageSize) {
            val array = it.getAsJsonArray("records")
            val list = array.formatTo(Fleet::class.java)
            setListData(list)
        }
    }

}
