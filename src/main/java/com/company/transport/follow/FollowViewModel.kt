/*
 * Holds the state of the followed-items screen and loads its two lists. manage and selectAll are
 * 0/1 flags flipped by the switch methods, and type holds the current page index, all exposed as
 * LiveData for observers. Both search methods run the repository call in viewModelScope, then pass
 * the list to the callback on success or show a toast on failure.
 */
package com.company.transport.follow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.util.toast
import com.company.transport.entity.Product
import com.company.transport.entity.Transport
import kotlinx.coroutines.launch

class FollowViewModel(application: Application): AndroidViewModel(application) {

    //收藏/关注服务
    private val followRepository: FollowRepository by lazy { FollowRepository(getApplication()) }
    //管理/取消
    val manage: MutableLiveData<Int> = MutableLiveData(0)
    //全选
    val selectAll: MutableLiveData<Int> = MutableLiveData(0)
    //接收当前页的索引
    var type: MutableLiveData<Int> = MutableLiveData(0)

    // 切换管理状态
    fun switchManage() {
        // Only 0 turns into 1; null or any other value turns into 0.
        if (manage.value == 0) {
            manage.value = 1
        } else {
            manage.value = 0
        }
    }

    // 设置索引
    fun setType(current: Int){
        type.value = current
    }

    //切换全选状态
    fun switchSelectAll() {
        // The test is the reverse of switchManage: only 1 turns into 0, while 0, null or anything
        // else turns into 1.
        if (selectAll.value == 1) {
            selectAll.value = 0
        } else {
            selectAll.value = 1
        }
    }

    //获取关注货源列表数据
    fun searchProductList(page: Int, pageSize: Int, callback: (data: List<Product>) -> Unit) {
        viewModelScope.launch {
            //调用服务
            val result = runCatching{
                // The !! sits inside runCatching, so a response whose data is null counts as a
                // failure and shows the toast instead of calling back.
                followRepository.getProductList(page, pageSize).data!!
            }

            if(result.isSuccess){
                callback(result.getOrThrow())
            }
            if(result.exceptionOrNull() != null){
                toast(getApplication(), "获取关注货源列表数据异常")
            }
        }
    }

    //获取关注运力列表数据
    fun searchFreightList(page: Int, pageSize: Int, callback: (data: List<Transport>) -> Unit){
        viewModelScope.launch {
            //调用服务
            val result = runCatching {
                followRepository.getFreightList(page, pageSize)
            }

            if(result.isSuccess){
                callback(result.getOrThrow().data!!)
            }
            if(result.exceptionOrNull() != null){
                toast(getApplication(), "获取关注货源列表数据异常")
            }
        }
    }
}
