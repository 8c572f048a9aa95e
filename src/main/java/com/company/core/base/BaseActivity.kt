/*
 * Base screen that makes the status bar transparent and then uses reflection on annotations to
 * connect view-model LiveData, clicks and text changes to subclass methods. onCreate fixes the
 * order: initViewModel must assign the @ObserveViewModel field before initObserve scans it, and
 * initMethods runs last, after initViews, when views can be found by the id names given in the
 * annotations. declaredFields and declaredMethods skip inherited members, so only members declared
 * on the concrete subclass are wired. On each focus change the status bar height is measured again
 * to size a placeholder or to pad the root layout. A loading dialog is created on first use and
 * can be shown and hidden.
 */
package com.company.core.base

import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.DensityUtil
import com.company.core.util.LoadingDialog
import com.company.transport.R
import java.lang.reflect.Field

abstract class BaseActivity(contentLayoutId: Int) : AppCompatActivity(contentLayoutId) {
    /**
     * Window features must be requested before content is added. The init block runs before
     * onCreate, so this is early enough.
     */
    init {
        //设置Activity无标题
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    var observeViewModel: Any? = null
    var observerFields: HashMap<String, Field> = HashMap()

    protected var mLoadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DensityUtil.init(this@BaseActivity)
        setStatusBar()
        initViewModel()
        initObserve()
        initValidate()
        initViews()
        // Reflection errors here, such as an unknown id name, are printed and stop wiring of the
        // remaining methods. initObserve has no such guard, so its errors propagate out of
        // onCreate.
        try {
            initMethods()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //扫描ViewModel的注解，将能观察的变量存在map里面，并监听
    private fun initObserve() {
        for (field in this::class.java.declaredFields) {
            if (field.getAnnotation(ObserveViewModel::class.java) != null && observeViewModel == null) {
                field.isAccessible = true
                observeViewModel = field.get(this)

                //寻找所有的LiveData保存在map里
                for (liveDataField in observeViewModel!!::class.java.declaredFields) {
                    // Compares the exact declared type, so fields typed as LiveData or as a
                    // subclass of MutableLiveData are not collected.
                    if (liveDataField.type == MutableLiveData::class.java) {
                        observerFields[liveDataField.name] = liveDataField
                    }
                }

            }
        }

        for (method in this::class.java.declaredMethods) {
            val observeMethod = method.getAnnotation(ObserveMethod::class.java)
            if (observeMethod == null || observeViewModel == null) {
                continue
            }

            // The annotation value must match a collected field name. Otherwise the !! throws a
            // NullPointerException during onCreate.
            val field: Field = observerFields[observeMethod!!.value]!!
            field.isAccessible = true
            //it为LiveData传来的值
            var liveData = field.get(observeViewModel) as MutableLiveData<Any>
            // Observes with the activity as lifecycle owner and calls the annotated method with
            // each value, so that method must take exactly one argument.
            liveData.observe(this, {
                method.invoke(this, it)
            })
        }

    }

    //扫描click和change属性
    private fun initMethods() {
        for (method in this::class.java.declaredMethods) {
            val click = method.getAnnotation(OnClick::class.java)
            if (click != null) {
                // Turns the id name in the annotation into the generated R.id integer by
                // reflection. A name with no matching field throws, and onCreate catches it.
                val id = R.id::class.java.getDeclaredField(click.id).get(null) as Int
                val view = findViewById<View>(id)
                view.onClick {
                    method.invoke(this)
                }
            }
            val textChanged = method.getAnnotation((OnTextChanged::class.java))
            if(textChanged != null){
                val id = R.id::class.java.getDeclaredField(textChanged.id).get(null) as Int
                val view = findViewById<View>(id)
                // Listeners are attached only to EditText, FormLabel and FormItem. Any other view
                // type found for the id gets none.
                if(view is EditText){
                    view.onTextChanged({
                        method.invoke(this , it)
                    })
                }
                if(view is FormLabel){
                    view.onTextChanged({
                        method.invoke(this , it)
                    })
                }
                if(view is FormItem){
                    view.onTextChanged({
                        method.invoke(this , it)
                    })
                }
            }
        }
    }

    protected abstract fun initViews()

    protected abstract fun initViewModel()

    open fun initValidate() {}

    /**
     * 设置状态栏颜色
     */
    protected open fun setStatusBar() {
        // From API 21 the content is laid out behind a transparent status bar. On API 19 and 20
        // the translucent-status flag is set instead.
        if (Build.VERSION.SDK_INT >= 21) {
            val decorView = window.decorView
            decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= 19) {
            val localLayoutParams = window.attributes
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    localLayoutParams.flags
        }
        // From API 23 this replaces the flags set above with light-status-bar plus fullscreen
        // layout, which drops LAYOUT_STABLE and gives dark status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    open fun resetStatusBar(): Boolean {
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The top of the visible display frame equals the status bar height. Values are assigned
        // rather than added, so repeated focus changes do not accumulate.
        if (resetStatusBar()) {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val statusbar = findViewById<View>(R.id.status_bar)
            if (statusbar != null) {
                //全面状态栏的高度设置
                statusbar.layoutParams.height = rect.top
            } else {
                //没有状态栏占位时，给根布局顶部加上状态栏高度的内边距
                val parentLayout = findViewById<View>(R.id.base_layout)
                // Top padding is rect.top plus addStatusBarHeight() converted from dp. For
                // example, with rect.top 63 and the default 0 the padding is 63 px, and it
                // replaces the old top padding.
                if (parentLayout != null) {
                    parentLayout.setPadding(
                        parentLayout.paddingLeft,
                        rect.top + DensityUtil.dp2px(addStatusBarHeight()),
                        parentLayout.paddingRight,
                        parentLayout.paddingBottom
                    )
                }
            }
        }
    }

    /**
     * true sets dark icons. false clears the light flag. Both keep the fullscreen layout flag and
     * drop any other flags.
     */
    open fun changeStatusBarTextImgColor(isBlack: Boolean) {
        if (isBlack) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }


    /**
     * Extra top padding in dp, added only when the layout has no status_bar view. Subclasses
     * override it.
     */
    open fun addStatusBarHeight(): Float {
        return 0F
    }


    //添加需要执行的Runnable container,如果要取消，从这里获取
    val handler: Handler = Handler()

    open fun initLoadingDialog() {
        // The dialog is built once and can be dismissed with back or by tapping outside. It shows
        // no message.
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialog.Builder(this)
                .setCancelable(true)
                .setShowMessage(false)
                .setCancelOutside(true)
                .create()
        }
    }

    /**
     * The dialog is non-null after either branch, because initLoadingDialog only builds one when
     * it is null. An already showing dialog is reused and shown again.
     */
    open fun showLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog!!.isShowing) {
                initLoadingDialog()
            }
        } else {
            initLoadingDialog()
        }
        mLoadingDialog!!.show()
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    open fun dismissLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.dismiss()
            }
        }
    }
}
