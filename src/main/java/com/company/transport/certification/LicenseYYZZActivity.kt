/*
 * Shows and resubmits the business-license entry (licenseType "005") of an enterprise record
 * passed in as JSON through the "data" extra. initViews parses that record, finds or creates the
 * 005 entry in its licenseVos array and keeps it in license. The upload dialog reports a photo id
 * and an image url, and the url is sent to OCR. The OCR result fills both data and license and
 * enables the confirm button. Submitting sends the whole data object, which holds license inside
 * its array, to updateBusiness.
 */
package com.company.transport.certification

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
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
import java.text.SimpleDateFormat

class LicenseYYZZActivity : BaseActivity(R.layout.activity_license_yyzz) {
    lateinit var dialog: DialogOrcUpload
    lateinit var ocrModel: OCRViewModel
    lateinit var obsModel: OBSViewModel
    lateinit var businessViewModel: BusinessViewModel
    /**
     * Points at the 005 object inside data's licenseVos array, so writes to it are carried in data
     * when it is submitted; it is null until initViews runs.
     */
    var license: JsonObject? = null
    /**
     * Holds the value the upload dialog's first callback reports; it is written into license as
     * photos when OCR succeeds.
     */
    var id: String = ""
    var data = JsonObject()

    override fun initViewModel() {
        obsModel = ViewModelProvider(this)[OBSViewModel::class.java]
        ocrModel = ViewModelProvider(this)[OCRViewModel::class.java]
        businessViewModel = ViewModelProvider(this)[BusinessViewModel::class.java]
        // On a recognized license, copies the enterprise fields onto the top-level data and copies
        // the dates, issuer and photo id onto license, then enables confirm, so submitting is only
        // possible after a success here.
        ocrModel.businessLicense
            .callback({
                var issueTime =""
                val format = SimpleDateFormat("yyyy年MM月dd日")
                // Province, city and district are joined with commas, so parts A, B and C give
                // "A,B,C".
                data.addProperty("address","${it.enterprise_PROVINCE},${it.enterprise_CITY},${it.enterprise_DISTRICT}")
                data.addProperty("businessScope",it.enterprise_SCOPE)
                data.addProperty("corporationName",it.enterprise_OWNER)
                data.addProperty("creditCode",it.enterprise_ID)
                data.addProperty("fullAddress",it.enterprise_REGISTER_ADDRESS)
                data.addProperty("fullAddressCoordinate",it.enterprise_REGISTER_ADDRESS_GPS)
                data.addProperty("name",it.enterprise_NAME_CH)
                data.addProperty("type",it.enterprise_TYPE)
                // Dates like "2020年01月02日" become "2020-01-02"; unparsable ones stay empty
                val deadline = it.enterprise_VALID_DATE_END
                var deadline2 =""
                try {
                    // parse is only a check: if it throws, deadline2 stays empty; on success the
                    // original string is rewritten by character replacement, not formatted from
                    // the parsed date.
                    format.parse(deadline)
                    deadline2= deadline.replace("年", "-").replace("月", "-").replace("日", "")
                }catch (e:Exception){
                }
                val issueTime2 = it.enterprise_VALID_DATE_START
                try {
                    format.parse(issueTime2)
                    issueTime= issueTime2.replace("年", "-").replace("月", "-").replace("日", "")
                }catch (e:Exception){
                }
                val issueDepartment = it.enterprise_ORGANIZATION
                license?.addProperty("licenseType","005")
                license?.addProperty("photos",id)

                license?.addProperty("serialNumber",it.enterprise_ID)
                license?.addProperty("issueDepartment",issueDepartment)
                // Any "无" left in the converted deadline is removed before it is stored.
                license?.addProperty("deadline",deadline2.replace("无",""))
                license?.addProperty("issueTime",issueTime)
                findViewById<Button>(R.id.bn_confirm).isEnabled = true
                findViewById<Button>(R.id.bn_confirm).setBackgroundResource(R.drawable.bk_blue_corner4)

            }, { code, message ->
                if(code != 200) {
                    findViewById<Button>(R.id.bn_confirm).isEnabled = false
                    findViewById<Button>(R.id.bn_confirm).setBackgroundResource(R.drawable.bk_lightgray_corner)
                    toast(message)
                }
            })
    }

    override fun initViews() {

        // The first callback stores the reported id; the second shows the uploaded image from its
        // url and starts business-license recognition on that same url.
        dialog = DialogOrcUpload(obsModel,{
            id = it
        },{ url, _ ->
            Glide.with(this).load(url).into(findViewById<ImageView>(R.id.im_yyzz))
            ocrModel.businessLicense(url)
        }, this, R.layout.dialog_idcard, findViewById(R.id.im_yyzz))
        dialog.init()
        // Replaces the empty default object; the extra is expected to be a JSON object containing
        // a licenseVos array.
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject
        val licenseList = data.getAsJsonArray("licenseVos")
        var position = -1
        licenseList.forEachIndexed { index, element ->
            val _license = element.asJsonObject
            // For the 005 entry, a non-empty comment shows the refusal card with that text, and a
            // status of 4 or more also switches the failure icon to the red tip.
            if (getString(_license, "licenseType") == "005") {
                license = _license
                val comment = getString(_license, "comment")
                val status = getInt(_license, "status")
                if (!comment.isNullOrEmpty()) {
                    findViewById<View>(R.id.cd_refuse).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tx_verify).text = comment
                    if (status >= 4) {
                        findViewById<ImageView>(R.id.failure)
                            .setBackgroundResource(R.drawable.tips_red)
                    }
                }
                val iv = findViewById<ImageView>(R.id.im_yyzz)
                iv.setIcon(getString(_license, "photosUrl"))
            } else {
                position = index
            }
        }
        if (position > -1) {
            licenseList.remove(position)
        }
        // With no 005 entry in the list, a new one is appended, so license always sits inside
        // data's array before any OCR result or submit.
        if(license == null){
            val obj = JsonObject()
            obj.addProperty("licenseType", "005")
            licenseList.add(obj)
            license = obj
        }
    }
    /**
     * Fills the dialog's view with the license sample image and the upload hint texts before
     * showing it.
     */
    fun showUploadDialog(){
        dialog.init { view->
            val icon = BitmapFactory.decodeResource(this.resources, R.drawable.bk_yyzz)
            view.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(icon)
            view.findViewById<TextView>(R.id.im_type_desp).text = "请上传营业执照照片"
            view.findViewById<TextView>(R.id.desp).text  = "保证证件四角可见，无遮挡，无反光；\n" +
                    "主要信息清晰、无涂改"
        }
        dialog.showDialog()
    }

    @OnClick(id = "bn_all_yyzz")
    fun onDialog(){
        showUploadDialog()

    }
    @OnClick(id = "bn_back")
    fun onBack(){
        finish()
    }
    @OnClick(id = "bn_confirm")
    fun onSubmit(){
        // Drops logo from the payload; the whole data object, including the license entry, is what
        // updateBusiness receives.
        data.remove("logo")
        businessViewModel.commit
            .callback { code, message ->
                if(code == 200){
                    startActivity(Intent(this, SuccessActivity::class.java).apply {
                        putExtra("title", "提交成功")
                        putExtra("content", "您已提交营业执照，请耐心等待审核")
                        putExtra("back", "返回我的企业")
                    })
                    finish()
                }else{
                    toast(message)
                }
            }.updateBusiness(data)
    }
}
