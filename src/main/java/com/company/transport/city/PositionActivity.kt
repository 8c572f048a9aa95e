/*
 * Lets the user search for a place, starting from the device's last known position. On start, if
 * GpsUtil.isOPen is true and both location permissions are held, a cached fix is sent as "lat,lon"
 * to the view model's format request. The x and y from that reply are saved and passed to a second
 * lookup, whose reply sets the region label and `now`. Each text change searches within the
 * label's region and rebuilds the list. A tapped row is returned to the caller with result code
 * 1001, and the label can also be replaced by a name from ProvinceActivity.
 */
package com.company.transport.city

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.company.common.ext.hideSoftInput
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.PositionItem
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.GpsUtil
import com.company.core.util.toast
import com.company.transport.R
import kotlinx.android.synthetic.main.activity_position.*

class PositionActivity : BaseActivity(R.layout.activity_position) {

    companion object {
        /**
         * Used as the result code, not a request code, when a chosen row is sent back in the
         * "data" extra.
         */
        const val POSITION_RESULT = 1001
    }

    private lateinit var viewModel: PositionViewModel

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(PositionViewModel::class.java)
        // Only the first element of "result" is read; its x and y are kept for later rows and then
        // sent on as "x,y".
        viewModel.format.callback {
            if (it.has("result")) {
                val result = it.get("result").asJsonArray
                val obj = result[0].asJsonObject
                x = obj.get("x").asDouble
                y = obj.get("y").asDouble
                viewModel.getLocation("$x,$y")
            }
        }
        // Status 0 means success: the city becomes the search region shown in the label and the
        // value handed to ProvinceActivity; any other status changes neither.
        viewModel.location.callback {
            if (it["status"].asInt == 0) {
                val result = it["result"].asJsonObject
                val address = result["addressComponent"].asJsonObject
                val city = address["city"].asString
                tx_province.text = city
                now = city
            }
        }
        viewModel.result.callback {
            // Cleared before the status check, so a failed search also leaves the list empty.
            ly_content.removeAllViews()
            if (it["status"].asInt == 0) {
                val results = it["results"].asJsonArray
                for (item in results) {
                    PositionItem(this@PositionActivity).run {
                        // Each row gets the stored x and y, which stay 0.0 until the format reply
                        // arrives, plus the query as it stands now.
                        setData(item.asJsonObject, this@PositionActivity.x, this@PositionActivity.y, et_content.text.toString())
                        ly_content.addView(this)
                        onClick {
                            et_content.hideSoftInput()
                            // getResult() here is the clicked PositionItem's result
                            setResult(POSITION_RESULT, Intent().apply {
                                putExtra("data", getResult().toString())
                            })
                            finish()
                        }
                    }
                }
            }
        }

        // When this returns false, only a toast is shown, so no position request starts and the
        // label is not set from location.
        GpsUtil.isOPen(this).let {
            if (it) {
                getLocation(this)
            } else {
                toast(this, "请开启定位")
            }
        }
    }

    override fun initViews() {
        et_content.onTextChanged {
            // Each change searches within whatever the label shows at that moment: the located
            // city, a picked name, or its starting text.
            viewModel.searchLocation(it, tx_province.text.toString())
        }
    }

    private fun getLocation(context: Context) {
        val locationAllow =
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        val phoneLocationAllowed =
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        // Both permissions must be granted; otherwise both are requested with code 2, and
        // onRequestPermissionsResult then retries formatLocation.
        if (phoneLocationAllowed && locationAllow) {
            formatLocation()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 2
            )
        }
    }

    @OnClick(id = "ly_position")
    fun onPositionClick() {
        val intent = Intent(this, ProvinceActivity::class.java).apply {
            putExtra("city", now)
        }
        // The reply is matched in onActivityResult by result code 1002, not by this request code.
        startActivityForResult(intent, 1002)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 1002) {
            val name = data?.getStringExtra("name")
            // A null or empty name keeps the current label.
            if (!name.isNullOrEmpty()) {
                tx_province.text = name
            }
        }
    }

    private fun formatLocation() {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val phoneFineLocationAllowed =
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        val phoneLocationAllowed =
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        // Checked again because this also runs after the permission dialog, where access may have
        // been refused; then nothing is sent.
        if (phoneLocationAllowed && phoneFineLocationAllowed) {
            // Uses the cached GPS fix first and the network fix as fallback. If both are null,
            // nothing is sent.
            var location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location == null) {
                location =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
            if (location == null) return
            val lat = location.latitude
            val lon = location.longitude
            // For example, latitude 31.2 and longitude 121.5 are sent as "31.2,121.5".
            viewModel.formatLocation("$lat,$lon")
        }
    }

    // Filled from the format reply; 0.0 until then.
    private var x: Double = 0.0
    private var y: Double = 0.0
    // City from the address lookup, empty until it succeeds; sent to ProvinceActivity as "city".
    var now: String = ""

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Runs for any request code and whatever was granted, relying on formatLocation's own
        // permission check.
        formatLocation()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }
}
