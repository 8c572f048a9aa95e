/*
 * An abstract activity that runs a paged pull-to-refresh list. It builds the adapter from its
 * first generic type argument, hooks it to the subclass's recycler view and refresh layout, and
 * then scans the subclass's own fields and methods for annotations. The one @RefreshListMethod
 * method does all loading: onResume, onRefresh and onLoadMore set page and PageData before calling
 * it. Results come back through setListData, which replaces or appends rows and stops both
 * animations. @ObserveMethod methods are bound to the MutableLiveData fields of the
 * @ObserveViewModel object, and @OnClick methods to views found by their R.id field name.
 */
package com.company.core.base

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.transport.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType

/**
 * 带刷新列表Activity
 */
abstract class RefreshListActivity<A : BaseQuickAdapter<D, BaseViewHolder>, D>(contentLayoutId: Int) : AppCompatActivity(contentLayoutId), OnRefreshListener,
    OnLoadMoreListener {

    /**
     * Runs at construction, so the no-title request comes before super.onCreate installs the
     * content layout.
     */
    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE) //隐藏标题
    }

    lateinit var adapter: A
    lateinit var recyclerView: RecyclerView
    var pageData: PageData? = null
    /**
     * One-based; page 1 tells setListData to replace the list rather than append to it.
     */
    var page = 1
    var pageSize = 10
    lateinit var method: Method

    var observeViewModel: Any? = null
    var observerFields: HashMap<String, Field> = HashMap()

    lateinit var refreshLayout: SmartRefreshLayout
    var handler = Handler()

    /**
     * 状态栏 文字图标颜色
     *
     */
    open fun changeStatusBarTextImgColor(isBlack: Boolean) {
        // Both branches keep the layout fullscreen but drop the LAYOUT_STABLE flag that
        // setStatusBar sets.
        if (isBlack) {
            //设置状态栏黑色字体
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // 恢复状态栏白色字体
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DensityUtil.init(this)
        setStatusBar()
        //初始化viewmodel
        initViewModel()

        // Must follow initViewModel and come before the first onResume, which invokes method.
        initRefreshData()

        //library抽象方法
        initViews()

        //初始化注解方法
        try {
            // An exception ends the annotation loop, so later @OnClick methods stay unbound while
            // onCreate goes on.
            initMethods()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A dp value added on top of the status bar height when root_view padding is used.
     */
    open fun addStatusBarHeight(): Float {
        return 0f
    }

    open fun resetStatusBar(): Boolean {
        return true
    }

    /**
     * 设置获取焦点时 设状态栏高度
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        //设置状态栏占位高度
        if (resetStatusBar()) {
            val frame = Rect().apply { window.decorView.getWindowVisibleDisplayFrame(this) }
            // With a status_bar view its height is set. Otherwise root_view gets the top padding;
            // if dp2px gives 24 and frame.top is 72, the top padding becomes 96 px.
            findViewById<View>(R.id.status_bar)?.apply {
                layoutParams.height = frame.top
            } ?: run {
                findViewById<View>(R.id.root_view)?.run { setPadding(paddingLeft, DensityUtil.dp2px(addStatusBarHeight()) + frame.top, paddingRight, paddingBottom) }
            }
        }
    }

    /**
     * 刷新界面
     */
    override fun onResume() {
        super.onResume()
        // The first start reaches this after onCreate too, so each resume loads page 1 and needs
        // no separate initial load.
        page = 1
        pageData?.setPage(page, pageSize)
        method.invoke(this)
    }

    /**
     * 初始化ViewModel
     */
    open fun initViewModel() {
        // The runtime class must extend RefreshListActivity<X, D> directly with X a concrete
        // class, and X needs a (Context) constructor.
        val adapterClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        adapter = adapterClass.getConstructor(Context::class.java).newInstance(this) as A //设置adapter
        recyclerView = recyclerView()
        refreshLayout = refreshLayout()
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        refreshLayout.setRefreshFooter(ClassicsFooter(this))
        recyclerView.adapter = adapter
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
    }

    /**
     * Override to supply the view shown when page 1 comes back empty.
     */
    open fun blankView(): View = TextView(this)

    /**
     * Reads only fields and methods declared on the runtime subclass itself, not inherited ones.
     */
    private fun initRefreshData() {
        //初始化ViewModel,Function数据
        for (field in javaClass.declaredFields) {
            //RefreshListViewModel页码数据
            if (field.getAnnotation(RefreshListViewModel::class.java) != null) {
                field.isAccessible = true
                val any = field.get(this)
                if (any is PageData) {
                    pageData = any
                    pageData?.setPage(page, pageSize)
                }
            }
            //统一获取LiveData
            if (field.getAnnotation(ObserveViewModel::class.java) != null && observeViewModel == null) {
                field.isAccessible = true
                observeViewModel = field.get(this)
                //初始化ViewModel的MutableLiveData属性
                observeViewModel!!.javaClass.declaredFields.let {
                    for (f in it) {
                        // Matched on the exact declared type, so fields typed as LiveData or as a
                        // MutableLiveData subclass are not collected.
                        if (f.type == MutableLiveData::class.java) {
                            observerFields[f.name] = f
                        }
                    }
                }
            }
        }
        //初始化Function
        for (obj in javaClass.declaredMethods) {
            //刷新数据的方法
            if (obj.getAnnotation(RefreshListMethod::class.java) != null) method = obj
            //监听数据的方法
            obj.getAnnotation(ObserveMethod::class.java)?.let {
                if (observeViewModel == null) return@let
                // The value must name a collected field, or !! throws and aborts onCreate, since
                // this call is not wrapped in a try.
                val field = observerFields[it.value]!!
                field.isAccessible = true
                val observer = field[observeViewModel] as MutableLiveData<Any?>
                // The observer is tied to this activity's lifecycle and passes each emitted value
                // as the method's single argument.
                observer.observe(this, Observer { any -> obj.invoke(this@RefreshListActivity, any) })
            }
        }
    }

    abstract fun refreshLayout(): SmartRefreshLayout

    abstract fun recyclerView(): RecyclerView

    abstract fun initViews()

    /** 设置回来的数据集合  */
    protected open fun setListData(list: List<D>) {
        setListData(list, adapter)
    }

    /** 设置回来的数据集合  */
    protected open fun <E> setListData(list: List<E>, adapter: BaseQuickAdapter<E, BaseViewHolder>) {
        // On page 1 a non-empty list replaces the rows, and an empty list clears them and shows
        // blankView.
        if (page == 1) {
            if (list.isNotEmpty()) adapter.setList(list) else {
                adapter.setNewInstance(null)
                adapter.setEmptyView(blankView())
            }
        } else {
            // Later pages append. An empty later page keeps the existing rows and removes the
            // empty view only if rows exist.
            if (list.isNotEmpty()) {
                adapter.removeEmptyView()
                //数据在原来基础上加载
                adapter.addData(list)
            } else {
                if (adapter.data.size > 0) adapter.removeEmptyView()
            }
        }
        // Both animations are stopped whichever gesture started the load.
        refreshLayout.finishRefresh()
        refreshLayout.finishLoadMore()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        pageData?.setPage(page, pageSize)
        try {
            method.invoke(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Moves forward before loading, for example from 1 to 2, so PageData asks for the next
        // page.
        page++
        pageData?.setPage(page, pageSize)
        method.invoke(this)
    }

    /**
     * 绑定点击事件
     */
    @Throws(Exception::class)
    private fun initMethods() {
        //加载方法中OnClick注解
        for (obj in javaClass.declaredMethods) {
            //OnClick点击事件
            val onClick = obj.getAnnotation(OnClick::class.java)
            if (onClick != null) {
                // onClick.id is the name of a field in R.id, and it is read reflectively to get
                // the int view id.
                val view = findViewById<View>(R.id::class.java.getDeclaredField(onClick.id).get(null) as Int)
                view.onClick {
                    try {
                        obj.invoke(this@RefreshListActivity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * From Lollipop on the status bar is made transparent, and on KitKat it is translucent. From M
     * on the flags are overwritten with a light status bar, which drops LAYOUT_STABLE.
     */
    protected open fun setStatusBar() {
        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.run {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                statusBarColor = Color.TRANSPARENT
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.attributes.apply { flags = flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

}
