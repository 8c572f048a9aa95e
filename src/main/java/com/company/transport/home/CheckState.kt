/*
 * Each function here gates an action behind the login token and the certification states cached in
 * SharedPreferencesUtils, and either runs the callback or redirects or toasts and stops.
 * checkLoginAndState adds checkState on top of the login check. checkCompanyAndState only shows
 * toasts instead of opening the certification screens.
 */
package com.company.transport.home

import android.content.Context
import android.content.Intent
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.toast
import com.company.transport.certification.BusinessActivity
import com.company.transport.certification.BusinessRegisterActivity
import com.company.transport.certification.CertificationActivity
import com.company.transport.login.LoginActivity

/**
 * A null or empty token opens LoginActivity and drops the callback; it is not kept to run after
 * login.
 */
fun checkLogin(context: Context, callback: () -> Unit) {
    if (SharedPreferencesUtils(context).token.isNullOrEmpty()) {
        context.startActivity(Intent(context, LoginActivity::class.java))
        return
    }
    callback()
}

fun checkLoginAndState(context: Context, callback: () -> Unit) {
    if (SharedPreferencesUtils(context).token.isNullOrEmpty()) {
        context.startActivity(Intent(context, LoginActivity::class.java))
        return
    }
    checkState(context) {
        callback()
    }
}

fun checkCompanyAndState(context: Context, callback: () -> Unit) {
    val preferencesUtils = SharedPreferencesUtils(context)
    if (preferencesUtils.token.isNullOrEmpty()) {
        context.startActivity(Intent(context, LoginActivity::class.java))
        return
    }
    // licenseState below 3 stops here. companyState must be exactly 3 or 5, so a value of 4 is
    // refused, although checkState would accept it.
    if (preferencesUtils.licenseState < 3) {
        toast(context, "未实名认证")
        return
    }
    if (preferencesUtils.companyState != 3 && preferencesUtils.companyState != 5) {
        toast(context, "企业未认证")
        return
    }
    callback()
}

/**
 * licenseState is checked first, so licenseState 2 with companyState 0 goes to
 * CertificationActivity rather than business registration. After that, companyState 0 or 2 opens
 * BusinessRegisterActivity, 1 or a negative value opens BusinessActivity, and 3 or more runs the
 * callback.
 */
fun checkState(context: Context, callback: () -> Unit) {
    val preferencesUtils = SharedPreferencesUtils(context)
    if (preferencesUtils.licenseState < 3) {
        context.startActivity(Intent(context, CertificationActivity::class.java))
    } else if (preferencesUtils.companyState < 3) {
        if (preferencesUtils.companyState == 0 || preferencesUtils.companyState == 2) {
            context.startActivity(Intent(context, BusinessRegisterActivity::class.java))
        } else {
            context.startActivity(Intent(context, BusinessActivity::class.java))
        }
    } else {
        callback()
    }
}
