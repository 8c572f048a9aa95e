/*
 * Holds the data for the trade home screen. Each public function asks the shared repository for
 * one kind of data and passes that call, with the holder that receives the result, to a launch
 * helper. Products and transports share the page and pageSize fields, so callers set them before
 * searching.
 */
package com.company.transport.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.JsonObjectData
import com.company.core.base.ListData
import com.company.core.base.launchList
import com.company.core.base.launchJsonObject
import com.company.transport.entity.OrderNotifications
import com.company.transport.entity.Product
import com.company.transport.entity.Transport

class TradeViewModel(application: Application) : AndroidViewModel(application) {

    //懒加载
    private val homeWanRepository: HomeWanRepository by lazy {
        // The repository is built on first access and gets the application context, not an
        // activity context.
        HomeWanRepository(context = getApplication())
    }

    //产品列表
    val products = ListData<Product, TradeViewModel>(this)

    //承运商列表
    val transports = ListData<Transport, TradeViewModel>(this)

    //下单提醒
    val notifications = ListData<OrderNotifications, TradeViewModel>(this)

    //版本更新检测
    val version = JsonObjectData<TradeViewModel>(this)

    //页码
    var page = 1

    //页大小
    var pageSize = 10

    //搜索产品
    fun searchProduct() {
        // The lambda reads page and pageSize when it is invoked, so it uses their values at that
        // moment.
        launchList(this, { homeWanRepository.getProducts(page,pageSize) }, products, getApplication())
    }

    //搜索承运商
    fun searchTransport() {
        // This uses the same page and pageSize as searchProduct, so changing them for one list
        // also affects the other.
        launchList(
            this,
            { homeWanRepository.getTransports(page,pageSize) },
            transports,
            getApplication()
        )
    }

    //下单提醒
    fun getOrderNotifications(){
        // Notifications are fetched without page or pageSize.
        launchList(this,{homeWanRepository.getOrderNotifications() },notifications,getApplication())
    }

    //版本更新检测
    fun getVersion(){
        launchJsonObject(this, { homeWanRepository.getVersion() }, version, getApplication())
    }
}
