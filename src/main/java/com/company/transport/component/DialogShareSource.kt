/*
 * Shows a bottom dialog that fills a route summary from the given JsonObject and a QR code from
 * the stored share URL. When either share button is tapped, the summary container is drawn into a
 * bitmap, written to the device gallery, and passed to sendToHy or sendToPyq. The dialog field is
 * created only in init, so init must run before showDialog. release pairs with the regToWx call
 * made during init.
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
import android.widget.TextView

import com.bumptech.glide.Glide
import com.company.core.annotation.Id
import com.company.core.component.BottomDialog
import com.company.core.component.TitleText
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.permission.PermissionUtil
import com.company.core.util.DensityUtil
import com.company.core.util.QRCodeUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.format2
import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.core.util.initViewByID
import com.company.core.util.substr
import com.company.transport.R
import com.company.transport.util.regToWx
import com.company.transport.util.releaseWx
import com.company.transport.util.sendToHy
import com.company.transport.util.sendToPyq
import com.google.gson.JsonObject

class DialogShareSource(context: Context, private val data: JsonObject) : Widget(context) {
	lateinit var dialog: BottomDialog
	private val preferences by lazy { SharedPreferencesUtils(context) }
	@Id lateinit var ly_container: ViewGroup
	@Id lateinit var item_from: TitleText
	@Id lateinit var item_to: TitleText
	@Id lateinit var item_tradeTimes: TitleText
	@Id lateinit var tx_meters: TextView
	@Id lateinit var tx_linePrice: TextView
	@Id lateinit var tx_preLinePrice: TextView
	@Id lateinit var item_expectCost: TitleText
	@Id lateinit var ercode: ImageView
	@Id lateinit var bn_hy: View
	@Id lateinit var bn_pyq: View

	override fun init() {
		dialog = BottomDialog(context, R.layout.dialog_share_source)
		dialog.init {
			initViewByID(this@DialogShareSource, it)
			// Indices 0 to 2 are read with no size check, so a loadAddressName array with fewer
			// than three entries throws here.
			val loadAddressNames = data.getAsJsonArray("loadAddressName")
			item_from.setTitle(loadAddressNames[0].asString)
			item_from.setContent("${loadAddressNames[1].asString} ${loadAddressNames[2].asString}")
			val unloadAddressNames = data.getAsJsonArray("unloadAddressName")
			// Index 0 is read unconditionally, so an empty unloadAddressName array throws before
			// the size checks below.
			item_to.setTitle(unloadAddressNames[0].asString)
			if (unloadAddressNames.size() > 2)
				// Size checks allow one- or two-entry arrays.
				item_to.setContent("${unloadAddressNames[1].asString} ${unloadAddressNames[2].asString}")
			else if (unloadAddressNames.size() > 1)
				item_to.setContent(unloadAddressNames[1].asString)
			tx_meters.text = "${data.getString("mileage")}km"
			item_tradeTimes.setContent("${data.substr("startTime", 0, 10)}~${data.substr("endTime", 0, 10)}")
			tx_linePrice.text = data.getString("linePrice")
			tx_preLinePrice.text = data.getString("yuanDun")
			//超过万元时特殊显示
			item_expectCost.setContentVisible(
				if (data.getDouble("expectCost") > 10000) "${(data.getDouble("expectCost") / 10000).toString().format2()}万元"
				else "${data.getString("expectCost").format2()}元"
			)
			regToWx(context)
			// Without a stored share URL, no QR bitmap is generated and ercode keeps whatever the
			// layout gives it.
			if(preferences.shareUrl != "") {
				// Sizing in dp keeps the same physical QR size across screen densities; the square
				// is passed as both width and height.
				val size = DensityUtil.dp2px(128f)
				val bm = QRCodeUtil.createQRCodeBitmap(preferences.shareUrl, size, size)
				Glide.with(context).load(bm).into(ercode)
			}

			bn_hy.onClick {
				// The context must be an Activity or this cast throws; the snapshot and share only
				// run when the permission check returns true.
				if (PermissionUtil.check(context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					getBitmapByView(ly_container).let { bitmap ->
						if (saveBitmapGallery(context, bitmap)) {
							sendToHy(bitmap)
							// The dialog closes only after a successful save, so a failed save
							// leaves it open for another try.
							dialog.close()
						}
					}
				}
			}
			bn_pyq.onClick {
				if (PermissionUtil.check(context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					getBitmapByView(ly_container).let { bitmap ->
						if (saveBitmapGallery(context, bitmap)) {
							sendToPyq(bitmap)
							dialog.close()
						}
					}
				}
			}
		}
	}

	private fun getBitmapByView(container: ViewGroup): Bitmap {
		// The container's current size is used, so it must already be laid out; a zero width or
		// height makes createBitmap throw. RGB_565 drops alpha and uses 2 bytes per pixel, e.g.
		// 1080×1500 gives 3,240,000 bytes.
		val bitmap = Bitmap.createBitmap(container.width, container.height, Bitmap.Config.RGB_565)
		container.draw(Canvas(bitmap))
		return bitmap
	}

	private fun saveBitmapGallery(context: Context, bitmap: Bitmap): Boolean {
		// API 29 and up inserts an empty MediaStore row, then streams a quality-100 JPEG into it;
		// a null uri or stream returns false.
		if (Build.VERSION.SDK_INT >= 29) {
			//内外部存储
			context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())?.let { uri ->
				context.contentResolver.openOutputStream(uri)?.use { outputStream ->
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
					return true
				}
			}
			return false
		} else {
			//外部存储
			MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "title", "desc")
			return true
		}
	}

	fun showDialog() = dialog.show()

	fun release() = releaseWx(context)
}
