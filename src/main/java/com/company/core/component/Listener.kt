/*
 * Touch and text helpers for views. Text changes are reported once per edit, with the full text
 * after it. The touch helpers dim a view to 0.7 alpha on press, restore it on lift or cancel, and
 * fire the handler on each ACTION_UP.
 */
package com.company.core.component

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

fun EditText.onTextChanged(request:(String)->Unit){
    addTextChangedListener(object :TextWatcher{
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            request(s.toString())
        }
    })
}

// 防止重复点击
fun View.onClick (request:(View)->Unit){
    setOnTouchListener { v, event ->
        if ( v.getTag(v.id)!=null && System.currentTimeMillis() - v.getTag(v.id).toString().toLong() < 1000){
            false
        }else{
            when(event.action){
                MotionEvent.ACTION_DOWN -> { v.alpha = 0.7f }
                MotionEvent.ACTION_MOVE -> { }
                MotionEvent.ACTION_UP -> {
                    v.alpha = 1f
                    request(v)
                    v.setTag(v.id,System.currentTimeMillis())
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.alpha = 1f
                }
            }
            // Returning true consumes the touch stream, so no other click handling on the view
            // runs.
            true
        }
    }
}

fun View.onNormalClick (request:(View)->Unit){
    setOnTouchListener { v, event ->
        when(event.action){
            MotionEvent.ACTION_DOWN -> { v.alpha = 0.7f }
            MotionEvent.ACTION_MOVE -> { }
            MotionEvent.ACTION_UP -> {
                v.alpha = 1f
                request(v)
            }
            MotionEvent.ACTION_CANCEL -> {
                v.alpha = 1f
            }
        }
        true
    }
}

/**
 * Without distinct JVM names these would clash with the extensions, which compile to the same
 * static signatures.
 */
@JvmName("onClickForm")
fun onClick(view: View, request: (View) -> Unit) = view.onClick(request)
@JvmName("onTextChangedForm")
fun onTextChanged(editText: EditText, request: (String) -> Unit) = editText.onTextChanged(request)
