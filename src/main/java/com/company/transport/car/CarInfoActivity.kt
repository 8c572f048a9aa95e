/*
 * Shows one vehicle's details, fetched through CarModel by the "id" extra, and lets the user open
 * an edit screen or delete the vehicle after confirming. initViewModel must assign carModel before
 * either initViews' delete handler or onResume uses it. onResume fetches again on every resume, so
 * the screen refreshes after returning from the edit screen. The response holds a "transportation"
 * object, parsed into CarInfo, and a "licenseVos" array, parsed into LicenseInfoData; each license
 * fills status labels and photos according to its type code.
 */
package com.company.transport.car

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.format2
import com.company.core.util.formatTo
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.entity.CarInfo
import com.company.transport.entity.LicenseInfoData
import com.company.transport.entity.toJsonString
import com.google.gson.JsonObject

class CarInfoActivity : BaseActivity(R.layout.activity_car_detail) {

    /**
     * Assigned in initViewModel; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var carModel: CarModel

    lateinit var confirmDialog: ConfirmDialog

    override fun initViews() {

        // Falls back to 0 when the intent carries no "id" extra.
        var transportationId = intent.getLongExtra("id", 0L)

        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)

        findViewById<LinearLayout>(R.id.ly_remove).onClick {
            // The block receives the dialog's root view, and its buttons and texts are set up
            // again on every tap of the remove row.
            confirmDialog.init {
                it.findViewById<View>(R.id.cancel_button).onClick {
                    confirmDialog.close()
                }

                it.findViewById<View>(R.id.confirm_button).onClick {
                    confirmDialog.close()

                    // The callback gets a success flag: only on true does the screen close and
                    // show a toast; on false nothing happens here.
                    carModel.removeCar(this@CarInfoActivity, transportationId) {
                        if (it) {
                            finish()
                            toast(this@CarInfoActivity, "车辆删除成功", handler)
                        }
                    }
                }

                // These texts are set in code, so they replace whatever the shared dialog layout
                // holds.
                it.findViewById<TextView>(R.id.cancel_button).text = "取消"
                it.findViewById<TextView>(R.id.confirm_button).text = "确认删除"
                it.findViewById<TextView>(R.id.title).text = "删除车辆"
                it.findViewById<TextView>(R.id.content).text = "请确认是否删除车辆"
            }

            confirmDialog.show()
        }
    }

    override fun initViewModel() {
        carModel = ViewModelProvider(this).get(CarModel::class.java)
    }

    override fun onResume() {
        super.onResume()

        val carId = intent.getLongExtra("id", 0L)

        // Kept outside the callback so the edit button's click handler can read the full response
        // later.
        var carData: JsonObject? = null

        carModel.getCarInfo(carId, this) {
            carData = it

            val carInfo = it.getAsJsonObject("transportation").formatTo(CarInfo::class.java)

            val licenses = it.getAsJsonArray("licenseVos").formatTo(LicenseInfoData::class.java)

            if (!carInfo.transportationIcon.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.ic_car).setIcon(carInfo.transportationIcon)
            }

            findViewById<TextView>(R.id.tx_carlicece).text = carInfo.mark

            findViewById<TextView>(R.id.tx_status).setStatus(carInfo.licenseState)

            // Status 2 hides the edit button; any other status shows the remove row instead.
            if (carInfo.licenseState == 2) {
                findViewById<Button>(R.id.bn_showedit).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ly_remove).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.tx_type).text = carInfo.transportationCategory

            findViewById<TextView>(R.id.tx_kind).text = carInfo.transportationType

            // The load goes through format2 before the unit suffix is added.
            findViewById<TextView>(R.id.tx_load).text = "${carInfo.load.toString().format2()}吨"

            findViewById<TextView>(R.id.tx_name).text = carInfo.holder

            findViewById<TextView>(R.id.tx_size).text = "${carInfo.peripheralData}mm"

            findViewById<Touchable>(R.id.bn_back).onClick {
                finish()
            }

            findViewById<TextView>(R.id.tx_locate).setLocate(carInfo.location)

            // Only isEtc == 1 gives the first label; any other value, including 0, gives the
            // second.
            findViewById<TextView>(R.id.tx_ETC).text =
                if (carInfo.isEtc == 1) {
                    "有"
                } else {
                    "无"
                }

            findViewById<Button>(R.id.bn_showedit).onClick {
                val intent = Intent(this, CarEditActivity::class.java)
                // The edit screen receives both the "transportation" sub-object and the whole
                // response as JSON strings.
                intent.putExtra("carInfo", carData!!.getAsJsonObject("transportation").toJsonString())
                intent.putExtra("carData", carData!!.toJsonString())
                startActivity(intent)
            }

            if (!licenses.isNullOrEmpty()) {
                // Becomes true only when a "009" license supplies a photo; if none does, the road
                // section is hidden below.
                var hasRoadBg = false

                licenses.forEach { license ->

                    if (license.licenseType == "008") {
                        // Passing "2" selects the parenthesized form of the status label.
                        findViewById<TextView>(R.id.tx_licencestatus).setStatus(license.status, "2")

                        // The reason row depends on the vehicle's licenseState, not the license's
                        // own status; a null or empty comment shows as empty text.
                        if (carInfo.licenseState == 4) {
                            findViewById<LinearLayout>(R.id.ly_reason).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tx_reason).text =
                                if (!license.comment.isNullOrEmpty()) license.comment else ""
                        } else {
                            findViewById<LinearLayout>(R.id.ly_reason).visibility = View.GONE
                        }

                        // photosUrl is comma-separated, for example "a.jpg,b.jpg" sets the front
                        // image to a.jpg and the back image to b.jpg, while "a.jpg" sets only the
                        // front.
                        val photos = license.photosUrl.split(",")

                        if (photos.size > 0) {
                            findViewById<ImageView>(R.id.ic_driverfront).setIcon(
                                photos[0]
                            )
                        }

                        if (photos.size > 1) {
                            findViewById<ImageView>(R.id.ic_driverbackground).setIcon(
                                photos[1]
                            )
                        }
                    }

                    if (license.licenseType == "009") {
                        findViewById<TextView>(R.id.tx_transportstatus).setStatus(license.status, "2")

                        val photos = license.photosUrl.split(",")

                        if (photos.size > 0) {
                            findViewById<ImageView>(R.id.ic_transport).setIcon(
                                photos[0]
                            )

                            hasRoadBg = true
                        }
                    }
                }

                // When the license list is null or empty this whole block is skipped, so the road
                // section keeps its layout visibility.
                if (!hasRoadBg) {
                    findViewById<LinearLayout>(R.id.ly_roadbg).visibility = View.GONE
                }
            }
        }
    }

    // type "1" shows the plain label, any other type shows it in parentheses
    fun TextView.setStatus(status: Int, type: String = "1") {
        // Each status from 0 to 5 sets a label and a colour; any other value leaves the text and
        // colour unchanged. For example, status 3 with type "2" gives the parenthesized label in
        // green.
        when (status) {
            0 -> {
                this.text = if (type == "1") "未认证" else "(未认证)"
                this.setTextColor(getColor(R.color.not_certify))
            }
            1 -> {
                this.text = if (type == "1") "已上传" else "(已上传)"
                this.setTextColor(getColor(R.color.gray_0))
            }
            2 -> {
                this.text = if (type == "1") "待审核" else "(待审核)"
                this.setTextColor(getColor(R.color.not_certify))
            }
            3 -> {
                this.text = if (type == "1") "已认证" else "(已认证)"
                this.setTextColor(getColor(R.color.green))
            }
            4 -> {
                this.text = if (type == "1") "已驳回" else "(已驳回)"
                this.setTextColor(getColor(R.color.red_3))
            }
            5 -> {
                this.text = if (type == "1") "已过期" else "(已过期)"
                this.setTextColor(getColor(R.color.red_3))
            }
        }
    }

    /**
     * Only 0, 1 and 2 are mapped; any other value leaves the view's current text in place.
     */
    fun TextView.setLocate(loc: Int) {
        when (loc) {
            0 -> {
                this.text = "无"
            }
            1 -> {
                this.text = "北斗"
            }
            2 -> {
                this.text = "GPS"
            }
        }
    }
}
