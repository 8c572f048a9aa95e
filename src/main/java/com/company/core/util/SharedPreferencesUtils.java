/*
 * Stores session values in one private SharedPreferences file. Each getter reads straight from the
 * file and each setter writes immediately, so nothing is cached and separate instances see the
 * same values. Strings and ints pass through two reader and two writer helpers that fix the
 * defaults.
 */
package com.company.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session kept between starts: token, the user's and company's states, the share info and the
 * search histories. A Java bean, so Kotlin callers may use both {@code token} and {@code getToken()}.
 */
public class SharedPreferencesUtils {
    /**
     * The file name shared by every instance; changing it leaves the values already stored under
     * the old name unread.
     */
    private static final String NAME = "transport_user";
    private final SharedPreferences sp;

    public SharedPreferencesUtils(Context context) {
        // The application context is used, so keeping an instance does not hold on to an activity
        // passed in.
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key never set reads as "" here and as 0 in num, so callers see an empty string or zero,
     * never null, for a missing value.
     */
    private String str(String key) { return sp.getString(key, ""); }
    private int num(String key) { return sp.getInt(key, 0); }
    /**
     * apply() saves in the background without blocking. Each setter uses its own edit. Passing
     * null to putString removes the key, so setToken(null) later reads "".
     */
    private void put(String key, String value) { sp.edit().putString(key, value).apply(); }
    private void put(String key, int value) { sp.edit().putInt(key, value).apply(); }

    public String getToken() { return str("token"); }
    public void setToken(String token) { put("token", token); }
    public String getUid() { return str("uid"); }
    public void setUid(String uid) { put("uid", uid); }
    public String getUserName() { return str("userName"); }
    public void setUserName(String userName) { put("userName", userName); }
    public int getUserId() { return num("userId"); }
    public void setUserId(int userId) { put("userId", userId); }
    public String getMobile() { return str("mobile"); }
    public void setMobile(String mobile) { put("mobile", mobile); }
    public int getLicenseState() { return num("licenseState"); }
    public void setLicenseState(int licenseState) { put("licenseState", licenseState); }
    /** 1 when the user has a password set, 0 when not. */
    public int getPassword() { return num("password"); }
    /**
     * Returns the same stored int as getPassword, 1 or 0, not a boolean.
     */
    public int isPassword() { return getPassword(); }
    public void setPassword(int password) { put("password", password); }
    public String getHeadPortraitUrl() { return str("headPortraitUrl"); }
    public void setHeadPortraitUrl(String url) { put("headPortraitUrl", url); }
    public String getHeadPortrait() { return str("headPortrait"); }
    public void setHeadPortrait(String headPortrait) { put("headPortrait", headPortrait); }
    public int getCompanyState() { return num("companyState"); }
    public void setCompanyState(int companyState) { put("companyState", companyState); }
    public int getCompanyId() { return num("companyId"); }
    public void setCompanyId(int companyId) { put("companyId", companyId); }
    public String getCompanyName() { return str("companyName"); }
    public void setCompanyName(String companyName) { put("companyName", companyName); }
    public int getTransportState() { return num("transportState"); }
    public void setTransportState(int transportState) { put("transportState", transportState); }
    public int getOrderReceivingState() { return num("orderReceivingState"); }
    public void setOrderReceivingState(int state) { put("orderReceivingState", state); }
    public int getTransportAgreeState() { return num("transportAgreeState"); }
    public void setTransportAgreeState(int state) { put("transportAgreeState", state); }
    public String getShareUrl() { return str("shareUrl"); }
    public void setShareUrl(String shareUrl) { put("shareUrl", shareUrl); }
    public String getTitle() { return str("title"); }
    public void setTitle(String title) { put("title", title); }
    public String getContent() { return str("content"); }
    public void setContent(String content) { put("content", content); }
    public String getCityHistory() { return str("cityHistory"); }
    public void setCityHistory(String history) { put("cityHistory", history); }
    public String getWayHistory() { return str("wayHistory"); }
    public void setWayHistory(String history) { put("wayHistory", history); }

    /** Ends the session: the user's and company's values go, the share info and histories stay. */
    public void logout() {
        // Removes 15 keys in a single edit, applied once. After that, the removed getters return
        // "" or 0, as on a first start, while shareUrl, title, content, cityHistory and wayHistory
        // keep their values.
        sp.edit().remove("token").remove("uid").remove("userName").remove("userId").remove("mobile")
                .remove("licenseState").remove("password").remove("headPortraitUrl").remove("headPortrait")
                .remove("companyState").remove("companyId").remove("companyName").remove("transportState")
                .remove("orderReceivingState").remove("transportAgreeState").apply();
    }
}
