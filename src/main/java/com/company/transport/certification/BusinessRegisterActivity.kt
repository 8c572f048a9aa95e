/*
 * Runs the screen where a business uploads its business licence and road transport permit for
 * review. On start it registers callbacks with the OCR and business view models, then loads any
 * saved record, which fills the contact field and the images and reruns OCR on the saved licence.
 * Each upload dialog result either sends the licence image to OCR or adds a permit entry. The OCR
 * callback copies the recognised fields into `BusinessEntity`. `viewModel.ids` holds the photo id
 * for the licence in slot 0 and for the permit in slot 1, and `viewModel.type` selects which slot
 * an upload goes to.
 */
package com.company.transport.certification

import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.onTextChanged
import com.company.core.util.getInt
import com.company.core.util.getLong
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogOrcUpload
import com.company.transport.entity.toJsonString
import com.company.transport.util.OBSViewModel
import com.company.transport.util.OCRViewModel
import java.text.SimpleDateFormat

class BusinessRegisterActivity : BaseActivity(R.layout.activity_business_register) {

    lateinit var viewModel: BusinessViewModel
    lateinit var obsModel: OBSViewModel
    lateinit var dialog: DialogOrcUpload
    lateinit var ocrModel: OCRViewModel
    /**
     * Set to true only after an OCR result has been applied. It is cleared by the second callback
     * passed to `showDialog`, and it gates the confirm button highlight in the OCR callback.
     */
    var uploaded = false
    /**
     * Stays 0 until a saved record is loaded, and `onSubmit` uses it to choose between a new
     * submission and an update.
     */
    var id: Long = 0
    /**
     * Stays -1 until the record loads; a loaded value of 2 hides the confirm button and locks the
     * contact field.
     */
    var licenseAgentStatus = -1

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(BusinessViewModel::class.java)
        obsModel = ViewModelProvider(this).get(OBSViewModel::class.java)
        ocrModel = ViewModelProvider(this).get(OCRViewModel::class.java)

        // Starts at status 0 so the view model has a state before the record arrives; the loaded
        // `licenseAgentStatus` replaces it.
        viewModel.setStatus(0)

        ocrModel.businessLicense.callback { ocr ->
            log(ocr.toJsonString())

            // Joins the three OCR region parts with commas; for example, province A, city B and
            // district C give "A,B,C".
            viewModel.businessEntity.setEntityString(BusinessEntity::address, "${ocr.enterprise_PROVINCE},${ocr.enterprise_CITY},${ocr.enterprise_DISTRICT}")
            viewModel.businessEntity.setEntityString(BusinessEntity::businessScope, ocr.enterprise_SCOPE)
            viewModel.businessEntity.setEntityString(BusinessEntity::corporationName, ocr.enterprise_OWNER)
            viewModel.businessEntity.setEntityString(BusinessEntity::creditCode, ocr.enterprise_ID)
            viewModel.businessEntity.setEntityString(BusinessEntity::fullAddress, ocr.enterprise_REGISTER_ADDRESS)
            viewModel.businessEntity.setEntityString(BusinessEntity::fullAddressCoordinate, ocr.enterprise_REGISTER_ADDRESS_GPS)
            viewModel.businessEntity.setEntityString(BusinessEntity::name, ocr.enterprise_NAME_CH)
            viewModel.businessEntity.setEntityString(BusinessEntity::type, ocr.enterprise_TYPE)
            val enterprise_VALID_DATE_END = ocr.enterprise_VALID_DATE_END
            // The parse call only checks the date shape: if it throws, the date stays empty. If it
            // passes, the characters are replaced, so "2020年01月05日" becomes "2020-01-05".
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日")
            var endDate = ""
            try {
                dateFormat.parse(enterprise_VALID_DATE_END)
                endDate = enterprise_VALID_DATE_END.replace("年", "-").replace("月", "-").replace("日", "")
            } catch ( e : Exception){}

            var startDate = ""
            val enterprise_VALID_DATE_START = ocr.enterprise_VALID_DATE_START
            try {
                dateFormat.parse(enterprise_VALID_DATE_START)
                startDate = enterprise_VALID_DATE_START.replace("年", "-").replace("月", "-").replace("日", "")
            } catch ( e : Exception){}

            val enterprise_ORGANIZATION = ocr.enterprise_ORGANIZATION
            // Builds the type "005" entry from the photo id in `ids[0]`, so that slot must already
            // be filled by the dialog or the loaded record. It also strips "无" from the end date,
            // then stores the entry under `licenseType` "005".
            val license = License("005", viewModel.ids[0].toString(),
                    ocr.enterprise_ID, enterprise_ORGANIZATION,
                    endDate.replace("无",""), startDate)
            viewModel.businessEntity.setEntityListItem(BusinessEntity::licenseVos, license, "licenseType", "005")
            uploaded = true
            // Only highlights the button and never resets it here, so a later failed check still
            // leaves it blue.
            if (viewModel.canSubmit() && uploaded) {
                findViewById<Button>(R.id.bn_confirm).setBackgroundResource(R.drawable.bk_blue_corner4)
            }
        }

        // The callback is registered before `initBusiness()` so that the first response is not
        // missed.
        viewModel.business.callback {
            log(it)
            id = it.getLong("id")
            findViewById<EditText>(R.id.et_contact).setText(it.getString("consumerServicePhone"))
            // For each saved licence, a non-empty review comment is shown in the tips bar, and the
            // photo id goes into the matching `ids` slot.
            it.getAsJsonArray("licenseVos").forEach {
                it.asJsonObject.apply {
                    val imgUrl = getString("photosUrl")

                    // Review feedback for a rejected license
                    val comment = getString("comment")
                    if (comment.isNotEmpty()) {
                        findViewById<TextView>(R.id.tx_tips).text = comment
                        findViewById<LinearLayout>(R.id.ly_tips).visibility = View.VISIBLE
                    }

                    // 005: business license, 006: road transport operating permit
                    val photo = getString("licenseType") ?: ""
                    if (photo == "005") {
                        Glide.with(this@BusinessRegisterActivity).load(imgUrl)
                            .into(findViewById<ImageView>(R.id.im_yyzz))
                        // Rerunning OCR on the stored image sends the saved licence back through
                        // the OCR callback above, which fills the entity again.
                        ocrModel.businessLicense(imgUrl)
                        viewModel.ids[0] = this.getInt("photos")
                    } else if (photo == "006") {
                        Glide.with(this@BusinessRegisterActivity).load(imgUrl)
                            .into(findViewById<ImageView>(R.id.im_dlys))
                        viewModel.ids[1] = this.getInt("photos")
                    }
                }
            }
            licenseAgentStatus = it.getInt("licenseAgentStatus")
            viewModel.setStatus(licenseAgentStatus)
            // Status 2 locks the form; any other status shows the confirm button again.
            if (it.getInt("licenseAgentStatus") == 2) {
                findViewById<Button>(R.id.bn_confirm).visibility = View.GONE
                findViewById<EditText>(R.id.et_contact).isEnabled = false
            } else {
                findViewById<Button>(R.id.bn_confirm).visibility = View.VISIBLE
            }
        }.initBusiness()
    }

    override fun initViews() {
        // The first callback turns the upload key into an Int for `setId`. The second picks the
        // target from `viewModel.type`: 0 shows the licence and runs OCR, and any other value
        // shows the permit and adds a "006" entry with `ids[1]`.
        dialog = DialogOrcUpload(obsModel, { key -> viewModel.setId(key.toInt()) }, { url, ids ->
            when (viewModel.type.value) {
                0 -> {
                    Glide.with(this).load(url).into(findViewById<ImageView>(R.id.im_yyzz))
                    ocrModel.businessLicense(url)
                }
                else -> {
                    Glide.with(this).load(url).into(findViewById<ImageView>(R.id.im_dlys))
                    viewModel.businessEntity.setEntityListItem(BusinessEntity::licenseVos, License("006", viewModel.ids[1].toString()))
                }
            }
        }, this, R.layout.dialog_idcard)

        dialog.init()

        // Every edit writes the phone into the entity; unlike the OCR path, the highlight here
        // does not check `uploaded`.
        findViewById<EditText>(R.id.et_contact).onTextChanged {
            viewModel.businessEntity.setEntityString(BusinessEntity::consumerServicePhone, it)
            if (viewModel.canSubmit()) {
                findViewById<Button>(R.id.bn_confirm).setBackgroundResource(R.drawable.bk_blue_corner4)
            }
        }
    }

    @OnClick(id = "bn_all_yyzz")
    fun showUploadFront() {
        showUploadDialog(0)
    }

    @OnClick(id = "bn_all_dlys")
    fun showUploadReverse() {
        showUploadDialog(1)
    }

    @OnClick(id = "bn_confirm")
    fun onSubmit() {
        // `check()` returns an empty string when the entity is complete; otherwise its message is
        // shown as a toast.
        val errorMsg = viewModel.businessEntity.value().check()
        if (errorMsg.isEmpty()) {
            //提交
            if (id == 0L) {
                viewModel.commit.callback { code, msg ->
                    if (code == 200) {
                        toast("提交成功,请等待审核")
                        finish()
                    } else {
                        toast(msg)
                    }
                }.submit()
            } else {
                viewModel.commit.callback { code, msg ->
                    log(code, msg)
                    if (code == 200) {
                        toast("提交成功,请等待审核")
                        finish()
                    } else {
                        toast(msg)
                    }
                }.updateBusiness()
            }
        } else {
            toast(errorMsg)
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    private fun showUploadDialog(type: Int) {
        // The type is set before the `canUpload()` check, so it changes even when the dialog is
        // not shown.
        viewModel.type.value = type
        if (!viewModel.canUpload()) {
            return;
        }
        when (type) {
            0 -> {
                // Customises the shared dialog layout for the licence with its sample image, title
                // and tips.
                dialog.init {
                    it.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bk_yyzz))
                    it.findViewById<TextView>(R.id.tx_title).text = "请上传营业执照照片"
                    it.findViewById<TextView>(R.id.tx_tips).text = "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"
                }
                // The second lambda clears `uploaded`, so OCR must finish again before the button
                // can be highlighted.
                dialog.showDialog(null, {
                    uploaded = false
                }, findViewById<ImageView>(R.id.im_yyzz))
            }
            1 -> {
                // Applies the same layout changes for the permit, using its own sample image and
                // title.
                dialog.init {
                    it.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bk_dlys))
                    it.findViewById<TextView>(R.id.tx_title).text = "请上传道路运输经营许可证照片"
                    it.findViewById<TextView>(R.id.tx_tips).text = "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"
                }
                dialog.showDialog(null, {
                    uploaded = false
                }, findViewById<ImageView>(R.id.im_dlys))
            }
        }
    }

}
