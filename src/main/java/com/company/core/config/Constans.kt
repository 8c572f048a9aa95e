/*
 * Defines string key constants for the user token, uid, login state and company data, plus an APK
 * download address.
 */
package com.company.core.config

const val USER_TOKEN ="user_token"

const val USER_UID ="user_uid"

const val USER_LOGIN_STATE="USER_LOGIN_STATE"

const val APKURL ="https://files.company.example:443/file/%E4%BC%81%E4%B8%9A%E7%AB%AF_1.0.1.apk"

const val companyType ="companyType"
//是否展示温馨提示
const val showWarmTips ="showWarmTips"

//企业id
const val COMPANY_ID ="company_id"
