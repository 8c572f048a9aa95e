/*
 * Wraps the wallet server endpoints as suspend functions, each returning SimpleData around a
 * JsonObject or a JsonArray. Every call passes the token from a lazily built
 * SharedPreferencesUtils, together with the context, to the rxHttp helpers. POST calls get a JSON
 * body built here, and GET calls carry their parameters in the query string. Only bindCard and
 * cashOut pass an extra true to the POST helper.
 */
package com.company.transport.wallet

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonArray
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.isNotEmpty
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 钱包接口
 */
class WalletRepository(val context: Context) {

    /**
     * Created on first use; preferences.token is evaluated again on every call.
     */
    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     *  开户行列表
     */
    suspend fun queryOpenBank(): SimpleData<JsonObject> {
        // The body is an empty JSON object; only the token and context go with it.
        return rxHttpPostJsonObject(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/queryOpenBank",
            JsonObject(), preferences.token, context
        )
    }

    /**
     *  公司信息查询
     */
    suspend fun queryCompanyInfo(): SimpleData<JsonObject> {
        return rxHttpPostJsonObject(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/queryCompanyInfo",
            JsonObject(), preferences.token, context
        )
    }

    /**
     *  企业账户申请
     */
    suspend fun companyApply(entity: JsonObject): SimpleData<JsonObject> {
        // entity is posted as given, with no fields added or checked here.
        return rxHttpPostJsonObject(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/companyApply",
            entity, preferences.token, context
        )
    }

    /**
     * 银行列表
     */
    suspend fun bankList(name: String): SimpleData<JsonArray> {

        val obj = JsonObject()
        // name goes in the body even when empty.
        obj.addProperty("name", name)

        return rxHttpPostJsonArray(
            "https://api.wallet.example/payment/compApp/v1/payBankCard/bankList",
            obj, preferences.token, context
        )
    }

    /**
     * 开户行列表
     */
    suspend fun branchBankList(name: String,bankCode: String): SimpleData<JsonArray> {

        val obj = JsonObject()
        obj.addProperty("name", name)
        // Both the search name and the parent bankCode go in the body.
        obj.addProperty("bankCode", bankCode)

        return rxHttpPostJsonArray(
            "https://api.wallet.example/payment/compApp/v1/payBankCard/branchBankList",
            obj, preferences.token, context
        )
    }

    /**
     * 支付金额核验
     */
    suspend fun payCheck(id: Int, payAmount: String): SimpleData<JsonObject> {

        val obj = JsonObject()
        obj.addProperty("id", id)
        // payAmount is a String, so it is sent as a JSON string, not a number.
        obj.addProperty("payAmount", payAmount)

        return rxHttpPostJsonObject(
            "https://api.wallet.example/payment/compApp/v1/payBankCard/payCheck",
            obj, preferences.token, context
        )
    }

    /**
     * 银行卡绑定
     */
    suspend fun bindCard(
        acctNo: String,
        bankCode: String,
        bankBranchCode: String
    ): SimpleData<JsonObject> {

        val obj = JsonObject()
        obj.addProperty("acctNo", acctNo)
        obj.addProperty("bankCode", bankCode)
        obj.addProperty("bankBranchCode", bankBranchCode)

        // The trailing true is passed only here and in cashOut among these calls.
        return rxHttpPostJsonObject(
            "https://api.wallet.example/payment/compApp/v1/payBankCard/bindCard",
            obj, preferences.token, context, true
        )
    }

    /**
     * 账户余额查询
     */
    suspend fun amountTotal(): SimpleData<JsonObject> {

        // A GET with no parameters; only the token goes with it.
        return rxHttpGetJsonObject(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/amountTotal",
            preferences.token, context
        )
    }

    /**
     * 查询用户绑定的银行卡
     */
    suspend fun bankCardList(status: String): SimpleData<JsonArray> {

        val obj = JsonObject()
        // status is added only when it passes isNotEmpty, so a blank status leaves no status field
        // in the body.
        if (status.isNotEmpty()) { obj.addProperty("status", status) }
        // 参数为空时发送占位参数
        val params = if (!obj.isNotEmpty()){ JsonParser.parseString("{\"a\":1}").asJsonObject } else{ obj }

        return rxHttpPostJsonArray(
            "https://api.wallet.example/payment/compApp/v1/payBankCard/bankCardList",
            params, preferences.token, context
        )
    }

    /**
     * 查询绑定银行卡信息
     */
    suspend fun getBindCard(id: Int): SimpleData<JsonObject> {

        // id goes in the query string; this path is read with GET here and written with POST in
        // bindCard.
        return rxHttpGetJsonObject(
            "https://api.wallet.example/payment/compApp/v1/payBankCard/bindCard?id=$id",
            preferences.token, context
        )
    }

    /**
     * 提现
     */
    suspend fun cashOut(bankCarkId: Int, amount: String): SimpleData<JsonObject> {

        val obj = JsonObject()
        // The card id and the amount go in the body, and amount is sent as a JSON string.
        obj.addProperty("bankCarkId", bankCarkId)
        obj.addProperty("amount", amount)

        return rxHttpPostJsonObject(
            "https://api.wallet.example/payment/compApp/v1/withdrawal/cashOut",
            obj, preferences.token, context, true
        )
    }

    /**
     * 虚拟账户信息
     */
    suspend fun virtualBank(): SimpleData<JsonObject> {

        return rxHttpGetJsonObject(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/getDetail",
            preferences.token, context
        )
    }

    /**
     * 钱包列表
     */
    suspend fun amountList(searchTime: String, page: Int, pageSize: Int): SimpleData<JsonArray> {
        // searchTime, page and pageSize are put into the URL without encoding, so searchTime must
        // already be URL-safe, as yyyy-MM is.
        return rxHttpGetJsonArray(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/amountList?searchTime=$searchTime&page=$page&pageSize=$pageSize",
            preferences.token, context
        )
    }

    /**
     * 未结算列表
     */
    suspend fun unSettlementList(searchTime: String, page: Int, pageSize: Int): SimpleData<JsonArray> {

        // Same query shape as amountList, on the unsettlement path.
        return rxHttpGetJsonArray(
            "https://api.wallet.example/payment/compApp/v1/virtualBank/unsettlementList?searchTime=$searchTime&page=$page&pageSize=$pageSize",
            preferences.token, context
        )
    }

}
