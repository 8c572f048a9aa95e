/*
 * Lets the user choose a loading place and an unloading place, then either returns the choices to
 * the caller or runs a search and lists the results. The "from" and "theme" extras, read in
 * initViewModel, steer the rest of the screen. In "manage" mode the result area is hidden, and
 * confirming returns the four address values through setResult. With "blue", places come from
 * DialogSearchWay and products are searched by name. With "orange", places come from CityActivity
 * and transports are searched by code. Results come back through the view model's observed lists
 * and fill the matching adapter page by page.
 */
package com.company.transport.product

import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.onClick
import com.company.core.util.createBlankView
import com.company.core.util.getString
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.adapter.ProductAdapter
import com.company.transport.adapter.TransportAdapter
import com.company.transport.city.CityActivity
import com.company.transport.city.CityViewModel
import com.company.transport.city.CodeConvert
import com.company.transport.city.PositionViewModel
import com.company.transport.component.DialogSearchWay
import com.company.transport.entity.Product
import com.company.transport.entity.Transport
import com.company.transport.entity.toJsonString
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import kotlinx.android.synthetic.main.activity_search_way.*

class SearchProductActivity : BaseActivity(R.layout.activity_search_way) {
    // Turns the province, city and area of a dialog choice into the code string stored in
    // loadAddress or unloadAddress. It is given cityViewModel in initViewModel before any choice
    // can be made.
    private val codeConvert = CodeConvert()
    private lateinit var dialogSearchWay: DialogSearchWay
    lateinit var positionViewModel: PositionViewModel
    lateinit var cityViewModel: CityViewModel
    lateinit var productViewModel: ProductViewModel
    lateinit var productAdapter: ProductAdapter
    lateinit var transportAdapter: TransportAdapter

    // All four address fields stay empty until a place is picked, so confirming early sends empty
    // strings to the search or back to the caller.
    var loadAddressName : String = ""
    var unloadAddressName : String = ""
    var loadAddress : String = ""
    var unloadAddress : String = ""
    var from : String = ""
    var theme : String = ""

    override fun initViewModel() {
        // Both extras are forced non-null, so opening this screen without "from" or "theme" throws
        // here. The view setup and the click handlers read both values.
        from = intent.getStringExtra("from")!!
        theme = intent.getStringExtra("theme")!!

        positionViewModel = ViewModelProvider(this).get(PositionViewModel::class.java)
        cityViewModel = ViewModelProvider(this).get(CityViewModel::class.java)
        codeConvert.initViewModel(cityViewModel)

        productViewModel = ViewModelProvider(this).get(ProductViewModel::class.java)

        // Each emitted list goes to the setter for its kind. onSearch requests only the list that
        // matches the theme.
        productViewModel.products.callback { products -> setProducts(products) }
        productViewModel.transports.callback { transports -> setTransports(transports) }
    }

    private fun blank() : View {
        // Builds the placeholder shown when the first page of results comes back empty.
        return ly_refresh.createBlankView(this, R.drawable.ic_none_order, 150F, 174F)
    }

    override fun initViews() {
        // INVISIBLE keeps the label's space until the first results arrive. In "manage" mode the
        // label is hidden completely, along with the refresh layout.
        tx_result.visibility = View.INVISIBLE

        ly_refresh.setRefreshHeader(ClassicsHeader(this))
        if (from == "manage"){
            tx_result.visibility = View.GONE
            ly_refresh.visibility = View.GONE
        }
        productAdapter = ProductAdapter(this)
        transportAdapter = TransportAdapter(this)
        if (theme == "blue"){
            rv_content.adapter = productAdapter
        }
        if (theme == "orange") {
            rv_content.adapter = transportAdapter

            im_z.setBackgroundResource(R.drawable.z_orange)
            bn_confirm.setBackgroundResource(R.drawable.bk_orange_corner4)
        }

        dialogSearchWay = DialogSearchWay(this)
        dialogSearchWay.initViewModel(positionViewModel, theme)
        // type says which side the choice is for: 0 fills the loading side and any other value
        // fills the unloading side, matching the argument passed to show. The name is stored as
        // given, while the code is built by codeConvert.
        dialogSearchWay.setCallback { choice, type: Int ->
            val address = choice.getString("name")
            val province = choice.getString("province")
            val city = choice.getString("city")
            val area = choice.getString("area")

            if (type == 0) {
                tx_from.text = address
                loadAddress = codeConvert.getCodes(province, city, area)
                loadAddressName = address
            } else {
                tx_to.text = address
                unloadAddress = codeConvert.getCodes(province, city, area)
                unloadAddressName = address
            }

            dialogSearchWay.close()
        }

        // The orange theme opens CityActivity with request code 0 for loading, and the handler
        // below uses 1 for unloading; onActivityResult answers both. Other themes open the dialog
        // with the same 0/1 meaning.
        tx_from.onClick {
            if (theme == "orange"){
                val intent = Intent(
                    this,
                    CityActivity::class.java
                )
                startActivityForResult(intent, 0)
            }else{
                dialogSearchWay.show(0)
            }
        }

        tx_to.onClick {
            if (theme == "orange"){
                val intent = Intent(
                    this,
                    CityActivity::class.java
                )
                startActivityForResult(intent, 1)
            }else{
                dialogSearchWay.show(1)
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1003 is handled, and any other result leaves the fields unchanged.
        // "names" and "codes" are forced non-null, so a 1003 result without them throws.
        if (resultCode == 1003) {
            val area = data?.getStringExtra("names")!!
            val code = data?.getStringExtra("codes")!!
            // Spaces become commas, so "A B C" is shown and stored as "A,B,C".
            val address = area.replace(" ", ",").replace(" ", ",")

            if (requestCode == 0){
                tx_from.text = address
                loadAddressName = address
                loadAddress = code
            }

            if (requestCode == 1){
                tx_to.text = address
                unloadAddressName = address
                unloadAddress = code
            }
        }
    }

    @OnClick(id = "bn_confirm")
    fun onSearch() {
        // In manage mode the four values go back to the caller with result code RESULT, and the
        // screen closes without searching. Otherwise blue searches by names and orange searches by
        // codes.
        if (from == "manage"){
            val intent = Intent().apply {
                putExtra("loadAddressName", loadAddressName)
                putExtra("unloadAddressName", unloadAddressName)
                putExtra("loadAddress", loadAddress)
                putExtra("unloadAddress", unloadAddress)
            }
            log(loadAddressName, unloadAddressName, loadAddress, unloadAddress)
            setResult(RESULT, intent)
            finish()
        }else{
            if (theme == "blue") {
                productViewModel.searchProduct(loadAddressName, unloadAddressName)
            }
            if (theme == "orange") {
                productViewModel.searchTransport(loadAddress, unloadAddress)
            }
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    // Page 1 replaces the list, or clears it and shows the blank placeholder when it is empty.
    // Later pages remove the empty view and append any non-empty results. Both the refresh and
    // load-more indicators are stopped, so whichever one was running ends.
    private fun setProducts(products: List<Product>) {
        log(products.toJsonString())

        tx_result.visibility = View.VISIBLE
        if (productViewModel.page == 1) {
            if (products.isNotEmpty()) {
                productAdapter.setList(products)
            } else {
                productAdapter.setNewInstance(null)
                productAdapter.setEmptyView(blank())
            }
        } else {
            productAdapter.removeEmptyView()
            if (products.isNotEmpty()) {
                productAdapter.addData(products)
            }
        }

        ly_refresh.finishRefresh()
        ly_refresh.finishLoadMore()
    }

    // Handles transport results in transportAdapter with the same page rules as setProducts.
    private fun setTransports(products: List<Transport>) {
        log(products.toJsonString())

        tx_result.visibility = View.VISIBLE
        if (productViewModel.page == 1) {
            if (products.isNotEmpty()) {
                transportAdapter.setList(products)
            } else {
                transportAdapter.setNewInstance(null)
                transportAdapter.setEmptyView(blank())
            }
        } else {
            transportAdapter.removeEmptyView()
            if (products.isNotEmpty()) {
                transportAdapter.addData(products)
            }
        }

        ly_refresh.finishRefresh()
        ly_refresh.finishLoadMore()
    }

    companion object {
        /**
         * Result code the caller receives when this screen is used in manage mode.
         */
        const val RESULT = 204
    }
}
