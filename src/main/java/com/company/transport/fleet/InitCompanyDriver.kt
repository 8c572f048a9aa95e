/*
 * Declares one paged, team-scoped load whose JsonObject result arrives through a callback.
 */
package com.company.transport.fleet

import com.google.gson.JsonObject

interface InitCompanyDriver {
    fun initCompanyDriver(page: Int, pageSize: Int, teamId: Long, callback: (JsonObject) -> Unit)
}
