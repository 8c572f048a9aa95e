/*
 * Runs the ID-card certification screen. On resume it loads the saved record, shows its two photos
 * and its status, and re-runs OCR on the stored images. Each OCR result fills fields of the entity
 * held by CertificationViewModel and can enable the confirm button. The upload dialog stores the
 * uploaded key as face or back, using `viewModel.type`, then sends the local file to OCR. Confirm
 * joins both keys into `photos` and either updates the loaded record or commits a new one. The
 * `needResume` flag links the dialog to `onResume`, so returning from the picker does not reload
 * the saved record.
 */
package com.company.transport.certification

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.util.formatDate
import com.company.core.util.log
import com.company.core.util.setViewVisible
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogOrcUpload
import com.company.transport.entity.toJsonString
import com.company.transport.util.OBSViewModel
import com.company.transport.util.OCRViewModel
import kotlinx.android.synthetic.main.activity_realname.*

class CertificationActivity : BaseActivity(R.layout.activity_realname) {

    @ObserveViewModel
    lateinit var viewModel: CertificationViewModel

    lateinit var obsModel: OBSViewModel

    lateinit var ocrModel: OCRViewModel

    lateinit var dialog: DialogOrcUpload

    // Set to true whenever either OCR result arrives, and set back to false by the dialog's
    // `showDialog` callback.
    var uploaded = false

    // When false, `onResume` skips the reload and the dialog's file callback skips the local
    // preview. Only the dialog's `showDialog` callback clears it.
    var needResume = true

    var first = true

    // Id of the record loaded in `onResume`. A value of 0 means none was loaded. Any value above 0
    // makes `onConfirm` update that record instead of committing a new one.
    var id: Long = 0L

    override fun onResume() {
        super.onResume()
        if (!needResume)
            return
        // The handler is attached in the same chain before `getLicenseInfo` is called, so the
        // handler is in place before the request starts.
        viewModel.licenseInfoData.callback {
            // Expects exactly "front,back". An empty string splits to one element, so no image is
            // loaded.
            val list = it.photosURL.split(",")
            if (list.size == 2) {
                Glide.with(this).load(list[0]).into(im_id_front)
                Glide.with(this).load(list[1]).into(im_id_reverse)
            }
            if (!it.comment.isNullOrEmpty()) {
                tx_tips.text = it.comment
            }
            viewModel.setStatus(it.status)
            // `photos` holds the stored keys, not URLs. Running them through OCR again refills the
            // entity fields from the saved images.
            val list1 = it.photos.split(",")
            if (list1.size == 2) {
                viewModel.face = list1[0]
                viewModel.back = list1[1]
                ocrModel.idcardFace(viewModel.face)
                ocrModel.idcardBack(viewModel.back)
            }
            // Recorded last, so `onConfirm` later takes the update path.
            id = it.id
        }.getLicenseInfo()
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(CertificationViewModel::class.java)
        obsModel = ViewModelProvider(this).get(OBSViewModel::class.java)
        ocrModel = ViewModelProvider(this).get(OCRViewModel::class.java)

        // Maps the face-side OCR result onto the entity. A sex value of "男" becomes gender 0, and
        // any other value becomes 1. The license type is always "001".
        ocrModel.idcardFace.callback {
            log("识别数据:" + it.toJsonString())
            viewModel.setEntityString(LicenseInfoEntity::serialNumber, it.num)
            viewModel.setEntityString(LicenseInfoEntity::birthday, formatDate(it.birth))
            viewModel.setEntityInt(LicenseInfoEntity::gender, if (it.sex == "男") 0 else 1)
            viewModel.setEntityString(LicenseInfoEntity::holder, it.name)
            viewModel.setEntityString(LicenseInfoEntity::licenseType, "001")
            viewModel.setEntityString(LicenseInfoEntity::fullAddress, it.address)
            uploaded = true
            // The second argument is the side index, 0 for the face. This only enables the button
            // and never disables it again.
            if (viewModel.canSubmit(this@CertificationActivity, 0)) {
                bn_confirm.setBackgroundResource(R.drawable.bk_blue_corner4)
                bn_confirm.isEnabled = true
            }
        }

        ocrModel.idcardBack.callback {
            // The OCR end date fills `deadline` and the start date fills `issueTime`. Both go
            // through `formatDate`.
            viewModel.setEntityString(LicenseInfoEntity::deadline, formatDate(it.end_date))
            viewModel.setEntityString(LicenseInfoEntity::issueTime, formatDate(it.start_date))
            uploaded = true
            if (viewModel.canSubmit(this@CertificationActivity, 1)) {
                bn_confirm.setBackgroundResource(R.drawable.bk_blue_corner4)
                bn_confirm.isEnabled = true
            }
        }
    }

    /**
     * 1、2=待审核 3=已认证 4=已驳回 5=已过期
     */
    @ObserveMethod("status")
    fun observeStatus(status: Int) {
        // Status values 1 and 2 hide the confirm button and both upload panels. Status 3 only
        // shows the label and leaves the buttons as they were. Statuses 4 and 5 show the red tip
        // panel and relabel the confirm button, and only 4 also turns the tip text red. Any other
        // value changes nothing.
        when (status) {
            1, 2 -> {
                ly_tips.visibility = View.GONE
                tx_status.text = "(待审核)"
                tx_status.setTextColor(getColor(R.color.yellow))
                tx_status.visibility = View.VISIBLE
                setViewVisible(View.GONE, bn_confirm, ly_front, ly_reverse)
            }
            3 -> {
                ly_tips.visibility = View.GONE
                tx_status.text = "(已认证)"
                tx_status.setTextColor(getColor(R.color.blue))
                tx_status.visibility = View.VISIBLE
            }
            4 -> {
                ly_tips.visibility = View.VISIBLE
                im_tips.setBackgroundResource(R.drawable.tips_red)
                ly_tips.setBackgroundResource(R.drawable.bk_red_corner)
                tx_status.text = "(已驳回)"
                tx_status.setTextColor(getColor(R.color.red_0))
                tx_status.visibility = View.VISIBLE

                bn_confirm.text = "重新上传"
                bn_confirm.setBackgroundResource(R.drawable.bk_blue_corner4)

                tx_tips.setTextColor(getColor(R.color.red_0))
            }
            5 -> {
                ly_tips.visibility = View.VISIBLE
                im_tips.setBackgroundResource(R.drawable.tips_red)
                ly_tips.setBackgroundResource(R.drawable.bk_red_corner)
                tx_status.text = "(已过期)"
                tx_status.setTextColor(getColor(R.color.red_0))
                tx_status.visibility = View.VISIBLE

                bn_confirm.text = "重新上传"
                bn_confirm.setBackgroundResource(R.drawable.bk_blue_corner4)
            }
        }
    }

    override fun initViews() {
        // The first lambda receives the uploaded key and stores it by the current type: 0 sets
        // `face` and any other value sets `back`. The second lambda receives the local file path,
        // previews it and starts OCR on that file.
        dialog = DialogOrcUpload(obsModel, {
            when (viewModel.type.value) {
                0 -> viewModel.face = it
                else -> viewModel.back = it
            }
        }, { filePath, pos ->
            when (viewModel.type.value) {
                0 -> {
                    if (needResume) {
                        Glide.with(this).load(filePath).into(im_id_front)
                    }
                    ocrModel.idcardFace(filePath)
                }
                else -> {
                    if (needResume) {
                        Glide.with(this).load(filePath).into(im_id_reverse)
                    }
                    ocrModel.idcardBack(filePath)
                }
            }
        }, this, R.layout.dialog_idcard)
        // Plain setup. `showUploadDialog` calls `init` again with a block that sets the text and
        // sample image for each side.
        dialog.init()

    }

    @OnClick(id = "bn_id_front")
    fun showUploadFront() {
        showUploadDialog(0)
    }

    @OnClick(id = "bn_id_reverse")
    fun showUploadReverse() {
        showUploadDialog(1)
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        // Photos are joined as "face,back", the same order that `onResume` splits.
        if (viewModel.canSubmit()) {
            viewModel.setEntityString(
                LicenseInfoEntity::photos, viewModel.face + "," + viewModel.back
            )
            // The result handler is registered before `update` or `commit` runs. Code 200 opens
            // the success screen, and any other code shows the message as a toast.
            viewModel.commit.callback { code, message ->
                if (code == 200) {
                    val intent = Intent(this, SuccessActivity::class.java)
                    intent.putExtra("title", "上传成功")
                    intent.putExtra("content", "身份证已上传成功")
                    intent.putExtra("back", "返回实名认证")
                    startActivity(intent)
                } else {
                    toast(this, message)
                }
            }
            if (id > 0) {
                viewModel.update(id)
            } else {
                viewModel.commit()
            }
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    private fun showUploadDialog(type: Int) {
        // The type is set before `canUpload` runs, so both that check and the dialog callbacks see
        // the side being uploaded.
        viewModel.type.value = type
        if (!viewModel.canUpload()) {
            return
        }
        when (type) {
            0 -> {
                // Fills the dialog with the face-side sample image and instructions before it is
                // shown.
                dialog.init {
                    val id =
                        BitmapFactory.decodeResource(resources, R.drawable.id_front)
                    it.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(id)
                    it.findViewById<TextView>(R.id.tx_title).text = "请上传身份证人像面照片"
                    it.findViewById<TextView>(R.id.tx_tip).text =
                        "保证证件四角可见，无遮挡，无反光；\n姓名、身份证号码等信息清晰、无涂改"
                }
                // Clearing `needResume` here keeps the next `onResume` from overwriting the picked
                // image. The passed `imageView` is the front preview.
                dialog.showDialog(callback = {
                    needResume = false
                    uploaded = false
                }, imageView = im_id_front)
            }
            1 -> {
                // Fills the dialog with the back-side sample image and instructions before it is
                // shown.
                dialog.init {
                    val id =
                        BitmapFactory.decodeResource(resources, R.drawable.id_reverse)
                    it.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(id)
                    it.findViewById<TextView>(R.id.tx_title).text = "请上传身份证国徽面照片"
                    it.findViewById<TextView>(R.id.tx_tip).text =
                        "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"
                }
                // Same as the face case, but it targets the reverse preview.
                dialog.showDialog(callback = {
                    needResume = false
                    uploaded = false
                }, imageView = im_id_reverse)
            }
        }
    }
}
