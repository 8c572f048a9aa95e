/*
 * Shows one paged list that switches between products (type 0, blue theme) and transports (type 1,
 * orange theme), inside a pull-to-refresh layout. onCreate gets both view models, attaches
 * observers for products, transports, notifications and user data, then asks for notifications,
 * user info and the first product page. onViewCreated wires the refresh layout and the mode,
 * search and follow buttons. The buttons and the refresh callbacks write type and viewModel.page
 * before each search. setProducts and setTransport read page to choose between replacing and
 * appending, and both end the refresh and load-more animations.
 */
package com.company.transport.home

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.company.core.base.callback
import com.company.core.component.RefreshLayout
import com.company.core.component.onClick
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.core.util.setBackgroundColor
import com.company.core.util.toast
import com.company.transport.MainActivity
import com.company.transport.R
import com.company.transport.adapter.ProductAdapter
import com.company.transport.adapter.TransportAdapter
import com.company.transport.entity.Product
import com.company.transport.entity.Transport
import com.company.transport.follow.FollowActivity
import com.company.transport.login.LoginActivity
import com.company.transport.product.SearchProductActivity
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_trade.*

class TradeFragment : Fragment(R.layout.fragment_trade),
    OnRefreshListener, OnLoadMoreListener {
    // List mode: only 0 (products) and 1 (transports) are ever set; it is read by the search theme
    // extra, the follow extra, onRefresh and onLoadMore.
    var type = 0

    lateinit var viewModel: TradeViewModel

    // Built on first use; it is null if no context is attached at that moment, and then every
    // preferences?.set call below is skipped.
    private val preferences: SharedPreferencesUtils? by lazy {
        context?.let {
            SharedPreferencesUtils(it)
        }
    }

    lateinit var productAdapter: ProductAdapter

    lateinit var transportAdapter: TransportAdapter
    // Starts in product mode: source_button is marked current and productAdapter is attached,
    // while transportAdapter is only created here and is attached when the freight button is
    // pressed.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ly_refresh.setRefreshHeader(ClassicsHeader(context))
        ly_refresh.setRefreshFooter(ClassicsFooter(context))
        ly_refresh.setOnRefreshListener(this)
        ly_refresh.setOnLoadMoreListener(this)
        // 货源与选择
        source_button.current()
        productAdapter = ProductAdapter(requireContext())
        rv_content.adapter = productAdapter
        transportAdapter = TransportAdapter(context)

        // 运力按钮
        freight_button.onClick {
            // 货源与运力切换
            freight_button.current()
            source_button.unCurrent()
            // 颜色切换
            val color = view.context.getColor(R.color.orange_1)
            setBackgroundColor(color, ly_title, ly_search)
            // 操作底部布局的背景颜色
            im_radius.setBackgroundResource(R.drawable.bk_orange)
            // 运力列表
            rv_content.adapter = transportAdapter
            // type and page are reset before searchTransport, so setTransport sees page 1 and
            // replaces the list instead of appending to the old one.
            type = 1
            viewModel.page = 1
            viewModel.searchTransport()
            // 隐藏空布局
            img_nothing_order.visibility = View.GONE
            img_nothing_product.visibility = View.GONE
        }
        // 货源按钮
        source_button.onClick {
            // 货源与运力切换
            source_button.current()
            freight_button.unCurrent()
            // 颜色切换
            val color = view.context.getColor(R.color.blue)
            setBackgroundColor(color, ly_title, ly_search)
            // 操作底部布局的背景颜色
            im_radius.setBackgroundResource(R.drawable.bk_blue)
            // 货源列表
            rv_content.adapter = productAdapter
            type = 0
            viewModel.page = 1
            viewModel.searchProduct()
            // 隐藏空布局
            img_nothing_order.visibility = View.GONE
            img_nothing_product.visibility = View.GONE
        }
        // 搜索按钮
        tx_search.onClick {
            // The intent is built inside the block handed to checkLogin; the theme extra is "blue"
            // for type 0 and "orange" otherwise.
            checkLogin(requireContext()) {
                val intent = Intent(this.context, SearchProductActivity::class.java)
                intent.putExtra("from", "home")
                intent.putExtra("theme", if (type == 0) "blue" else "orange")
                startActivity(intent)
            }
        }
        // 跟踪
        follow_button.onClick {
            checkLogin(requireContext()) {
                val intent = Intent(this.context, FollowActivity::class.java)
                // The current mode goes along as an Int extra, so the follow screen gets 0 or 1.
                intent.putExtra("type", type)
                startActivity(intent)
            }
        }
        // 底部按钮操作
        ly_refresh.setScrollListener(object : RefreshLayout.ScrollListener {
            // While scrolling, the rounded bottom background and the host activity's menu are
            // hidden; end() shows both again, and the cast assumes MainActivity hosts this
            // fragment.
            override fun start() {
                im_radius.visibility = View.INVISIBLE
                (activity as MainActivity).setMenuVisible(View.GONE)
            }

            override fun end() {
                im_radius.visibility = View.VISIBLE
                (activity as MainActivity).setMenuVisible(View.VISIBLE)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so observers and page state belong to this fragment instance.
        viewModel = ViewModelProvider(this).get(TradeViewModel::class.java)
        viewModel.products.callback {
            setProducts(it)
        }
        viewModel.transports.callback {
            setTransport(it)
        }
        viewModel.notifications.callback {
            // Each notification is followed by four spaces, e.g. "A" and "B" give "A    B    ".
            var content = ""
            it.forEach { content += "${it.content}    " }
            tx_today.setText(content)
            // The marquee only scrolls when the text is single-line, selected and focusable, so
            // all four settings are applied together.
            tx_today.ellipsize = TextUtils.TruncateAt.MARQUEE
            tx_today.setSingleLine(true)
            tx_today.isSelected = true
            tx_today.isFocusable = true
            tx_today.isFocusableInTouchMode = true
        }.getOrderNotifications()
        mineViewModel = ViewModelProvider(this).get(MineViewModel::class.java)
        // On success each user field is copied into preferences.
        mineViewModel.userData.callback({ userData ->
            preferences?.setUserName(userData.username)
            preferences?.setUserId(userData.userId)
            preferences?.setMobile(userData.mobile)
            preferences?.setLicenseState(userData.licenseState)
            preferences?.setPassword(userData.isPassword)
            preferences?.setHeadPortraitUrl(userData.headPortraitUrl)
            preferences?.setHeadPortrait(userData.headPortrait)
            preferences?.setCompanyState(userData.companyState)
            preferences?.setCompanyId(userData.companyId)
            preferences?.setCompanyName(userData.companyName)
            preferences?.setTransportState(userData.transportState)
            preferences?.setOrderReceivingState(userData.orderReceivingState)
            preferences?.setTransportAgreeState(userData.transportAgreeState)
            log("用户信息", userData)
        }, { code, msg ->
            if (code == 408) {
                preferences?.setToken("")
            }
            if (code != 200 && code != 401) {
                toast(context, msg)
                startActivity(Intent(context, LoginActivity::class.java))
            }
        })
        // User info and the first product page are requested together, with no ordering between
        // them.
        mineViewModel.getUserInfo()
        viewModel.searchProduct()
    }


    lateinit var mineViewModel: MineViewModel

    // Page 1 replaces the list, or, when it is empty, hides the scroll view and shows the
    // order-empty image; later pages append, and an empty later page adds nothing.
    private fun setTransport(products: List<Transport>) {
        if (viewModel.page == 1) {
            if (products.isNotEmpty()) {
                transportAdapter.setList(products)
                img_nothing_order.visibility = View.GONE
                img_nothing_product.visibility = View.GONE
                ns_scroll_view.visibility = View.VISIBLE

            } else {
                img_nothing_order.visibility = View.VISIBLE
                ns_scroll_view.visibility = View.GONE
                img_nothing_product.visibility = View.GONE
            }

        } else {
            // The empty view is removed before any rows are appended to the list.
            transportAdapter.removeEmptyView()
            if (products.isNotEmpty()) {
                transportAdapter.addData(products)
            }
        }
        // Both animations are ended, since this one handler serves refresh and load-more alike.
        ly_refresh.finishRefresh()
        ly_refresh.finishLoadMore()
    }

    // Mirrors setTransport, but an empty first page shows img_nothing_product instead.
    private fun setProducts(products: List<Product>) {
        if (viewModel.page == 1) {
            if (products.isNotEmpty()) {
                productAdapter.setList(products)
                img_nothing_product.visibility = View.GONE
                img_nothing_order.visibility = View.GONE
                ns_scroll_view.visibility = View.VISIBLE
            } else {
                img_nothing_order.visibility = View.GONE
                ns_scroll_view.visibility = View.GONE
                img_nothing_product.visibility = View.VISIBLE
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

    override fun onRefresh(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
        // Refresh always restarts from page 1 in whichever mode is current.
        viewModel.page = 1
        if (type == 0) viewModel.searchProduct()
        if (type == 1) viewModel.searchTransport()
    }

    override fun onLoadMore(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
        // page is raised before the search, e.g. 2 becomes 3; it stays raised even when the next
        // page comes back empty.
        viewModel.page += 1
        if (type == 0) viewModel.searchProduct()
        if (type == 1) viewModel.searchTransport()
    }
}
