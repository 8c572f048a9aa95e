/*
 * Shows a paged, refreshable list of carry orders filtered by the search field's text, and lets
 * the user rate a row's driver through a star dialog. The base refresh-list activity works with
 * the annotated view model and list method; searchList sends the current page and the field text
 * and passes the parsed rows to setListData. A confirmed search locks the field and shows the
 * query as a removable view in ly_result. Removing that view, or emptying the field, goes back to
 * page 1 and reloads the list.
 */
package com.company.transport.carry

import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.base.callback
import com.company.core.component.onTextChanged
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.CarryAdapter
import com.company.transport.component.DialogStar
import com.company.transport.component.SearchResult
import com.company.transport.entity.Carry
import com.company.transport.entity.toJsonString
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_carry_list.*

import android.view.View

class CarryActivity : RefreshListActivity<CarryAdapter, Carry>(R.layout.activity_carry_list) {

    @RefreshListViewModel
    lateinit var carryViewModel: CarryViewModel

    lateinit var starDialog: DialogStar
    var carry: Carry? = null

    override fun initViewModel() {
        super.initViewModel()
        // Both initViews and searchList read carryViewModel, so it is set before the listeners
        // below can start a search.
        carryViewModel = ViewModelProvider(this).get(CarryViewModel::class.java)

        findViewById<EditText>(R.id.et_search).onTextChanged {
            // Erasing the text by hand hides the query view and reloads from page 1 with an empty
            // key.
            if (it == "") {
                ly_result.removeAllViews()
                ly_result.visibility = View.GONE
                page = 1
                searchList()
            }
        }
        et_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearch()
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
    }

    override fun initViews() {
        tx_title.text = "承运单管理"
        // The first callback sends the chosen score and reason, but only when the score is above
        // zero. The second sends a fixed score of 5 with an empty reason and ignores failures.
        starDialog = DialogStar(this, carryViewModel, { score: Int, reason: String ->
            if (score > 0) {
                carryViewModel.setAppraise(carry!!.executeDriverSn, score, reason) { code, msg ->
                    if (code == 200) {
                        toast("评价成功", handler)
                        // Marking the row and redrawing updates its shown state without reloading
                        // the page from the server.
                        carry!!.isComment = true
                        adapter.notifyDataSetChanged()
                    } else {
                        toast(msg, handler)
                    }
                }
            }
        }, {
            carryViewModel.setAppraise(carry!!.executeDriverSn, 5, "") { code, _ ->
                if (code == 200) {
                    carry!!.isComment = true
                    adapter.notifyDataSetChanged()
                }
            }
        })
        starDialog.init()
        // A row tap stores the row before the dialog opens; both dialog callbacks dereference
        // carry with !!, so they depend on this order.
        adapter.callback = {
            carry = it
            starDialog.showDialog()
        }
    }

    @RefreshListMethod
    fun searchList() {
        val key = et_search.text.toString()
        // The callback is registered before the request is made, and each response is converted
        // into Carry rows for the current page.
        carryViewModel.list.callback {
            log(toJsonString(it))
            val list = it.formatTo(Carry::class.java)
            setListData(list)
        }.searchList(page, pageSize, key)
    }

    override fun recyclerView(): RecyclerView = rv_content

    override fun refreshLayout(): SmartRefreshLayout = ly_refresh

    override fun blankView(): View = ly_refresh.createBlankView(this, R.drawable.ic_none_order, 150f, 174f)

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_search")
    fun onSearch() {
        ly_result.removeAllViews()
        // The page is reset first, so the new query starts from its first page.
        page = 1
        searchList()
        val search = et_search.text.toString()
        if (search.isNotEmpty()) {
            val result = SearchResult(this, search) {
                clearSearch()
            }
            val rp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            rp.gravity = Gravity.CENTER_VERTICAL
            ly_result.addView(result, rp)
            ly_result.visibility = View.VISIBLE
            et_search.isEnabled = false
            // The query is also shown in the SearchResult view. The field keeps it, so later pages and
            // reloads search it again and onTextChanged does not reset the list; the field stays
            // disabled until clearSearch.
        } else {
            // An empty query removes any query view and restores the unfiltered list.
            clearSearch()
        }
    }

    private fun clearSearch() {
        // This undoes the lock from onSearch, then clears the text and reloads page 1 without a
        // key.
        et_search.isEnabled = true
        ly_result.removeAllViews()
        et_search.setText("")
        ly_result.visibility = View.GONE
        page = 1
        searchList()
    }

}
