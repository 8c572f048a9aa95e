/*
 * Hosts the home screen: a bottom bar of three buttons swaps TradeFragment, WorkFragment or
 * MineFragment into one container, and new intents carrying a flag can switch to the first two.
 * Setting up the view model requests an invite count for the banner and version info; when
 * forceUpdate is above zero it shows UpdatePopup, whose center button runs updateAction once the
 * storage permissions check passes. updateAction shows the popup's progress bar, posts a
 * notification through setUpNotification, then downloads the package and hands the file to the
 * installer. Each new percentage is mirrored to both the bar and the notification, and the lazily
 * built popup is shared by its callbacks, initViews and the download path.
 */
package com.company.transport

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.add
import androidx.fragment.app.commit
import androidx.fragment.app.replace
import androidx.lifecycle.ViewModelProvider

import cn.jpush.android.api.JPushInterface

import com.company.common.helper.ActivityHelper
import com.company.common.popup.OnPopupCallBack
import com.company.common.popup.UpdatePopup
import com.company.core.base.BaseFragmentActivity
import com.company.core.base.callback
import com.company.core.component.ImageText
import com.company.core.jpush.FloatWindowManager
import com.company.core.permission.PermissionUtil
import com.company.core.util.InstallUtils
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.home.MineFragment
import com.company.transport.home.TradeFragment
import com.company.transport.home.WorkFragment
import com.company.transport.home.WorkViewModel
import com.company.transport.login.LoginActivity
import com.company.transport.util.numberProgress.NumberProgressBar
import com.cwy.retrofitdownloadlib.http.DownloadHelper
import com.cwy.retrofitdownloadlib.http.FileDownloadCallback

import java.io.File

class MainActivity : BaseFragmentActivity(R.layout.activity_main) {
    /**
     * Progress bar inside the update popup, assigned in initViews and null until then, so every
     * use goes through a safe call.
     */
    var numberProgressBar: NumberProgressBar? = null
    private var mNotificationManager: NotificationManager? = null
    /**
     * One id for the download notification, so each progress update replaces the previous one and
     * cancel removes it.
     */
    private var NOTIFY_ID = 0
    /**
     * Last percentage drawn; onProgress skips repeats so the notification is rebuilt only on a
     * change, and a failed download resets it to 0 so the retry's first value is drawn.
     */
    private var lastProgress = 0
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Fallback download address, replaced by the url field of the version response whenever that
     * field is non-null.
     */
    private var apkUrl =
        "https://update.example/file/transport_1.0.1.apk"
    private var apkPath = ""
    private val CHANNEL_ID = "app_update_id"
    private val CHANNEL_NAME: CharSequence = "app_update_channel"

    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(this)
    }
    lateinit var workViewModel: WorkViewModel
    var backTimes = 0
    //主页面返回键
    override fun onBackPressed() {
        // The first press only arms backTimes and shows a hint; the counter is not reset, so from
        // then on every press reaches super and leaves.
        if (backTimes == 1) {
            super.onBackPressed()
        }
        if (backTimes == 0) {
            backTimes = 1
            toast("再按一次退出程序")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume: the returned share url, title and content are written to
        // preferences each time.
        workViewModel.shareInfo.callback {
            preferences.setShareUrl(it.getString("shareUrl"))
            preferences.setTitle(it.getString("title"))
            preferences.setContent(it.getString("content"))
        }.shareInfo()
    }

    override fun initViewModel() {
        workViewModel = ViewModelProvider(this)[WorkViewModel::class.java]

        workViewModel.workCount.callback {
            showTransportInviteCount(it.transportInviteCount)
        }.initWorkCount()

        workViewModel.version.callback({
            // Any forceUpdate above zero shows the popup with the app name and description; zero
            // or below shows nothing, though the url is still taken.
            val forceUpdate = it.getInt("forceUpdate")
            val appName = it.getString("appName")
            val description = it.getString("description")
            apkUrl = it.getString("url")?:apkUrl
            if (forceUpdate > 0) {
                updatePopup.init(appName, description, forceUpdate)
                updatePopup.showPopupWindow()
            }
        }) { code, message ->
            if(code != 200) {
                toast(message)
            }
        }.getVersion()
    }

    /**
     * Built on first access: center starts the download, left closes every activity, right does
     * nothing.
     */
    internal val updatePopup: UpdatePopup by lazy {
        val updatePopup = UpdatePopup(this@MainActivity)
        updatePopup.onPopupCallBack = object : OnPopupCallBack {
            override fun onCenterCallBck() {
                // If the permission check fails, the popup stays open and nothing is downloaded
                // until the user presses again.
                if (PermissionUtil.check(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    updateAction()
                    updatePopup.dismiss()
                }
            }

            override fun onRightCallBck() {

            }

            override fun onLeftCallBck() {
                ActivityHelper.closeAllActivity()
            }
        }
        updatePopup
    }

    //主函数
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log(JPushInterface.getRegistrationID(this) + "----------RegistrationID---------------")

        changeStatusBarTextImgColor(false)
        // Only on a fresh start; after recreation the fragment manager restores the current
        // fragment, and adding again would stack a second TradeFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add<TradeFragment>(R.id.fragment_container_view)
                // Highlights the trade tab to match the fragment just added.
                findViewById<ImageText>(R.id.trade_button).focus()
            }
        }
    }

    override fun initViews() {
        //交易
        findViewById<ImageText>(R.id.trade_button).setOnClickListener {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace<TradeFragment>(R.id.fragment_container_view)
            }
            clear()
            findViewById<ImageText>(R.id.trade_button).focus()
            changeStatusBarTextImgColor(false)
        }
        //工作
        findViewById<ImageText>(R.id.work_button).setOnClickListener {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace<WorkFragment>(R.id.fragment_container_view)
            }
            clear()
            findViewById<ImageText>(R.id.work_button).focus()
            changeStatusBarTextImgColor(true)
        }
        //我的
        findViewById<ImageText>(R.id.mine_button).setOnClickListener {
            // An empty token means no login: the login screen opens and the current tab and
            // highlight stay as they were.
            if (preferences.getToken() == "") {
                startActivity(Intent(baseContext, LoginActivity::class.java))
            } else {
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    replace<MineFragment>(R.id.fragment_container_view)
                }
                clear()
                findViewById<ImageText>(R.id.mine_button).focus()
                changeStatusBarTextImgColor(true)
            }
        }
        FloatWindowManager.getInstance().applyOrShowFloatWindow(this)
        // Touching updatePopup here creates it if needed; the bar found here is what the download
        // callbacks update.
        numberProgressBar = updatePopup.findViewById(R.id.npb)
    }

    private inline fun <reified T : Fragment> replace(i: Int) {
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            replace<T>(i)
        }
        clear()
    }

    //UI处理
    private fun clear() {
        // Unhighlights all three tabs so the caller can then focus just one.
        findViewById<ImageText>(R.id.trade_button).blur()
        findViewById<ImageText>(R.id.work_button).blur()
        findViewById<ImageText>(R.id.mine_button).blur()
    }

    //按flag切换首页页面
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Flag 1 shows trading and 2 shows work; a missing extra reads as 0 and, like any other
        // value, leaves the page unchanged. Unlike the tab clicks, the status bar color is not
        // changed here.
        when (intent.getIntExtra("flag",0)) {
            1 -> {
                //交易
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    replace<TradeFragment>(R.id.fragment_container_view)
                }
                clear()
                findViewById<ImageText>(R.id.trade_button).focus()
            }
            2 -> {
                // 工作
                    supportFragmentManager.commit {
                        setReorderingAllowed(true)
                        replace<WorkFragment>(R.id.fragment_container_view)
                    }
                    clear()
                    findViewById<ImageText>(R.id.work_button).focus()
            }

        }
    }

    fun showTransportInviteCount(count: Int) {
        // The banner row is the label's parent, so hiding it hides the whole row; count 3 shows
        // the text ending in 3, while 0 or less hides it.
        val view = findViewById<TextView>(R.id.tx_transportInviteCount).parent as View
        if (count > 0) {
            findViewById<TextView>(R.id.tx_transportInviteCount).text = "有新的邀约订单 $count"
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    fun setMenuVisible(visibility: Int) {
        // Showing sets visibility before the slide-in so the animation is seen; hiding runs the
        // slide-out first and applies the visibility only in onAnimationEnd, otherwise the bar
        // would vanish before animating.
        if (visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.layout_bottom).visibility = visibility
            val manim = AnimationUtils.loadAnimation(this, R.anim.menu_in_anim)
            findViewById<LinearLayout>(R.id.layout_bottom).startAnimation(manim)
        } else {
            val menuOutAnim = AnimationUtils.loadAnimation(this, R.anim.menu_out_anim)
            menuOutAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(finishedAnimation: Animation) {
                    findViewById<LinearLayout>(R.id.layout_bottom).visibility = visibility
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            findViewById<LinearLayout>(R.id.layout_bottom).startAnimation(menuOutAnim)
        }
    }

    internal fun updateAction() {
        // Swaps the confirm button for the progress bar while the download runs.
        val button: Button? = updatePopup.findViewById(R.id.btn_ok)
        button?.visibility = View.GONE
        numberProgressBar?.visibility = View.VISIBLE
        setUpNotification()
        // The package goes to a transport folder under the app's private files directory.
        apkPath = applicationContext.filesDir.absolutePath + "/transport/"
        if (File(apkPath + "transport.apk").exists()) {
            File(apkPath + "transport.apk").deleteOnExit()
        }
        DownloadHelper.getInstance()
            .downloadFile(
                apkUrl,
                apkPath,
                "transport.apk",
                object : FileDownloadCallback<File?>() {
                    override fun onDownLoadSuccess(file: File?) {
                        InstallUtils.installApp(this@MainActivity, file)
                    }

                    // Restores the popup to its pre-download state with the confirm button back
                    // and the bar hidden and zeroed, then drops the notification only if one was
                    // set up.
                    override fun onDownLoadFail(throwable: Throwable) {
                        toast("下载失败，请重试")
                        val retryButton: Button? = updatePopup.findViewById(R.id.btn_ok)
                        retryButton?.visibility = View.VISIBLE
                        numberProgressBar?.visibility = View.GONE
                        numberProgressBar?.progress = 0
                        lastProgress = 0
                        updatePopup.showPopupWindow()
                        if (mBuilder == null || mNotificationManager == null) {
                            return
                        }
                        mNotificationManager!!.cancel(NOTIFY_ID)
                    }

                    override fun onProgress(progress: Int, total: Int) {
                        // Example: values 5, 5, 6 rebuild the notification twice, for 5 and for 6.
                        if (lastProgress != progress) {
                            numberProgressBar?.progress = progress
                            lastProgress = progress
                            if (mBuilder != null) {
                                mBuilder!!.setContentTitle("正在下载：" + resources.getString(R.string.app_name))
                                    .setContentText("$progress%")
                                    .setProgress(100, progress, false)
                                    .setWhen(System.currentTimeMillis())
                                val n: Notification = mBuilder!!.build()
                                // Assigning flags replaces those set on the builder, including the
                                // ongoing one; FLAG_ONLY_ALERT_ONCE keeps repeated updates from
                                // alerting again.
                                n.flags = Notification.FLAG_AUTO_CANCEL or Notification.FLAG_ONLY_ALERT_ONCE
                                if (mNotificationManager != null) {
                                    mNotificationManager!!.notify(NOTIFY_ID, n)
                                }
                            }
                        }
                        // At 100 the notification is removed, and this check runs even when the
                        // value repeats.
                        if (progress == 100 && mBuilder != null) {
                            mNotificationManager?.cancel(NOTIFY_ID)
                        }
                    }
                })
    }

    private fun setUpNotification() {
        mNotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; older versions post with the builder alone and
        // ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //设置id为CHANNEL_ID,名称为CHANNEL_NAME的一个渠道
            val mChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            //关闭震动和指示灯
            mChannel.enableVibration(false)
            mChannel.enableLights(false)
            mNotificationManager?.createNotificationChannel(mChannel)
        }
        // Initial content shown until the first progress callback; onProgress reuses this builder
        // and changes only title, text, progress and time.
        mBuilder =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("开始下载") //标题
                .setContentText("正在连接服务器") // 显示的内容
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
        // Posts under NOTIFY_ID, the same id that later updates and cancels use.
        mNotificationManager?.notify(NOTIFY_ID, mBuilder!!.build())
    }
}
