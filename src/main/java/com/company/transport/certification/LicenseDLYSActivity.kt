/*
 * Lets a user view and re-upload the photo of one license entry from a business JSON passed in the
 * "data" intent extra, then submits the whole object. initViews needs obsModel from initViewModel
 * to build the upload dialog. It keeps the first licenseVos entry not of type 005 in license, or
 * appends a new 006 entry, so the dialog's photo callback writes straight into data, which
 * onSubmit sends.
 */
package com.company.transport.certification

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogOrcUpload
import com.company.transport.util.OBSViewModel
import com.company.transport.util.OCRViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class LicenseDLYSActivity: BaseActivity(R.layout.activity_license_dlys) {
    lateinit var businessViewModel: BusinessViewModel
    lateinit var ocrModel: OCRViewModel
    lateinit var obsModel: OBSViewModel
    lateinit var dialog:DialogOrcUpload
    var id = ""
    /**
     * Refers to an element inside data's array, so edits here reach the submitted JSON.
     */
    var license: JsonObject? = null
    var data=JsonObject()

    override fun initViewModel() {
        obsModel = ViewModelProvider(this)[OBSViewModel::class.java]
        ocrModel = ViewModelProvider(this)[OCRViewModel::class.java]
        businessViewModel = ViewModelProvider(this)[BusinessViewModel::class.java]
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        // The first callback stores its value as the license's photos; the second shows the image
        // at url and enables the confirm button.
        dialog = DialogOrcUpload(obsModel, {
            id = it
            license?.addProperty("photos", id)
        }, { url, _ ->
            Glide.with(this)
                .load(url)
                .into(findViewById<ImageView>(R.id.im_dlys))
            findViewById<View>(R.id.bn_confirm).apply {
                isEnabled = true
                setBackgroundResource(R.drawable.bk_blue_corner4)
            }
        }, this, R.layout.dialog_idcard, findViewById(R.id.im_dlys))
        dialog.init()
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject
        val licenses = data["licenseVos"].asJsonArray
        val it = licenses.iterator()
        // Entries of type 005 are skipped; the last one skipped is removed from the list
        var i = -1
        // index advances only on skipped entries, which still matches real positions because the
        // loop stops at the first non-005 entry.
        var index = 0
        while (it.hasNext()) {
            val be: JsonObject = it.next().asJsonObject
            if (be.getString("licenseType") == "005") {
                i = index
                index++
                continue
            }
            license = be
            val comment = be.getString("comment")
            val status = be.getInt("status")
            if (comment.isNotEmpty()) {
                findViewById<View>(R.id.layout_tips)
                    .visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tips)
                    .text = comment
                // Status 4 or above switches the tip icon to red.
                if (status >= 4) {
                    findViewById<ImageView>(R.id.im_tips_icon)
                        .setBackgroundResource(R.drawable.tips_red)
                }
            }
            findViewById<ImageView>(R.id.im_dlys)
                .setIcon(be.getString("photosUrl"))
            break
        }
        // Removal waits until iteration ends. E.g. types [005, 005, 001] give i = 1, dropping the
        // second 005.
        if (i > -1) licenses.remove(i)
        // With no usable entry, a new 006 entry goes into data's array so the photo id still
        // reaches the submission.
        if (license == null) license = JsonObject().apply {
            addProperty("licenseType","006")
            licenses.add(this)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showUploadDialog(){
        dialog.init{
            it.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bk_dlys))
            it.findViewById<TextView>(R.id.tv_title).text = "请上传道路运输经营许可证照片"
            it.findViewById<TextView>(R.id.tv_desc).text = """
                    |保证证件四角可见，无遮挡，无反光；
                    |主要信息清晰、无涂改
            """.trimMargin()
        }
        dialog.showDialog()
    }

    @OnClick(id = "bn_all_dlys")
    fun onDialog(){
        showUploadDialog()
    }

    @OnClick(id = "bn_back")
    fun onBack(){ finish() }

    @OnClick(id = "bn_confirm")
    fun onSubmit(){
        data.remove("logo")
        // Code 200 opens the success screen and closes this one; otherwise the returned message is
        // toasted.
        businessViewModel.commit.callback { c: Int, m: String ->
            if (c == 200) {
                startActivity(
                    Intent(this, SuccessActivity::class.java)
                        .putExtra("title", "提交成功")
                        .putExtra("content", "您已提交道路运输经营许可证\n请耐心等待审核")
                        .putExtra("back", "返回我的企业")
                )
                finish()
            } else toast(m)
        }.updateBusiness(data)
    }
}
