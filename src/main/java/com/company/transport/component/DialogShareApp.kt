/*
 * Shows a bottom-sheet share dialog with a QR code for the stored share URL, and lets the user
 * share a snapshot of it through sendToHy or sendToPyq. init builds the dialog, binds the @Id
 * views, draws the QR code, calls regToWx and wires the click handlers. Call showDialog only after
 * init, because dialog is lateinit. Each share button checks the storage permission, renders
 * ly_container to a bitmap, saves that bitmap to the gallery, and only then sends it and closes
 * the dialog. Call release to pair the regToWx call made in init.
 */
package com.company.transport.component

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.company.core.annotation.Id
import com.company.core.component.BottomDialog
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.permission.PermissionUtil
import com.company.core.util.DensityUtil
import com.company.core.util.QRCodeUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.initViewByID
import com.company.transport.R
import com.company.transport.util.regToWx
import com.company.transport.util.releaseWx
import com.company.transport.util.sendToHy
import com.company.transport.util.sendToPyq

class DialogShareApp(context: Context) : Widget(context) {

    /**
     * Assigned only in init; calling showDialog earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: BottomDialog
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }
    @Id
    lateinit var ly_container: ViewGroup

    @Id
    lateinit var layout: View

    @Id
    lateinit var bn_hy: View

    @Id
    lateinit var bn_pyq: View

    @Id
    lateinit var im_code: ImageView

    override fun init() {
        dialog = BottomDialog(context, R.layout.dialog_share_app)
        dialog.init {
            initViewByID(it)
            if (preferences.shareUrl != "") {

                // The QR bitmap is square, 128dp converted to pixels on each side, and Glide loads
                // it into im_code.
                val qrSize = DensityUtil.dp2px(128F)
                val bitmapMap = QRCodeUtil.createQRCodeBitmap(preferences.shareUrl, qrSize, qrSize)

                Glide.with(context).load(bitmapMap).into(im_code)
            }
            regToWx(context)
            bn_hy.onClick {
                // The context must be an Activity or this cast throws. Nothing is captured unless
                // the check returns true, and sending waits for the save to succeed.
                if (PermissionUtil.check(
                        context as Activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // The container is captured as it is drawn at tap time, so the snapshot
                    // includes the QR code.
                    val bitmap = getBitmapByView(ly_container)
                    if (saveBitmapGallery(context, bitmap)) {
                        sendToHy(bitmap)
                        dialog.close()
                    }
                }
            }
            bn_pyq.onClick {
                if (PermissionUtil.check(
                        context as Activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    val bitmap = getBitmapByView(ly_container)
                    if (saveBitmapGallery(context, bitmap)) {
                        sendToPyq(bitmap)
                        dialog.close()
                    }
                }
            }
            // Tapping this view closes the dialog without sharing.
            layout.setOnClickListener {
                dialog.close()
            }
        }
    }

    internal fun getBitmapByView(ly_container: ViewGroup): Bitmap {
        // The bitmap matches the container's size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw. RGB_565 stores no alpha.
        val bitmap = Bitmap.createBitmap(ly_container.width, ly_container.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        ly_container.draw(canvas)
        return bitmap
    }

    internal fun saveBitmapGallery(context: Context, bitmap: Bitmap): Boolean {
        // Inserts an empty image entry and writes the bitmap as a JPEG at quality 100. Returns
        // false if either the insert or the output stream comes back null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //29代表Android10,29以上使用MediaStore直接操作公共目录
            val insertUri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            ) ?: return false
            context.contentResolver.openOutputStream(insertUri)?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            } ?: return false
            return true
        } else {
            //android 10以下使用MediaStore.Images.Media.insertImage
            MediaStore.Images.Media.insertImage(
                context.contentResolver,
                bitmap,
                "title",
                "desc"
            )
        }
        return true
    }

    fun showDialog() {
        dialog.show()
    }

    fun release() {
        releaseWx(context)
    }
}
