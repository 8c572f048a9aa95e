/*
 * Wraps the two server calls for invitations and sends the login token kept in shared preferences
 * with each. getInvitation fetches the invitation by serial number. setInvitation posts the chosen
 * invitees and reports the status code to the caller.
 */
package com.company.transport.source

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonObject

class TransportInviteRepository(val context: Context) {

    private val preferences: SharedPreferencesUtils by lazy { SharedPreferencesUtils(context) }

    suspend fun getInvitation(serialNumber: String): SimpleData<JsonObject> {
        // serialNumber is put into the query string as-is, without URL encoding.
        return rxHttpGetJsonObject(
            "https://api.transport.example/product/compApp/v1/contracts/capacity/invitation?serialNumber=$serialNumber",
            preferences.token,
            context
        )
    }

    fun setInvitation(entity: InvitationEntity, callback: (Int) -> Unit) {
        // Unlike getInvitation, this throws if no token is stored, because of the `!!`.
        val token = preferences.token!!
        post("https://api.transport.example/transport/compApp/v1/invitation/launch", entity, token, callback)
    }

}
