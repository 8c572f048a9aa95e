/*
 * Builds a bottom-sheet dialog that repeats a pickup order's details from one JSON object and lets
 * the user save the whole scrollable content to the device gallery as an image. Call init before
 * showDialog or requestTakePhoto. init creates the BottomDialog, and inside its init block it
 * binds the views, fills the text, adds one PickupUser row per goods entry and wires the download
 * icon. Tapping that icon draws ly_scroll into a bitmap and stores it through MediaStore. Only
 * when the save succeeds does it show a toast and close the dialog.
 */
package com.company.transport.pickup

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.company.core.annotation.Id
import com.company.core.component.BottomDialog
import com.company.core.component.TitleText
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.format2
import com.company.core.util.getString
import com.company.core.util.initViewByID
import com.company.core.util.toast
import com.company.transport.R
import com.google.gson.JsonObject

class PickupDialog(context: Context, private val data: JsonObject) : Widget(context) {
    /**
     * Assigned only in init; showDialog and requestTakePhoto touch it, so calling them earlier
     * throws for an uninitialized lateinit property.
     */
    lateinit var dialog: BottomDialog


    @Id
    lateinit var layout: ViewGroup

    @Id
    lateinit var ly_scroll: ScrollView

    @Id
    lateinit var ly_users: ViewGroup

    @Id
    lateinit var im_download: View

    @Id
    lateinit var tx_originSn: TextView

    @Id
    lateinit var tx_loadFullAddress: TextView

    @Id
    lateinit var tx_unloadFullAddress: TextView


    @Id
    lateinit var item_tonnes: TitleText

    @Id
    lateinit var item_time: TitleText

    override fun init() {
        dialog = BottomDialog(context, R.layout.dialog_pickup)
        dialog.init {
            initViewByID(it)
            layout.getChildAt(0).setBackgroundResource(R.drawable.bk_white_corner4)
            // The 16 dp is converted to pixels once and used for all four sides of the padding.
            val padding = DensityUtil.dp2px(16f)
            layout.setPadding(padding, padding, padding, padding)

            tx_originSn.text = "订单号 ${data.getString("originSn")}"
            tx_loadFullAddress.text = data.getString("loadingPlace")
            tx_unloadFullAddress.text = data.getString("unloadingPlace")
            item_tonnes.setContent(data.getString("tonnes").format2())
            item_time.setContent(data.getString("time"))

            // Each array entry becomes one PickupUser row, and its position i picks that row's
            // avatar.
            for ((i, u) in data.getAsJsonArray("pickUpGoodsInfoCompAppListVos").withIndex()) {
                ly_users.addView(PickupUser(context, u.asJsonObject, i))
            }

            im_download.onClick {
                requestTakePhoto()
            }
        }
    }


    fun requestTakePhoto() {
        val bm = getBitmapByView(ly_scroll)
        // On failure nothing is shown and the dialog stays open.
        if (saveBitmapGallery(context, bm)) {
            context.toast("保存成功")
            dialog.close()
        }
    }

    /**
     * Sums the children's heights instead of using the ScrollView's own height, so content
     * scrolled out of view is captured too. For example, an 800 px viewport holding a 2000 px
     * child gives a bitmap 2000 px high at the view's width. RGB_565 stores no alpha channel.
     */
    private fun getBitmapByView(scrollView: ScrollView): Bitmap {
        var h = 0
        val bitmap: Bitmap
        for (i in 0 until scrollView.childCount) {
            h += scrollView.getChildAt(i).height
        }
        bitmap = Bitmap.createBitmap(scrollView.width, h, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        scrollView.draw(canvas)
        return bitmap
    }

    /**
     * Returns false when the Q+ insert or stream open yields null, or when the pre-Q insert
     * yields null.
     */
    private fun saveBitmapGallery(context: Context, bitmap: Bitmap): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q API 29 及以上使用
            val localContentResolver = context.contentResolver
            // On Q and later, a new image row is inserted first, and its URI is then opened for
            // writing.
            val uri = localContentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
            if (uri == null) {
                return false
            }
            val localOutputStream = context.contentResolver.openOutputStream(uri)
            if (localOutputStream == null) {
                return false
            }
            // use closes the stream after the JPEG is written at quality 100, even if compress
            // throws.
            localOutputStream.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, localOutputStream)
            }
            return true
        }
        // Before Q, insertImage stores the bitmap itself and returns null on failure.
        return MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "title", "desc") != null
    }


    /**
     * Requires init to have created dialog.
     */
    fun showDialog() {
        dialog.show()
    }


}
