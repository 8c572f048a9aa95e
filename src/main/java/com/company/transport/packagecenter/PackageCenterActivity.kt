/*
 * Shows a package-center screen with one tab per data-dictionary entry, a buy entry, a banner, and
 * a link to the purchase rules. initViewModel asks the ViewModel for the package URL data and
 * registers observers on its success flags. onResume reloads the dictionary, and each successful
 * load runs initFragments and then initMagicIndicator, so tabs and pages are rebuilt from the same
 * list. channelsList and mFragments are filled first and read afterwards by the pager adapter and
 * the tab strip. Taps go through singleClick, or through lastPressTime for the tab titles.
 */
package com.company.transport.packagecenter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.company.common.ext.lastClickTime
import com.company.common.helper.MMKVHelper
import com.company.core.base.BaseActivity
import com.company.core.component.Touchable
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.R
import com.company.transport.TransportApplication
import com.company.transport.adapter.AdapterFragment
import com.company.transport.bean.DataDictionaryModel
import com.company.transport.util.GlideUtils
import com.company.transport.web.Web2Activity
import com.company.transport.web.WebActivity

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

class PackageCenterActivity : BaseActivity(R.layout.activity_package_center) {
    lateinit var viewModel: PackageCenterViewModel
    /**
     * Lazy, so the preferences helper is created only on the first token fallback inside a click
     * handler.
     */
    private val preferences by lazy { SharedPreferencesUtils(TransportApplication.instance) }
    private val mFragments: MutableList<Fragment> = ArrayList()
    /**
     * Only entries with a non-null label add a title, so this can be shorter than mFragments:
     * three entries with one null label give three fragments but two titles.
     */
    var channelsList: MutableList<String> = ArrayList()
    /**
     * Holds the banner route, or an empty string when the route is null.
     */
    var routerUrl = ""

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(PackageCenterViewModel::class.java)
        viewModel.getUserPackageURL()
        // Rebuilds the pages only when the flag is true and the list is non-null.
        viewModel.dataDictionarySuccess.observe(this@PackageCenterActivity, {
            if (it) {
                viewModel.dataDictionaryModelList.value?.let { it1 -> initFragments(it1) }
            }
        })
        //套餐购买入口与广告
        viewModel.userPackageUrlSuccess.observe(this@PackageCenterActivity, {
            if (it) {
                // Both parts come from the same model value, but the banner is handled inside the
                // navigation block, so it is set up only when navigation is non-null.
                val navigationModel = viewModel.userPackageUrlModel.value?.navigation
                val bannerModel = viewModel.userPackageUrlModel.value?.banner
                navigationModel?.let { it ->
                    findViewById<TextView>(R.id.tv_buy_package).text =
                        if (it.title.isNullOrEmpty()) "购买套餐" else it.title
                    val imageView = findViewById<AppCompatImageView>(R.id.iv_buy_package)
                    // The local drawable is the placeholder while the remote picture loads.
                    GlideUtils.loadImageWithHolder(it.pic, imageView, R.drawable.ic_buy_package)
                    val buyPageLayout = findViewById<LinearLayout>(R.id.ll_buy_package)
                    buyPageLayout.singleClick {
                        // A null or empty route makes the tap do nothing.
                        if (it.route.isNullOrEmpty().not()) {
                            val intent = Intent(this@PackageCenterActivity, Web2Activity::class.java)
                            // The token comes from MMKV first and falls back to the preferences
                            // token, then to an empty string when that is null.
                            var token = MMKVHelper.getMMKVValue("user_token", "")
                            if (token.isNullOrEmpty()) {
                                token = preferences.getToken() ?: ""
                            } else {
                                token = MMKVHelper.getMMKVValue("user_token", "")
                            }
                            // The route and token are joined by plain concatenation, so route /buy
                            // with token abc gives /buy?token=abc.
                            intent.putExtra("webUrl", it.route + "?token=" + token)
                            intent.putExtra("navTitle", "购买套餐")
                            startActivity(intent)
                        }
                    }
                    bannerModel?.let { it3 ->
                        routerUrl = it3.route ?: ""
                        val bannerImage = findViewById<AppCompatImageView>(R.id.iv_buy_package_ad)
                        GlideUtils.loadImageWithHolder(
                            it3.pic,
                            bannerImage,
                            R.drawable.ic_package_center_head_ad
                        )

                        val adImageView = findViewById<AppCompatImageView>(R.id.iv_buy_package_ad)
                        // This uses the same token lookup and extras as the buy entry, but with
                        // the banner route.
                        adImageView.singleClick {
                            if (it3.route.isNullOrEmpty().not()) {
                                val intent = Intent(this@PackageCenterActivity, Web2Activity::class.java)
                                var token = MMKVHelper.getMMKVValue("user_token", "")
                                if (token.isNullOrEmpty()) {
                                    token = preferences.getToken() ?: ""
                                } else {
                                    token = MMKVHelper.getMMKVValue("user_token", "")
                                }
                                intent.putExtra("webUrl", it3.route + "?token=" + token)
                                intent.putExtra("navTitle", "购买套餐")
                                startActivity(intent)
                            }
                        }

                    }
                    // Without this, a null banner would make the let return null, so the run
                    // fallback would also overwrite the title; Unit limits that fallback to a null
                    // navigation.
                    Unit
                } ?: run {
                    // Fallback title when the response has no navigation part.
                    findViewById<TextView>(R.id.tv_buy_package).text = "购买套餐"
                }
            }
        })
        //套餐购买说明
        viewModel.activityRulesSuccess.observe(this, {
            // The rules content is passed as it is, so a null content becomes a null extra.
            if (it) {
                val intent = Intent(this@PackageCenterActivity, WebActivity::class.java)
                intent.putExtra("navTitle", "套餐购买说明")
                intent.putExtra("webContent", viewModel.activityRulesModel.value?.content)
                startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including on return from the web pages, so every successful
        // load rebuilds the tabs.
        viewModel.getDataDictionary()
    }

    private fun initFragments(data: List<DataDictionaryModel>) {
        // Both lists are cleared before refilling so repeated loads do not stack duplicate tabs
        // and pages.
        channelsList.clear()
        mFragments.clear()
        data.forEach {
            it.label?.let { label ->
                channelsList.add(label)
            }
            val homeFragment = PackageCenterFragment()
            val bundle = Bundle()
            // Each page receives its entry's value under the "requestParams" key.
            bundle.putString("requestParams", it.value)
            homeFragment.arguments = bundle
            mFragments.add(homeFragment)
        }
        // A new adapter is built on each rebuild, over the freshly filled lists.
        val adapter = AdapterFragment(supportFragmentManager, mFragments, channelsList)
        findViewById<ViewPager>(R.id.view_pager_home).adapter = adapter
        // The tab strip is built after the lists are refilled, so getCount and the titles read the
        // current channelsList.
        initMagicIndicator()
    }

    override fun initViews() {
        val ivBugPkgDesc = findViewById<AppCompatImageView>(R.id.iv_bug_pkg_desc)
        // The result arrives through the activityRulesSuccess observer, which opens the page.
        ivBugPkgDesc.singleClick {
            //请求套餐购买说明，成功后在WebActivity中展示
            viewModel.getActivityRules()
        }
        val bnBack = findViewById<Touchable>(R.id.bn_back)
        bnBack.singleClick { finish() }
    }

    private fun initMagicIndicator() {
        val commonNavigator = CommonNavigator(this)
        // Adjust mode spreads the titles across the full width instead of letting them scroll.
        commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount() = channelsList.size
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val pagerTitleView = CommonPagerTitleView(context)
                val customLayout: View =
                    LayoutInflater.from(context).inflate(R.layout.home_switch_item_layout, null)
                val textView = customLayout.findViewById<TextView>(R.id.title_text)
                textView.text = channelsList[index]
                pagerTitleView.contentView = customLayout
                pagerTitleView.onPagerTitleChangeListener =
                    object : CommonPagerTitleView.OnPagerTitleChangeListener {
                        override fun onSelected(index: Int, totalCount: Int) {
                            // Selected and entering titles are blue and bold; deselected and
                            // leaving titles are black and plain.
                            textView.setTextColor(resources.getColor(R.color.blue))
                            textView.typeface = Typeface.DEFAULT_BOLD
                        }

                        override fun onDeselected(index: Int, totalCount: Int) {
                            textView.setTextColor(resources.getColor(R.color.black))
                            textView.typeface = Typeface.DEFAULT
                        }

                        // This ignores leavePercent, so the color switches at once rather than
                        // fading during a swipe.
                        override fun onLeave(
                            index: Int,
                            totalCount: Int,
                            leavePercent: Float,
                            leftToRight: Boolean
                        ) {
                            textView.setTextColor(resources.getColor(R.color.black))
                            textView.typeface = Typeface.DEFAULT
                        }

                        override fun onEnter(
                            index: Int,
                            totalCount: Int,
                            enterPercent: Float,
                            leftToRight: Boolean
                        ) {
                            textView.setTextColor(resources.getColor(R.color.blue))
                            textView.typeface = Typeface.DEFAULT_BOLD
                        }
                    }
                pagerTitleView.setOnClickListener {
                    // A 500 ms debounce kept apart from singleClick; lastPressTime starts at 0, so
                    // the first tap passes. Taps at 1000, 1300 and 1600 ms switch, are ignored
                    // (300 ≤ 500), and switch again.
                    if (System.currentTimeMillis() - lastPressTime > 500) {
                        switchPages(index)
                        lastPressTime = System.currentTimeMillis()
                    }
                }
                return pagerTitleView
            }

            // No indicator line is drawn, so the selection shows only through the title colors.
            override fun getIndicator(context: Context): IPagerIndicator? {
                return null
            }
        }
        findViewById<MagicIndicator>(R.id.magic_indicator).navigator = commonNavigator
        val titleContainer = commonNavigator.titleContainer
        // Dividers go between titles only, padded by 15 dp converted to pixels.
        titleContainer.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        titleContainer.dividerPadding = UIUtil.dip2px(this, 15.0)
        // Keeps the tab strip in step with page swipes and scroll offsets.
        ViewPagerHelper.bind(
            findViewById<MagicIndicator>(R.id.magic_indicator),
            findViewById<ViewPager>(R.id.view_pager_home)
        )
    }

    fun switchPages(index: Int) {
        findViewById<ViewPager>(R.id.view_pager_home).currentItem = index
    }

    /**
     * One field shared by every tab title, so a tap on any title blocks taps on all of them for
     * 500 ms.
     */
    var lastPressTime: Long = 0
}

// 防止快速重复点击：time毫秒内的重复点击被忽略（Checkable控件除外）
private inline fun View.singleClick(time: Long = 600, crossinline block: () -> Unit) {
    setOnClickListener {
        val currentTimeMillis = System.currentTimeMillis()
        // The interval is measured from the last accepted click, because only accepted clicks
        // update lastClickTime. With 600 ms, clicks at 1000, 1400 and 1700 ms run, are ignored and
        // run. Checkable views always run but still reset the time.
        if (currentTimeMillis - lastClickTime > time || this is Checkable) {
            lastClickTime = currentTimeMillis
            block()
        }
    }
}
