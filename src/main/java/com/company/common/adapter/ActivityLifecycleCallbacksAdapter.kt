/*
 * Lets a caller react to Activity lifecycle events by passing only the handlers it needs as named
 * lambdas, while every other event runs an empty default. An instance takes effect once registered
 * with the Application as its ActivityLifecycleCallbacks.
 */
package com.company.common.adapter

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Application.ActivityLifecycleCallbacks that forwards each callback to the lambda given for it;
 * the callbacks left out do nothing.
 */
class ActivityLifecycleCallbacksAdapter(
    private val onActivityCreated: (Activity, Bundle?) -> Unit = { _, _ -> },
    private val onActivityStarted: (Activity) -> Unit = {},
    private val onActivityResumed: (Activity) -> Unit = {},
    private val onActivityPaused: (Activity) -> Unit = {},
    private val onActivityStopped: (Activity) -> Unit = {},
    private val onActivitySaveInstanceState: (Activity, Bundle) -> Unit = { _, _ -> },
    private val onActivityDestroyed: (Activity) -> Unit = {}
) : Application.ActivityLifecycleCallbacks {
    // Each override calls the constructor property of the same name: because `.invoke` is applied
    // to the name, it resolves to the stored lambda rather than recursing into this method.
    // savedInstanceState is null when the activity starts without saved state.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityCreated.invoke(activity, savedInstanceState)
    override fun onActivityStarted(activity: Activity) = onActivityStarted.invoke(activity)
    override fun onActivityResumed(activity: Activity) = onActivityResumed.invoke(activity)
    override fun onActivityPaused(activity: Activity) = onActivityPaused.invoke(activity)
    override fun onActivityStopped(activity: Activity) = onActivityStopped.invoke(activity)
    // Unlike onActivityCreated, the Bundle here is non-null, so handlers may write into outState
    // directly.
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = onActivitySaveInstanceState.invoke(activity, outState)
    override fun onActivityDestroyed(activity: Activity) = onActivityDestroyed.invoke(activity)
}
