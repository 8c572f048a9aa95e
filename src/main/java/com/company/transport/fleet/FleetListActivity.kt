/*
 * Shows a paged, searchable list of fleets and a link to fleet creation. searchList reads the
 * search box on each call and sends the text with the current page and pageSize to FleetViewModel,
 * loading the records only when the reply code is 200. onSearch resets to page 1, reloads, and for
 * non-empty text shows a SearchResult chip whose callback clears the search. clearSearch empties
 * the box, hides the chip row and reloads from page 1.
 */
package com.company.transport.fleet

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.transport.R
import com.company.transport.adapter.FleetListAdapter
import com.company.transport.component.SearchResult
import com.company.transport.entity.Fleet
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class FleetListActivity :
    RefreshListActivity<FleetListAdapter, Fleet>(R.layout.activity_fleet_list) {
    @RefreshListViewModel
    lateinit var fleetViewModel: FleetViewModel
    override fun initViewModel() {
        super.initViewModel()
        fleetViewModel = ViewModelProvider(this).get(FleetViewModel::class.java)
    }

    override fun initViews() {

    }

    @RefreshListMethod
    fun searchList() {
        val search = findViewById<EditText>(R.id.et_search).text.toString()
        // Because the text is read here, every reload, including page changes, uses whatever is in
        // the box at that moment, whether or not search was pressed.
        fleetViewModel.searchList(page, pageSize, search) {
            if (it.code == 200) {
                // A 200 reply must carry data with a "records" array; other codes leave the list
                // unchanged.
                val records = it.data!!.getAsJsonArray("records")
                val list = records.formatTo(Fleet::class.java)
                setListData(list)
            }
        }
    }

    override fun recyclerView(): RecyclerView = findViewById(R.id.rv_content)

    override fun refreshLayout(): SmartRefreshLayout = findViewById(R.id.ly_refresh)

    override fun blankView(): View =
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).createBlankView(
            this,
            res = R.drawable.ic_none_fleet,
            width = 150f,
            height = 174f
        )

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_create")
    fun onCreateFleet() {
        startActivity(Intent(this, FleetCreateActivity::class.java))
    }

    @OnClick(id = "bn_search")
    fun onSearch() {
        // Old chips are removed first, so at most one SearchResult shows.
        findViewById<LinearLayout>(R.id.ly_result).removeAllViews()
        page = 1
        searchList()
        val search = findViewById<EditText>(R.id.et_search).text.toString()
        if (search.isNotEmpty()) {
            val result = SearchResult(this, search) {
                clearSearch()
            }
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            findViewById<LinearLayout>(R.id.ly_result).addView(result, layoutParams)
            findViewById<LinearLayout>(R.id.ly_result).visibility = View.VISIBLE
        } else {
            // Empty text runs clearSearch, which resets the page and fetches again after the fetch
            // above.
            clearSearch()
        }
    }

    private fun clearSearch() {
        findViewById<LinearLayout>(R.id.ly_result).removeAllViews()
        findViewById<EditText>(R.id.et_search).setText("")
        findViewById<LinearLayout>(R.id.ly_result).visibility = View.GONE
        // Resetting to page 1 makes the reload start the unfiltered list from the top.
        page = 1
        searchList()
    }


}
