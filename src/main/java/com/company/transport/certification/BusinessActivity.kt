package com.company.transport.certification

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.setIcon
import com.company.transport.R
import com.google.gson.JsonObject

/**
 * 我的企业: the company record (BusinessViewModel.initBusiness, info of the stored companyId) with
 * its certification state and its two licences, business licence "005" and road transport
 * operating permit "006". A licence that may be uploaded again (status 0, 3, 4 or 5, the rule of
 * the other certification screens) offers 重新上传, which opens LicenseYYZZActivity or
 * LicenseDLYSActivity with the whole record as the extra "data".
 */
class BusinessActivity : BaseActivity(R.layout.activity_business) {

    lateinit var viewModel: BusinessViewModel

    /**
     * The record last loaded, handed on as "data" to the licence screens.
     */
    var data = JsonObject()

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[BusinessViewModel::class.java]
    }

    override fun initViews() {
    }

    /**
     * Loaded on every resume, so a licence uploaded again shows its new state on return.
     */
    override fun onResume() {
        super.onResume()
        viewModel.business.callback {
            data = it
            findViewById<ImageView>(R.id.im_logo).setIcon(it.getString("logo"))
            findViewById<TextView>(R.id.tx_name).text = it.getString("name")
            findViewById<TextView>(R.id.tx_status).setStatus(it.getInt("licenseAgentStatus"))
            findViewById<TextView>(R.id.tx_creditCode).text = it.getString("creditCode")
            findViewById<TextView>(R.id.tx_corporationName).text = it.getString("corporationName")
            findViewById<TextView>(R.id.tx_type).text = it.getString("type")
            findViewById<TextView>(R.id.tx_fullAddress).text = it.getString("fullAddress")
            findViewById<TextView>(R.id.tx_businessScope).text = it.getString("businessScope")
            findViewById<TextView>(R.id.tx_phone).text = it.getString("consumerServicePhone")
            // A licence missing from the record shows as not uploaded (status 0).
            var yyzz = JsonObject()
            var dlys = JsonObject()
            if (it.has("licenseVos") && it["licenseVos"].isJsonArray) {
                it.getAsJsonArray("licenseVos").forEach { element ->
                    val license = element.asJsonObject
                    when (license.getString("licenseType")) {
                        "005" -> yyzz = license
                        "006" -> dlys = license
                    }
                }
            }
            showLicense(yyzz, R.id.im_yyzz, R.id.tx_yyzz_status, R.id.ly_yyzz_tips, R.id.tx_yyzz_tips, R.id.bn_yyzz)
            showLicense(dlys, R.id.im_dlys, R.id.tx_dlys_status, R.id.ly_dlys_tips, R.id.tx_dlys_tips, R.id.bn_dlys)
        }.initBusiness()
    }

    private fun showLicense(license: JsonObject, image: Int, status: Int, tipsLayout: Int, tips: Int, upload: Int) {
        findViewById<ImageView>(image).setIcon(license.getString("photosUrl"))
        val state = license.getInt("status")
        findViewById<TextView>(status).setStatus(state)
        // The review comment (a rejection reason) is shown when there is one.
        val comment = license.getString("comment")
        findViewById<View>(tipsLayout).visibility = if (comment.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(tips).text = comment
        findViewById<View>(upload).visibility =
            if (state == 0 || state == 3 || state == 4 || state == 5) View.VISIBLE else View.GONE
    }

    /**
     * 0 未上传, 1 and 2 待审核, 3 已认证, 4 已驳回, 5 已过期.
     */
    private fun TextView.setStatus(status: Int) {
        when (status) {
            1, 2 -> {
                text = "待审核"
                setTextColor(getColor(R.color.not_certify))
            }
            3 -> {
                text = "已认证"
                setTextColor(getColor(R.color.green))
            }
            4 -> {
                text = "已驳回"
                setTextColor(getColor(R.color.red_3))
            }
            5 -> {
                text = "已过期"
                setTextColor(getColor(R.color.red_3))
            }
            else -> {
                text = "未上传"
                setTextColor(getColor(R.color.gray_0))
            }
        }
    }

    @OnClick(id = "bn_yyzz")
    fun onUploadYYZZ() {
        startActivity(Intent(this, LicenseYYZZActivity::class.java).putExtra("data", data.toString()))
    }

    @OnClick(id = "bn_dlys")
    fun onUploadDLYS() {
        startActivity(Intent(this, LicenseDLYSActivity::class.java).putExtra("data", data.toString()))
    }

    @OnClick(id = "bn_help")
    fun onHelp() {
        startActivity(Intent(this, UploadHelpActivity::class.java))
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }
}
