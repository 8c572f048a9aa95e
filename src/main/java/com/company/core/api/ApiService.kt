/*
 * Declares the Retrofit endpoints for logout, package pages, purchase lists, a state dictionary,
 * joining a delegation and activity rules, all relative to BASE_URL. Each call is a suspend
 * function returning a BaseApiResult, whose success field holds an ApiResult; its apiData yields
 * the payload or throws ApiException.
 */
package com.company.core.api

import com.company.transport.bean.ActivityRulesModel
import com.company.transport.bean.DataDictionaryModel
import com.company.transport.bean.JoinDelegationModel
import com.company.transport.bean.PurchaseItemsModel
import com.company.transport.bean.UserPackageUrlModel
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

const val PROJECTNAME = "jiujiu"

interface ApiService {
    companion object {
        /**
         * Relative paths in the annotations below resolve against this base, which ends with a
         * slash as Retrofit requires.
         */
        const val BASE_URL: String = "https://tdss-api-pro.example/"
    }

    /**
     * 退出登录
     * */
    @POST("oauth/oauthApp/logout")
    suspend fun logoutAction(): BaseApiResult<*>

    /**
     * 获取H5地址
     * */
    @GET("member-mall/compApp/v1/userPackage/h5url")
    suspend fun getUserPackageURL(): BaseApiResult<UserPackageUrlModel?>

    /**
     * 获取购买列表
     * */
    @GET("member-mall/compApp/v1/userPackage/purchasedItems")
    suspend fun getPurchaseItems(@Query("type") type:String): BaseApiResult<MutableList<PurchaseItemsModel>?>

    /**
     * Fetches the items of mb_user_package_state; the dictionary code is fixed in the path.
     */
    @GET("datacenter/dictionary/mb_user_package_state/items")
    suspend fun getDataDictionary(): BaseApiResult<MutableList<DataDictionaryModel>?>


    /**
     * 加入委托
     * */
    @PUT("product/compApp/v1/contracts/joinDelegation")
    suspend fun joinDelegation( @Query("productSerialNumber") productSerialNumber: Int,@Query("startTime") startTime: String,
                                @Query("endTime") endTime: String,
                                @Query("trainNumber") trainNumber: String): BaseApiResult<JoinDelegationModel?>


    /**
     * 活动规则接口
     * */
    @GET("member-mall/compApp/v1/userPackage/activityRules")
    suspend fun getActivityRules(): BaseApiResult<ActivityRulesModel?>

}
