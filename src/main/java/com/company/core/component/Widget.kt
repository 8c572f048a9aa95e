/*
 * Base for non-view UI parts. The constructor initialises DensityUtil, and initMethods wires each
 * @OnClick method to the view whose R.id field name equals the annotation's id.
 */
package com.company.core.component

import android.content.Context
import android.view.View
import com.company.core.annotation.OnClick
import com.company.core.util.DensityUtil
import com.company.transport.R

abstract class Widget(var context: Context) {

    init {
        DensityUtil.init(context)
    }

    open fun init() {

    }

    @Throws(Exception::class)
    protected fun initMethods(root: View) {

        for (method in javaClass.declaredMethods) {
            val click = method.getAnnotation(OnClick::class.java)
            if (click != null) {
                // Resolves the id by field name through reflection, so an unknown name throws out
                // of initMethods.
                val v = root.findViewById<View>(R.id::class.java.getDeclaredField(click.id).get(null) as Int)
                v.onClick {
                    try {
                        // Called with no arguments; a failing call is printed, not rethrown.
                        method.invoke(this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

}
