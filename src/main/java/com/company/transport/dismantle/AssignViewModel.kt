/*
 * Loads fleets, company drivers and drivers through DismantleRepository on viewModelScope, and
 * builds one assignment JSON object from the user's selection. Each loader passes the response's
 * data object to the caller's callback, or shows a toast if the request fails. Both builders write
 * into the same shared JsonObject.
 */
package com.company.transport.dismantle

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.util.toast
import com.company.transport.entity.AssignDriver
import com.company.transport.entity.Fleet
import com.company.transport.fleet.InitCompanyDriver
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class AssignViewModel(application: Application) : AndroidViewModel(application), InitCompanyDriver {
    private val dismantleRepository by lazy {
        DismantleRepository(getApplication())
    }

    /**
     * Both builders mutate and return this one instance, so keys from an earlier call stay unless
     * overwritten. For example, agentIds from a fleet selection remains if a later driver call
     * selects nobody.
     */
    val contractAssignVo = JsonObject()

    fun initFleets(
        page: Int,
        pageSize: Int,
        numFilter: Int,
        callback: JsonObject.() -> Unit
    ) {
        viewModelScope.launch {
            // The non-null assertion is inside runCatching, so a null data field is treated like a
            // failed request and shows the toast.
            runCatching { dismantleRepository.getFleets(page, pageSize, numFilter).data!! }
                .onSuccess { callback(it) }
                .onFailure { getApplication<Application>().toast("获取车队列表数据异常") }
        }
    }

    override fun initCompanyDriver(
        page: Int,
        pageSize: Int,
        teamId: Long,
        callback: JsonObject.() -> Unit
    ) {
        viewModelScope.launch {
            runCatching { dismantleRepository.getCompanyDriver(teamId, page, pageSize) }
                .onSuccess { callback(it.data!!) }
                .onFailure { getApplication<Application>().toast("获取车队详情数据异常") }
        }
    }

    fun initDriver(page: Int, pageSize: Int, callback: JsonObject.() -> Unit) {
        viewModelScope.launch {
            runCatching { dismantleRepository.getDriver(page, pageSize) }
                .onSuccess { callback(it.data!!) }
                .onFailure { getApplication<Application>().toast("获取司机数据异常") }
        }
    }

    fun createFleetEntity(list: List<Fleet>): JsonObject {
        contractAssignVo.addProperty("agentType", 2)
        var isVirtual = 0
        // Only the first selected fleet counts. With no selection, agentIds, name and number are
        // left untouched and isVirtual stays 0.
        list.find { it.selected }?.let {
            val array = JsonArray()
            array.add(it.id)
            contractAssignVo.add("agentIds", array)
            contractAssignVo.addProperty("name", it.name)
            contractAssignVo.addProperty("number", it.number)
            isVirtual = it.isVirtual
        }
        // An isVirtual of 1 gives relation 2, and any other value, including 0, gives 1.
        contractAssignVo.addProperty("relation", if (isVirtual == 1) 2 else 1)
        contractAssignVo.addProperty("type", 0)
        return contractAssignVo
    }

    fun createDriverEntity(list: List<AssignDriver>): JsonObject {
        contractAssignVo.addProperty("agentType", 2)
        val driver = JsonArray()
        val name = JsonArray()
        list.filter { it.selected }.forEach {
            driver.add(it.userId)
            name.add(it.name)
            // Overwritten on every selected driver, so the last one's relation wins. With nothing
            // selected, the earlier relation remains.
            contractAssignVo.addProperty("relation", it.relation)
        }
        if (driver.size() > 0) contractAssignVo.add("agentIds", driver)
        if (name.size() > 0) {
            contractAssignVo.add("names", name)
            // Stores the number of selected drivers, so three selections give 3.
            contractAssignVo.addProperty("agentName", driver.size())
        }
        contractAssignVo.addProperty("type", 1)
        return contractAssignVo
    }
}
