/*
 * Keeps an in-memory list of live activities, filled by lifecycle callbacks that init registers,
 * and uses its last entry as the launching context for starting activities or building intents.
 * init must run before any other call, because the list starts empty and startActivity and
 * createIntent read its last element.
 */
package com.company.common.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.company.common.adapter.ActivityLifecycleCallbacksAdapter
import com.company.common.ext.putExtras

/// Activity 栈管理
object ActivityHelper {

    private lateinit var applicationContext: Context

    /**
     * Ordered by creation; an activity leaves the list only when it is destroyed, so the last
     * entry is the newest one still alive.
     */
    private val activities: MutableList<Activity> = mutableListOf()

    fun init(application: Application) {
        applicationContext = application.applicationContext
        activities.clear()

        //绑定生命周期
        application.registerActivityLifecycleCallbacks(
            ActivityLifecycleCallbacksAdapter(
                onActivityCreated = { activity, _ ->
                    activities.add(activity)
                },
                onActivityDestroyed = { activity ->
                    activities.remove(activity)
                }
            )
        )
    }

    /**
     * 跳转至下一个页面
     * @param params String 类型参数
     */
    @JvmOverloads
    fun startActivity(clazz: Class<out Activity>, params: Map<String, Any?> = mapOf()) {
        // On an empty list lastIndex is -1, so this throws IndexOutOfBoundsException.
        val activity = activities[activities.lastIndex]
        val intent = Intent(activity, clazz)
        for ((key, value) in params)
            intent.putExtras(key to value)
        activity.startActivity(intent)
    }

    fun createIntent(clazz: Class<out Activity>, params: Map<String, Any?> = mapOf()): Intent {
        val activity = activities[activities.lastIndex]
        val intent = Intent(activity, clazz)
        for ((key, value) in params)
            intent.putExtras(key to value)
        return intent
    }

    /**
     * 关闭指定页面
     */
    fun finish(vararg clazz: Class<out Activity>) {
        activities?.forEach {
            // Matches only the exact runtime class, so a subclass of a listed class stays open.
            if (clazz.contains(it::class.java)) {
                it.finish()
            }
        }
    }

    /**
     * 关闭所有Activity
     */
    fun closeAllActivity() {
        activities?.forEach {
            it.finish()
        }
    }
}
