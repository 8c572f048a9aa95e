/*
 * Runs the appeal form screen. The user picks an appeal type from a fixed option list, types
 * content, may attach up to nine photos, and then submits. The chosen type and photo URLs go into
 * AppealViewModel, and its appealType and photos values are observed back to refresh the order-ID
 * field, the photo grid and the submit button. Upload ids are kept in ids alongside the
 * ViewModel's photo list and are joined into the submit call.
 */
package com.company.transport.appeal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.base.BaseActivity
import com.company.core.component.ColumnLayout
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormItem
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.getStringAppend
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogSelect
import com.company.transport.component.DialogUpload
import com.company.transport.util.OBSViewModel
import com.google.gson.JsonParser

class AppealActivity : BaseActivity(R.layout.activity_appeal) {

    @ObserveViewModel
    lateinit var appealViewModel: AppealViewModel

    lateinit var obsViewModel: OBSViewModel

    lateinit var typeDialog: DialogSelect
    lateinit var uploadDialog: DialogUpload
    lateinit var confirmDialog: ConfirmDialog
    /**
     * Holds upload ids in the order the uploads reported them. An entry is removed by the index
     * that removePhoto returns, so this list must stay in the same order as the ViewModel's
     * photos.
     */
    var ids = arrayListOf<String>()

    /**
     * Both ViewModels are scoped to this activity. This must run before initViews, which passes
     * obsViewModel to the upload dialog.
     */
    override fun initViewModel() {
        appealViewModel = ViewModelProvider(this).get(AppealViewModel::class.java)
        obsViewModel = ViewModelProvider(this).get(OBSViewModel::class.java)
    }

    override fun initViews() {
        //投诉类型
        typeDialog = DialogSelect(this)
        // Each option has a label shown in the dialog and a value code. The value "005" is the one
        // observeAppealType checks to show the order-ID field.
        val options = "[" +
                "{label:功能异常,value:001}," +
                "{label:使用问题,value:002}," +
                "{label:改善建议,value:003}," +
                "{label:投诉客服,value:004}," +
                "{label:订单问题,value:005}]"
        typeDialog.setOptions(JsonParser.parseString(options).asJsonArray, "label", "value")
        // Writing the value into appealType triggers observeAppealType, which updates the order-ID
        // field and re-checks the submit button.
        typeDialog.setCallback { value, label ->
            findViewById<FormItem>(R.id.item_appealType).setContent(label)
            appealViewModel.appealType.value = value.toString()
        }

        //上传图片
        uploadDialog = DialogUpload(
            context = this,
            obsViewModel = obsViewModel,
            uploadCallback = {
                ids.add(it)
            },
            imageCallback = { url, _ ->
                appealViewModel.addPhoto(url)
            },
            title = "上传图片"
        )
        uploadDialog.init()

        //删除照片
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        confirmDialog.init {
            // The dialog's data is the photo URL that createUploadView passed to showByData.
            // Removing that URL returns the index used to drop the matching upload id.
            confirmDialog.initText(
                view = it,
                title = "删除这张照片",
                content = "请确认是否删除此照片?",
                cancelText = "取消",
                confirmText = "确认删除",
                onConfirm = {
                    val rs = appealViewModel.removePhoto(confirmDialog.data.toString())
                    ids.removeAt(rs)
                    confirmDialog.close()
                }
            )
            it.findViewById<View>(R.id.confirm_button).setBackgroundResource(R.drawable.bk_red_corner4)
        }
    }

    /**
     * Builds one 80dp square photo tile. With the default empty pic, no image is loaded. The
     * tile's delete icon opens the confirm dialog with pic as its data.
     */
    private fun createUploadView(pic: String = ""): View {
        val view = LayoutInflater.from(this).inflate(R.layout.component_upload_image, null)
        val image = view.findViewById<ImageView>(R.id.image)
        val delete = view.findViewById<ImageView>(R.id.im_delete)

        val width = DensityUtil.dp2px(80F)
        image.layoutParams.width = width
        image.layoutParams.height = width
        delete.setBackgroundResource(R.drawable.ic_delete_r)
        view.layoutParams = ViewGroup.LayoutParams(width, width)

        if (pic.isNotEmpty()) {
            setIcon(image, pic)
        }

        onClick(delete) {
            confirmDialog.showByData(pic)
        }
        return view
    }

    ///////////////////////////////////////////////////////////////////////////
    // viewModel
    ///////////////////////////////////////////////////////////////////////////

    @ObserveMethod("appealType")
    fun observeAppealType(it: String) {
        // The order-ID field appears only for type "005". check runs again because a newly chosen
        // type may enable submit.
        findViewById<FormItem>(R.id.item_orderId).visibility =
            if (it == "005") View.VISIBLE else View.GONE
        check(findViewById<EditText>(R.id.et_input).text.toString())
    }

    @ObserveMethod("photos")
    fun observePhoto(it: ArrayList<String>) {
        findViewById<ColumnLayout>(R.id.ly_photos).removeAllViews()
        // Each tile is inserted at index 0, so the photos appear in reverse order and the last one
        // in the list shows first.
        it.forEach { pic ->
            findViewById<ColumnLayout>(R.id.ly_photos).addView(createUploadView(pic), 0)
        }

        // For example, with 3 photos the dialog may pick 6 more, and an upload tile is added after
        // the photos. With 9 photos, no upload tile is added.
        uploadDialog.setSelectNum(9 - it.size)
        if (it.size < 9) {
            val view = ImageView(this)
            view.setBackgroundResource(R.drawable.ic_upload)

            val width = DensityUtil.dp2px(80F)
            val params = ViewGroup.LayoutParams(width, width)
            findViewById<ColumnLayout>(R.id.ly_photos).addView(view, params)
            onClick(view) {
                uploadDialog.showDialog()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Click
    ///////////////////////////////////////////////////////////////////////////

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "item_appealType")
    fun onAppealType() {
        typeDialog.show()
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // Empty content submits nothing. Otherwise the upload ids are sent as one comma-joined
        // string, together with the order-ID field's value.
        val content = findViewById<EditText>(R.id.et_input).text.toString()
        if (content.isNotEmpty()) {
            val orderId = findViewById<FormItem>(R.id.item_orderId).getValue()
            appealViewModel.commit.callback { code: Int, msg: String ->
                if (code == 200) {
                    toast(this, "提交成功", handler)
                    finish()
                } else  {
                    toast(this, msg, handler)
                }
            }.commit(content, ids.getStringAppend(","), orderId)
        }
    }

    @OnTextChanged(id = "et_input")
    fun onTextChanged(it: String) {
        check(it)
    }

    fun check(content: String) {
        // Submit is enabled only when a type is chosen and the content is non-empty. appealType
        // must hold a non-null value here, or the !! throws.
        if (appealViewModel.appealType.value!!.isNotEmpty() && content.isNotEmpty()) {
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_blue_corner4)
            findViewById<Button>(R.id.bn_submit).isEnabled = true
        } else {
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_lightgray_corner)
            findViewById<Button>(R.id.bn_submit).isEnabled = false
        }
    }

}
