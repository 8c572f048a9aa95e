/*
 * Loads the data for the work screen: workload counts, share content and version info. Each is
 * fetched through the lazily built repository and handed by a launch helper to its own holder. The
 * three fetches share no state in this class.
 */
package com.company.transport.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.JsonObjectData
import com.company.core.base.ObjectData
import com.company.core.base.launchJsonObject
import com.company.core.base.launchObject
import com.company.transport.entity.WorkCount

class WorkViewModel(application: Application) : AndroidViewModel(application) {

    //懒加载
    private val homeWanRepository: HomeWanRepository by lazy {
        HomeWanRepository(context = getApplication())
    }

    //查询工作量
    val workCount = ObjectData<WorkCount, WorkViewModel>(this)

    //分享内容信息
    val shareInfo = JsonObjectData<WorkViewModel>(this)

    //版本更新检测
    val version = JsonObjectData<WorkViewModel>(this)

    //获取下单量
    fun initWorkCount() {
        // launchObject is used here because workCount holds a typed WorkCount, while shareInfo and
        // version hold raw JSON objects.
        launchObject(this, { homeWanRepository.getWorkCount() }, workCount, getApplication())
    }

    //分享
    fun shareInfo() {
        // The function and the property are both named shareInfo, and Kotlin tells them apart by
        // whether they are called.
        launchJsonObject(this, { homeWanRepository.shareInfo() }, shareInfo, getApplication())
    }

    //版本更新检测
    fun getVersion(){
        launchJsonObject(this, { homeWanRepository.getVersion() }, version, getApplication())
    }
}
