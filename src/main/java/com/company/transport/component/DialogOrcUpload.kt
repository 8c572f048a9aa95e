/*
 * Shows a bottom-sheet dialog for taking a photo or picking one image from the gallery, previews
 * the chosen image in an optional ImageView and uploads its path through OBSViewModel. init()
 * connects the view model's observers in a chain: obsData sets up OBSUtil and feeds its result to
 * obsCall, and each obsCall result asks for a URL that is passed to imageCallback. uploadDialog is
 * lateinit and only created in init(), so init() must have run before init(request) or showDialog
 * is called.
 */
package com.company.transport.component

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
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

class DialogOrcUpload(
    private val obsViewModel: OBSViewModel,
    val uploadCallback : (id:String) -> Unit,
    val imageCallback: (id: String ,tag : Any?) -> Unit,
    val activity: Activity,
    @LayoutRes val layoutId: Int,
    val imageView: ImageView? = null
) : Widget(activity) {
    lateinit var uploadDialog: BottomDialog
    /**
     * Set to 0 when the camera button is used and 1 for the album button.
     */
    var type = 0
    /**
     * Stored by showDialog and handed back with each URL to imageCallback, so a caller can tell
     * which request a URL belongs to. The next showDialog call overwrites it.
     */
    var data:Any? = null
    var iconView:ImageView? = null


    override fun init() {
        uploadDialog = BottomDialog(context, layoutId)
        iconView = imageView
        // obsData results configure OBSUtil, and the value OBSUtil produces is passed on to
        // obsCall.
        obsViewModel.obsData.callback {
            OBSUtil.init(context, it) {
                obsViewModel.obsCall(it)
            }
        }
        obsViewModel.url.callback {
            imageCallback(it, data)
        }

        // Each upload result reports its id to uploadCallback and requests the URL for that id,
        // which reaches imageCallback through the url observer above.
        obsViewModel.obsCall.callback {
            obsViewModel.getUrl(it.id)
            uploadCallback(it.id)
        }
    }

    /**
     * Gives the caller the dialog's view for its own setup. It needs the dialog that init()
     * creates.
     */
    fun init(request: (View) -> Unit) {
        request(uploadDialog.view)
    }

    fun showDialog(data: Any? = null,callback: (() -> Unit)? = null, imageView: ImageView? = null) {
        this.data = data
        // An imageView argument replaces the constructor's imageView for this call. Without one,
        // the constructor's imageView is used for the preview.
        this.iconView = imageView ?: this.imageView
        // The button handlers are set again on every call, so they capture this call's callback.
        // The camera and album buttons both run callback first, then record type, start the picker
        // and close the dialog.
        uploadDialog.init{ view ->
            val bnTake = view.findViewById<View>(R.id.bn_take)
            bnTake.onClick {
                callback?.invoke()
                type = 0
                requestTakePhoto()
                uploadDialog.close()
            }
            val bnAlbum = view.findViewById<View>(R.id.bn_album)
            bnAlbum.onClick {
                callback?.invoke()
                type = 1
                requestAlbum()
                uploadDialog.close()
            }
            val bnCancel = view.findViewById<View>(R.id.bn_cancel)
            bnCancel.onClick {
                uploadDialog.close()
            }
        }
        uploadDialog.show()
    }

    fun requestTakePhoto() {
        // The camera opens only when PermissionUtil.check returns true for all three permissions.
        // Otherwise this call does nothing.
        if (PermissionUtil.check(
                activity,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            _requestTakePhoto()
        }
    }

    private fun _requestTakePhoto() {
        PictureSelector.create(activity)
            .openCamera(SelectMimeType.ofImage())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // Only the first returned item is used. If iconView is set, the image is
                    // loaded into it as a preview before its path is uploaded.
                    val media = result?.get(0)
                    if (iconView != null) {
                        Glide.with(context)
                            .load(media?.path)
                            .into(iconView!!)
                    }
                    obsViewModel.upload(media?.path!!)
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
                Manifest.permission.READ_EXTERNAL_STORAGE)
            ) {
            _requestAlbum()
        }
    }

    /**
     * Works like the camera path, but the gallery is limited to selecting a single image and uses
     * the Glide engine to show thumbnails.
     */
    fun _requestAlbum(){
        //相册相关
        PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine()).setSelectionMode(SelectModeConfig.SINGLE)
            .forResult(object : OnResultCallbackListener<LocalMedia>{
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    val media = result?.get(0)
                    if (iconView != null) {
                        Glide.with(context)
                            .load(media?.path)
                            .into(iconView!!)
                    }
                    obsViewModel.upload(media?.path!!)
                }

                // Cancelling leaves the preview, data and type unchanged and uploads nothing.
                override fun onCancel() {

                }
            })
    }

}
