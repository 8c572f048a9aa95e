/*
 * Splash screen that either routes a deep link or shows a one-time tips popup before moving on to
 * MainActivity. On a deep link, onCreate opens MainActivity and then the requested detail page,
 * and sets isAction so that startMain does nothing. Otherwise initViewModel calls checkPop, which
 * either schedules task on timer or shows warmTipsPopup, whose accept button schedules the same
 * task. The update flow sets forceUpdate in showUpdate, and initViews, startUpdate and the dismiss
 * callback read it. onDestroy cancels the timer so a pending task cannot open MainActivity after
 * the screen is gone.
 */
package com.company.transport

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.company.common.helper.ActivityHelper
import com.company.common.helper.MMKVHelper
import com.company.common.popup.OnPopupCallBack
import com.company.common.popup.WarmTipsPopup
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.permission.PermissionUtil
import com.company.core.service.UpdateReceiver
import com.company.core.service.UpdateServer
import com.company.core.util.InstallUtils
import com.company.core.util.getInt
import com.company.transport.freight.FreightMoreActivity
import com.company.transport.product.SourceMoreActivity
import com.google.gson.JsonObject
import java.util.Timer
import java.util.TimerTask

class LaunchActivity : BaseActivity(R.layout.activity_launch) {
    /**
     * Set only by the deep-link branch of onCreate; while true, startMain skips its delayed launch
     * of MainActivity.
     */
    var isAction = false
    lateinit var versionDialog: ConfirmDialog
    /**
     * The value 2 means the update is forced: dismissing versionDialog then finishes this screen,
     * and showUpdate passes an empty cancel label.
     */
    var forceUpdate = 0
    var startServiceIntent: Intent? = null
    var updateReceiver: UpdateReceiver? = null
    var timer: Timer? = Timer()
    private val warmTipsPopup: WarmTipsPopup by lazy {
        WarmTipsPopup(this).apply {
            onPopupCallBack = object : OnPopupCallBack {
                override fun onLeftCallBck() {
                    ActivityHelper.closeAllActivity()
                }

                override fun onRightCallBck() {
                    // Stores the current versionCode, so checkPop sees versionCode <= stored value
                    // on later launches of this version and skips the popup.
                    MMKVHelper.putMMKVValue("showWarmTips", InstallUtils.versionCode)
                    timer?.schedule(task, 10)
                    warmTipsPopup.dismiss()
                }

                override fun onCenterCallBck() {
                }
            }
        }
    }
    /**
     * Runs on the Timer's background thread rather than the main thread, and finishes
     * LaunchActivity through ActivityHelper instead of calling finish directly.
     */
    var task: TimerTask = object : TimerTask() {
        override fun run() {
            val mIntent = Intent(this@LaunchActivity, MainActivity::class.java)
            startActivity(mIntent)
            ActivityHelper.finish(LaunchActivity::class.java)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Deep link: open the requested detail page on top of the main screen
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            if (uri != null) {
                // Without an orderId the deep link is ignored and the normal splash flow
                // continues.
                val orderId = uri.getQueryParameter("orderId")
                Log.e(">>>>", uri.path + "")
                if (orderId != null) {
                    this.isAction = true
                    // MainActivity starts first and the detail page 500 ms later, so the detail
                    // page opens on top of it; a null path matches both this branch and the next
                    // one.
                    if (uri.path == null || uri.path!!.contains("openOrderDetail")) {
                        startActivity(Intent(this, MainActivity::class.java))
                        handler.postDelayed({
                            val it = Intent(this, SourceMoreActivity::class.java)
                            it.putExtra("serialNumber", orderId)
                            startActivity(it)
                        }, 500)

                    }
                    if (uri.path == null || uri.path!!.contains("openCapacityDetail")) {
                        startActivity(Intent(this, MainActivity::class.java))
                        handler.postDelayed({
                            val it = Intent(this, FreightMoreActivity::class.java)
                            it.putExtra("serialNumber", orderId)
                            startActivity(it)
                        }, 500)
                    }
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a task still waiting in its 1000 ms or 10 ms delay from starting
        // MainActivity after this screen is destroyed.
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
        if (startServiceIntent != null)
            stopService(startServiceIntent)
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver)
        }
    }

    override fun initViewModel() {
        checkPop()
    }

    private fun checkPop() {
        val showPop = MMKVHelper.getMMKVValue("showWarmTips", 0)
        // Example: if the stored value is 5 and versionCode is 5, the task runs after one second;
        // if versionCode is 6, the popup is shown instead. On a first install the default 0 is
        // used.
        if (InstallUtils.versionCode <= showPop) {
            timer?.schedule(task, 1000)
        } else {
            warmTipsPopup.showPopupWindow()
        }
    }

    override fun initViews() {
        versionDialog = ConfirmDialog(this, R.layout.dialog_confirm, false) {
            if (forceUpdate == 2) {
                finish()
            }
        }

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Reads only the first grant result, whatever the requestCode.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startUpdate()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showUpdate(json: JsonObject) {
        forceUpdate = getInt(json, "forceUpdate")
        versionDialog.init {
            versionDialog.initText(it, "更新应用", "是否更新到最新版本?",
                    if (forceUpdate == 2) "" else "取消", "确认",
                    onConfirm = {
                        if (PermissionUtil.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            startUpdate()
                    },
                    onCancel = {
                        startMain()
                    })
        }
        versionDialog.showByData(json)
    }

    fun startUpdate() {
        // Resetting this keeps the dismiss callback from finishing the screen while the update
        // service runs.
        forceUpdate = 0
        startServiceIntent = Intent(this, UpdateServer::class.java)
        val bundle = Bundle()
        // Hands the service the JSON that showByData stored in the dialog, passed as a string
        // under "data".
        bundle.putString("data", versionDialog.data.toString())
        startServiceIntent?.putExtras(bundle)
        startService(startServiceIntent)
    }

    fun startMain() {
        if (!isAction) {
            // The 2000 ms delay keeps the splash screen visible before MainActivity replaces it.
            handler.postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, 2000)
        }
    }
}
