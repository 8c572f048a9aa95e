/*
 * Shows a paged list of pickup orders that can be filtered by order number. searchList always
 * reads the search box text when it runs, so that box is the filter shared by every load. Pressing
 * search on the keyboard or the search button goes through onSearch, which resets page to 1,
 * reloads and shows a removable result chip. Emptying the box, pressing search with an empty box,
 * or closing the chip leads back to page 1 with no filter. The view model is created in
 * initViewModel before the listeners that use it are attached.
 */
package com.company.transport.pickup

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.onTextChanged
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.adapter.PickupAdapter
import com.company.transport.component.SearchResult
import com.company.transport.entity.Pickup
import com.company.transport.entity.toJsonString
import kotlinx.android.synthetic.main.activity_carry_list.*

class PickupActivity : RefreshListActivity<PickupAdapter, Pickup>(R.layout.activity_carry_list) {

    @RefreshListViewModel
    lateinit var pickupViewModel: PickupViewModel

    override fun initViewModel() {
        super.initViewModel()
        pickupViewModel = ViewModelProvider(this)[PickupViewModel::class.java]
        // Only an emptied box triggers a reload here; typing text does nothing until a search is
        // started.
        et_search.onTextChanged { value ->
            if (value == "") {
                ly_result.removeAllViews()
                ly_result.visibility = View.GONE
                page = 1
                searchList()
            }
        }
        // Returning false leaves the editor action unconsumed, so the keyboard's default handling
        // still runs after onSearch.
        et_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearch()
            }
            false
        }
    }

    override fun initViews() {
        tx_title.text = "提货单管理"
        et_search.hint = "订单号搜索"

    }

    @RefreshListMethod
    fun searchList() {
        // page and pageSize come from the base list activity, so the caller must set page before
        // calling this.
        val str = et_search.text.toString()
        pickupViewModel.searchList(
            page,
            pageSize,
            str
        ) { response ->
            log(response.toJsonString())
            // Only code 200 fills the list; any other code leaves the current rows in place. data
            // is asserted non-null on a 200 reply.
            if (response.code == 200) {
                setListData(response.data!!.formatTo(Pickup::class.java))
            }
        }
    }

    override fun recyclerView() = rv_content
    override fun refreshLayout() = ly_refresh

    override fun blankView(): View {
        return ly_refresh.createBlankView(this, R.drawable.ic_none_order, 150f, 174f)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_search")
    fun onSearch() {
        // Old chips are removed first, so at most one chip is shown at a time.
        ly_result.removeAllViews()
        page = 1
        searchList()
        val str = et_search.text.toString()
        // The load above has already started with this same text. An empty box goes to
        // clearSearch, which starts a second page-1 load.
        if (str.isNotEmpty()) {
            val searchView = SearchResult(this, et_search.text.toString()) { clearSearch() }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER_VERTICAL
            ly_result.addView(searchView, lp)
            ly_result.visibility = View.VISIBLE
            // The box stays locked while the chip is shown, keeping the typed number that later pages
            // and reloads search; the chip's close callback unlocks it through clearSearch.
            et_search.isEnabled = false
        } else {
            clearSearch()
        }
    }

    // The box is emptied before searchList runs, so this reload has no filter and starts from page
    // 1.
    private fun clearSearch() {
        et_search.isEnabled = true
        ly_result.removeAllViews()
        et_search.setText("")
        ly_result.visibility = View.GONE
        page = 1
        searchList()
    }
}
