/*
 * DialogUpload shows a bottom sheet where the user picks the camera or the album, checks
 * permissions, opens PictureSelector and sends each chosen image path to obsViewModel.upload.
 * Results come back through three observers registered in init. An obsData value is handed to
 * OBSUtil.init, whose result feeds obsViewModel.obsCall. An obsCall value yields an id, which
 * triggers getUrl and uploadCallback. A url value reaches imageCallback together with the data
 * stored by showDialog. showDialog needs init to have run first, because uploadDialog is lateinit.
 */
package com.company.transport.component

import android.Manifest
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.core.base.GlideEngine
import com.company.core.base.callback
import com.company.core.component.BottomDialog
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.permission.PermissionUtil
import com.company.transport.R
import com.company.transport.util.OBSUtil
import com.company.transport.util.OBSViewModel
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import java.util.ArrayList

class DialogUpload(
    context: Context, private val obsViewModel: OBSViewModel,
    val uploadCallback: (String) -> Unit,
    val imageCallback: (String, Any?) -> Unit,
    val fragment: Fragment? = null,
    val _activity: Activity? = null,
    val title: String = "上传头像",
    val imageView: ImageView? = null,
    val isCircle: Boolean = false,
    val onClose: (() -> Unit)? = null,
    val multiple: Boolean = false
) : Widget(context) {

    /**
     * Caps the number of images picked in the album only; the camera path returns a single photo.
     */
    var maxSelectNum: Int = 9
    /**
     * Set to 0 before the camera request and to 1 before the album request.
     */
    var type = 0
    var activity: Activity? = null
    /**
     * Holds the value from the latest showDialog call and is passed back with every later url, so
     * a second showDialog before an upload finishes changes what imageCallback receives.
     */
    var data: Any? = null

    fun setSelectNum(num:Int){
        maxSelectNum = num
    }

    override fun init() {
        // Uses the context when it is an Activity, otherwise the _activity argument, which may
        // still be null.
        activity = if (context is Activity) (context as Activity) else _activity
        uploadDialog = BottomDialog(context, R.layout.dialog_photo)
        callback(obsViewModel.obsData) {
            OBSUtil.init(context, it) {
                obsViewModel.obsCall(it)
            }
        }
        callback(obsViewModel.url) {
            imageCallback(it, data)
        }
        // Each obsCall value triggers uploadCallback with its id and starts the url lookup that
        // ends in imageCallback.
        callback(obsViewModel.obsCall) {
            obsViewModel.getUrl(it.id)
            uploadCallback(it.id)
        }
    }

    /**
     * The optional data is stored before the sheet opens, so it travels with this upload's url.
     */
    fun showDialog(data:Any?=null) {
        this.data = data
        // Both buttons close the sheet and call onClose right after starting their request,
        // without waiting for a result.
        uploadDialog.init {
            var v: View = it.findViewById(R.id.bn_take)
            onClick(v) {
                type = 0
                requestTakePhoto()
                uploadDialog.close()
                onClose?.invoke()
            }
            v = it.findViewById(R.id.bn_album)
            onClick(v) {
                type = 1
                requestAlbum()
                uploadDialog.close()
                onClose?.invoke()
            }
            it.findViewById<TextView>(R.id.title).text = title
        }
        uploadDialog.show()
    }

    lateinit var uploadDialog: BottomDialog
    
    fun requestTakePhoto() {
        // Opens the camera only when PermissionUtil.check returns true; otherwise nothing else
        // happens in this method.
        if (PermissionUtil.check(
                activity, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            _requestTakePhoto()
        }
    }

    private fun _requestTakePhoto() {
        PictureSelector.create(activity)
            .openCamera(SelectMimeType.ofImage())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // Only the first returned item is previewed and uploaded.
                    val res = result?.get(0)
                    // The local file is shown in imageView before the upload, cropped to a circle
                    // when isCircle is set.
                    if (imageView != null) {
                        if (isCircle) {
                            Glide.with(context).load(res?.path)
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .into(imageView)

                        } else {
                            Glide.with(context).load(res?.path).into(imageView)

                        }
                    }
                    obsViewModel.upload(res?.path!!)
                }

                override fun onCancel() {
                }

            })
    }

    fun requestAlbum() {
        if (PermissionUtil.check(
                activity,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            _requestAlbum()
        }
    }

    private fun _requestAlbum() {
        // For example, multiple = false with maxSelectNum = 9 still opens the gallery in
        // single-pick mode.
        val multipleSelector =
            if (multiple) SelectModeConfig.MULTIPLE else SelectModeConfig.SINGLE
        PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine()).setSelectionMode(multipleSelector).setMaxSelectNum(maxSelectNum)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    if (result != null)
                        // Each picked image is uploaded separately, so uploadCallback and
                        // imageCallback can fire once per image.
                        for (i in 0 until result.size) {
                            val media = result[i]
                            obsViewModel.upload(media.path)
                        }
                }

                override fun onCancel() {
                }

            })

    }


}
