/*
 * Small stateless helpers for the app: building JSON request bodies, showing toasts, reading
 * screen and system-bar sizes, checking the current process, validating input, and launching
 * settings or package-install screens. Most helpers use TransportApplication.instance as their
 * context, so they can be called without an Activity. The only shared state is one lazily created
 * Toast, which both toast paths reuse from the main thread. The process check builds on
 * getMainProcessName and getCurrentProcessName, and installApp relies on getInstallAppIntent to
 * build its intent.
 */
package com.company.transport.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.InputFilter
import android.text.TextUtils
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.FileProvider
import com.company.transport.TransportApplication
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern
import kotlin.jvm.Throws
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 将bean转换为requestBody
 */
fun parseBeanToJsonRequestBody(cls:Any?):RequestBody{
    // The bean is serialized by GsonUtil, and the JSON text is sent with a UTF-8 JSON media type,
    // so a null bean produces whatever GsonUtil returns for null.
    val jsonString=GsonUtil.parseBeanToJson(cls)
    return jsonString.toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
}

/**
 * 判断是否有网络网络
 */
fun isNetAvailable():Boolean{
    // Returns true only when an active network exists and reports itself connected; no active
    // network gives false.
    val cm=TransportApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo=cm.activeNetworkInfo
    return netInfo!=null&&netInfo.isConnected
}

/**
 * Toast实例
 */
private val toastInstance:Toast by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
    // One Toast is created on first use and reused by every show call, so a new message replaces
    // the text of the visible one instead of queueing another toast. SYNCHRONIZED ensures a single
    // instance even when the first calls come from two threads at once.
    Toast.makeText(TransportApplication.instance,"",Toast.LENGTH_SHORT)
}

/**
 * 显示Toast(短)
 */
fun showToast(s:String?){
    // Null or empty text shows nothing.
    if(s.isNullOrEmpty()){
        return
    }
    // Posting to the main looper lets callers on any thread use this, and duration and text are
    // set inside the post just before show.
    val mainThreadHandler = Handler(TransportApplication.instance.mainLooper)
    mainThreadHandler.post {
        toastInstance.duration=Toast.LENGTH_SHORT
        toastInstance.setText(s)
        // An IllegalArgumentException from show is printed and swallowed.
        try {
            toastInstance.show()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}

/**
 * 显示Toast
 */
fun showToast(sRes:Int?){
    // Null or non-positive ids count as no message, so showToast(0) shows nothing; positive ids
    // are resolved through the application resources.
    val s=if(sRes==null||sRes<=0){
        null
    }else{
        TransportApplication.instance.resources.getString(sRes)
    }
    showToast(s)
}

/**
 * 显示Toast(长)
 */
fun showLongToast(s:String?){
    if(s.isNullOrEmpty()){
        return
    }
    val mainThreadHandler = Handler(TransportApplication.instance.mainLooper)
    mainThreadHandler.post {
        // The duration is set on every call because the shared toast may last have been shown as
        // short.
        toastInstance.duration=Toast.LENGTH_LONG
        toastInstance.setText(s)
        try {
            toastInstance.show()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}

/**
 * 显示Toast(长)
 */
fun showLongToast(sRes:Int?){
    // Same id rule as the short version: null or values of 0 or less show nothing.
    val s=if(sRes==null||sRes<=0){
        null
    }else{
        TransportApplication.instance.resources.getString(sRes)
    }
    showLongToast(s)
}


/**
 * 通过getprop读取系统属性
 */
@Throws(IOException::class)
fun getSystemProperties(propName: String): String {
    var input: BufferedReader? = null
    var line = ""
    try {
        // Runs the getprop shell command and returns only the first output line, read with a
        // 1024-char buffer.
        input = BufferedReader(InputStreamReader(Runtime.getRuntime().exec("getprop $propName").inputStream), 1024)
        line = input.readLine()
        input.close()
        return line
    } catch (ex: IOException) {
        // An IOException yields an empty string; the finally block closes the reader on both
        // paths.
        return ""
    } finally {
        if (input != null) {
            input.close()
        }
    }
}


/**
 * 获取屏幕宽度
 */
fun getScreenWidth():Int{
    return TransportApplication.instance.resources.displayMetrics.widthPixels
}

/**
 * 获取屏幕高度
 */
fun getScreenHeight():Int{
    return TransportApplication.instance.resources.displayMetrics.heightPixels
}

/**
 * 是否是长屏幕(高/宽>2)
 */
fun isLongScreen():Boolean{
    // Uses float division, so 1080x2340 gives about 2.17 (true) and 1080x1920 gives about 1.78
    // (false).
    return getScreenHeight()/getScreenWidth().toFloat()>2.0f
}

/**
 * 获取statusBar高度
 */
fun getStatusBarHeight():Int{
    // Looks up the platform dimen by name; an id of 0 means not found, which gives a height of 0.
    val resObjId=TransportApplication.instance.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if(resObjId<=0){
        0
    }else{
        TransportApplication.instance.resources.getDimensionPixelOffset(resObjId)
    }
}

/**
 * 获取底部导航条高度
 */
fun getBottomNavHeight():Int{
    // The height counts only when hasBottomNav reports a bar; otherwise the result is 0 even if
    // the resource exists.
    return if(hasBottomNav()){
        val resObjId=TransportApplication.instance.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if(resObjId<=0){
            0
        }else{
            TransportApplication.instance.resources.getDimensionPixelOffset(resObjId)
        }
    }else{
        0
    }
}

/**
 * 判断Navigation Bar显示状态
 */
fun hasBottomNav():Boolean{
    var hasBottomNav=false
    // Starts from the platform boolean config and stays false when that resource is absent.
    val resourceId=TransportApplication.instance.resources.getIdentifier("config_showNavigationBar", "bool", "android")
    if(resourceId>0){
        hasBottomNav=TransportApplication.instance.resources.getBoolean(resourceId)
    }
    try{
        // Reflectively calls SystemProperties.get. A value of "1" forces false, "0" forces true,
        // and any other value keeps the config result. Reflection failures are ignored, so the
        // config value stands.
        val systemPropertiesClass=Class.forName("android.os.SystemProperties")
        val m=systemPropertiesClass.getMethod("get",String::class.java)
        val navBarOverride=m.invoke(systemPropertiesClass,"qemu.hw.mainkeys")

        if("1"==navBarOverride){
            hasBottomNav=false
        }else if("0"==navBarOverride){
            hasBottomNav=true
        }
    }catch(e:Exception){
    }
    return hasBottomNav
}

/**
 * 验证手机号有效性
 */
fun isValidPhone(s:String?):Boolean {
    if (s == null) {
        return false
    }
    var phone = s
    // Spaces are stripped first, so "138 0013 8000" becomes 11 characters starting with 1 and
    // passes; only length and the leading '1' are checked.
    phone = phone.replace(" ", "")
    return if (phone.length == 11) {
        phone.startsWith("1")
    } else {
        false
    }
}

/**
 * 获取进程名字
 */
fun getProcessName(pid:Int):String?{
    var reader:BufferedReader?=null
    try{
        // Reads the first line of /proc/<pid>/cmdline and trims every char at or below space from
        // both ends.
        reader=BufferedReader(FileReader("/proc/$pid/cmdline"))
        var processName=reader.readLine()
        if(!TextUtils.isEmpty(processName)){
            processName=processName.trim { it <= ' ' }
        }
        return processName
    }catch(e:Throwable){
        e.printStackTrace()
    }finally {
        if(reader!=null){
            try{
                reader?.close()
            }catch(e:IOException){
                e.printStackTrace()
            }
        }
    }
    return null
}

/**
 * 获取应用主进程名字
 */
fun getMainProcessName(context: Context?):String{
    if(context==null){
        return ""
    }
    var processName=""
    try{
        // Any exception leaves the name as an empty string.
        processName=context!!.applicationContext.applicationInfo.processName
    }catch(e:Exception){
        e.printStackTrace()
    }
    return processName
}

/**
 * 判断当前进程是否为主进程
 */
fun isMainProcess(context:Context?):Boolean{
    return if(context==null){
        false
    }else{
        val mainProcessName=getMainProcessName(context)
        // An unknown main or current name counts as the main process, so the result is false only
        // for a null context or when both names are known and differ.
        if(mainProcessName.isNullOrEmpty()){
            true
        }else{
            val currentProcessName=getCurrentProcessName(context.applicationContext)
            if(currentProcessName.isNullOrEmpty()){
                true
            }else{
                mainProcessName==currentProcessName
            }
        }
    }
}

/**
 * 获取当前进程名字
 */
fun getCurrentProcessName(context:Context):String?{
        try {
            val currentPid = android.os.Process.myPid()
            // Scans the running processes for this pid. It returns null when the service is
            // missing, no entry matches, or an exception occurs.
            val anManager=context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager?
            if(anManager==null){
                return null
            }
            anManager.runningAppProcesses?.let {
                for (info in it) {
                    if (info != null && info.pid == currentPid) {
                        return info.processName
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    return null
}

fun openPermissionSetting(activity: Activity) {
    // On API 22 and below it goes straight to general settings; newer versions try this app's
    // details screen and fall back to settings on exception.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        openSystemConfig(activity)
    } else {
        try {
            openApplicationInfo(activity)
        } catch (e: Exception) {
            e.printStackTrace()
            openSystemConfig(activity)
        }
    }
}

fun openApplicationInfo(activity: Activity) {
    val intent = Intent()
    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
    // The package URI uses the application's package name, so this app's details screen opens
    // whichever activity is passed.
    val uri = Uri.fromParts("package", TransportApplication.instance.packageName, null)
    intent.data = uri
    activity.startActivity(intent)
}

/**
 * 打开系统设置界面
 */
fun openSystemConfig(activity: Activity) {
    // Launch failures are printed, not rethrown.
    try {
        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 判断email格式是否正确
 */
fun isEmail(email: String?):Boolean {
    val str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)\$"
    val p = Pattern.compile(str)
    // A null email returns false before matching.
    val m = p.matcher(email ?: return false)
    return m.matches()
}

/**
 * EditText限制输入
 */
fun editTextLimit(editText: EditText, number: Int) {
    // Applies a character whitelist first, then a LengthFilter capped at number characters.
    editText.filters= arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
        if (source == "·" || source == "*") {
            return@InputFilter null
        }
        // Any character other than a letter, digit, '_' or '-' rejects the whole inserted chunk,
        // so pasting "ab c" inserts nothing.
        var i=start
        while(i<end){
            if (Character.isLetterOrDigit(source[i]) || source[i].toString() == "_" || source[i].toString() == "-") {
                i++
            }else{
                return@InputFilter ""
            }
        }
        if (source == " " || source.toString().contentEquals("\n")) {
            return@InputFilter ""
        }
        // Returning null keeps the source as typed.
        null
    },InputFilter.LengthFilter(number))

}

/**
 * 获取现在时间
 * @return 返回时间类型 yyyy-MM-dd HH:mm:ss
 */
fun getNowTime(): String {
    val date = Date()
    // Formats with the device's default locale and time zone, using a new formatter per call.
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return sdf.format(date)
}

/**
 * Request code passed to startActivityForResult so the calling activity can recognize the
 * installer's result.
 */
const val REQ_CODE_INSTALL_APP=99
fun installApp(activity:Activity,appFile: File?):Boolean{
    try{
        val intent = getInstallAppIntent(activity, appFile)
        // Starts only if some activity resolves the intent. Any exception, including a null intent
        // hitting !!, returns false.
        if (activity.packageManager.queryIntentActivities(intent!!, 0).size > 0) {
            activity.startActivityForResult(intent,REQ_CODE_INSTALL_APP)
        }
        return true
    }catch (e: java.lang.Exception){
    }
    return false
}

fun getInstallAppIntent(context:Context,appFile: File?):Intent?{
    try{
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // From API 24, the file is shared through a FileProvider with authority packageName +
        // ".fileprovider" and a read grant; older versions use a plain file URI. Any exception,
        // such as a null file, returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = context.applicationContext.packageName + ".fileprovider"
            val fileUri: Uri = FileProvider.getUriForFile(context, authority, appFile!!)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive")
        }
        return intent
    }catch (e:Exception){
        return null
    }
}
