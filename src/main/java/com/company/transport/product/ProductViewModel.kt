/*
 * Loads product categories, product names, paged product and transport lists, and order details
 * through a lazily built ProductRepository, and forwards follow requests to it. The category, name
 * and detail methods run in viewModelScope. They wrap the repository call in runCatching and pass
 * data() to the callback on success, or show a toast on failure. The two searches read the page
 * and pageSize fields when they run and publish into the matching ListData, so callers set paging
 * first.
 */
package com.company.transport.product

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.base.ListData
import com.company.core.base.launchList
import com.company.core.util.toast
import com.company.transport.entity.Product
import com.company.transport.entity.Transport
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class ProductViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository is built on first use, from the application context.
     */
    private val productRepository by lazy { ProductRepository(getApplication()) }

    /**
     * Both searches read these when called. The defaults request the first page of ten items.
     */
    var page: Int = 1
    var pageSize: Int = 10

    /**
     * searchProduct fills products and searchTransport fills transports.
     */
    val products = ListData<Product, ProductViewModel>(this)
    val transports = ListData<Transport, ProductViewModel>(this)

    fun initProductCategory(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            val result = runCatching {
                productRepository.getProductCategory()
            }
            // Success and failure exclude each other, so exactly one branch runs per call.
            if (result.isSuccess) {
                callback.invoke(result.getOrThrow().data())
            }
            if (result.isFailure) {
                toast(getApplication(), "获取货品种类列表数据异常")
            }
        }
    }

    fun initProducts(code: String, callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            val result = runCatching {
                productRepository.getProductNames(code)
            }
            if (result.isSuccess) {
                callback.invoke(result.getOrThrow().data())
            }
            if (result.isFailure) {
                toast(getApplication(), "获取货品名称数据异常")
            }
        }
    }

    /**
     * Null or empty addresses are passed to the repository as given.
     */
    fun searchProduct(loadAddress: String? = "", unloadAddress: String? = "") {
        launchList({ productRepository.getProducts(page, pageSize, loadAddress, unloadAddress) }, products, getApplication())
    }

    fun searchTransport(loadAddress: String? = "", unloadAddress: String? = "") {
        launchList({ productRepository.getTransports(page, pageSize, loadAddress, unloadAddress) }, transports, getApplication())
    }

    fun getProductMore(serialNumber: String, psn: String? = "", isPsn: Boolean = false, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            val result = runCatching {
                // psn is only sent when isPsn is set
                val code = if (isPsn) psn else ""
                // With isPsn false, a psn such as "A1" is dropped and an empty string is sent.
                productRepository.getProductMore(serialNumber, code)
            }
            if (result.isSuccess) {
                callback.invoke(result.getOrThrow().data())
            }
            if (result.isFailure) {
                toast(getApplication(), "获取订单数据异常")
            }
        }
    }

    /**
     * The callback is passed straight to the repository, which decides how and when it runs.
     */
    fun attent(serialNumber: String, isFollow: Boolean, callback: (Int) -> Unit) {
        productRepository.attent(serialNumber, isFollow, callback)
    }

    fun attent(serialNumbers: JsonArray, isFollow: Boolean, callback: (Int) -> Unit) {
        productRepository.attent(serialNumbers, isFollow, callback)
    }

}
