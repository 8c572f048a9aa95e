/*
 * Loads and shows a list of purchase items for one request type, which comes from the fragment
 * arguments under "requestParams". onCreate reads that type, builds the view model and the
 * adapter, starts the first load and observes the view model's success flag. onViewCreated then
 * attaches the adapter that onCreate already built to the list. onResume hooks pull-to-refresh up
 * to repeat the same load. Results come back only through the observer, which ends the refresh
 * animation and then either fills the adapter or shows the empty layout.
 */
package com.company.transport.packagecenter

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.transport.R
import com.company.transport.adapter.PackageCenterAdapter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader

class PackageCenterFragment : Fragment(R.layout.fragment_package_center) {

    lateinit var viewModel: PackageCenterViewModel
    lateinit var packageCenterAdapter: PackageCenterAdapter
    lateinit var type: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val packageGrid = view.findViewById<RecyclerView>(R.id.rv_tc)
        packageGrid.adapter = packageCenterAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "requestParams" argument must be present, because a missing argument makes this cast
        // throw.
        type = arguments?.get("requestParams") as String
        viewModel = ViewModelProvider(this).get(PackageCenterViewModel::class.java)
        packageCenterAdapter = PackageCenterAdapter(requireContext())
        //套餐列表
        viewModel.getPurchaseItems(type)
        viewModel.purchaseItemsSuccess.observe(this) { ok ->
            if (ok) {
                requireView().findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
                    .finishRefresh()
                // A null list or an empty one, for example zero items, shows the empty layout
                // instead of updating the adapter.
                if (viewModel.purchaseItemsList.value != null && viewModel.purchaseItemsList.value!!.size > 0) {
                    requireView().findViewById<FrameLayout>(R.id.layout_empty).visibility =
                        View.GONE
                    packageCenterAdapter.setList(viewModel.purchaseItemsList.value)
                } else {
                    requireView().findViewById<FrameLayout>(R.id.layout_empty).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
            .setRefreshHeader(ClassicsHeader(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)
            .setOnRefreshListener { refresh ->
                viewModel.getPurchaseItems(type)
            }

    }
}
