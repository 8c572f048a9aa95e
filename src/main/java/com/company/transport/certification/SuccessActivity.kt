/*
 * Shows a result screen whose title, content, button texts, icon and theme come from intent
 * extras. It reports which button closed it through the result code: 202 for back and 201 for
 * continue.
 */
package com.company.transport.certification

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.transport.MainActivity
import com.company.transport.R

class SuccessActivity : BaseActivity(R.layout.activity_success){

    override fun initViewModel() {

        // Title, content and back text are set again in initViews from the same extras; an icon
        // extra of 0 keeps the layout's default icon.
        findViewById<TextView>(R.id.tx_title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.tx_content).text = intent.getStringExtra("content")
        findViewById<Button>(R.id.bn_back).text = intent.getStringExtra("back")
        val icon = intent.getIntExtra("icon",0)
        if(icon != 0){
            findViewById<ImageView>(R.id.im_icon).setBackgroundResource(icon)
        }
    }


    override fun initViews() {
        val title = intent.getStringExtra("title")
        val content = intent.getStringExtra("content")
        val continueBn = intent.getStringExtra("continue")
        val backBn = intent.getStringExtra("back")
        findViewById<TextView>(R.id.tx_title).text = title
        findViewById<TextView>(R.id.tx_content).text = content
        findViewById<Button>(R.id.bn_back).text = backBn
        // A continue label makes the continue button and the divider visible and restyles back as
        // a gray button with black text.
        if(continueBn != null) {
            findViewById<Button>(R.id.bn_continue).text = continueBn
            findViewById<Button>(R.id.bn_continue).visibility = View.VISIBLE
            findViewById<View>(R.id.split).visibility = View.VISIBLE
            findViewById<Button>(R.id.bn_back).setTextColor(getColor(R.color.black))
            findViewById<Button>(R.id.bn_back).setBackgroundResource(R.drawable.bk_gray_corner4)
        }
        val theme = intent.getStringExtra("theme")
        if (!theme.isNullOrEmpty()){
            // Only "orange" is recognized; any other theme leaves the continue button's default
            // background.
            when(theme){
                "orange"->{
                    findViewById<Button>(R.id.bn_continue).setBackgroundResource(R.drawable.bk_orange_corner4)
                }
            }
        }

    }



    @OnClick(id = "bn_back")
    fun onBack(){
        setResult(202)
        finish()
        // backHome defaults to true, so unless the caller passes false, MainActivity is started
        // after this screen finishes.
        if(intent.getBooleanExtra("backHome",true)) {
            startActivity(Intent(this@SuccessActivity, MainActivity::class.java))
        }

    }
    @OnClick(id = "bn_continue")
    fun onContinue(){
        setResult(201)
        finish()
    }
    /**
     * System back returns 202 like the back button but never opens MainActivity.
     */
    override fun onBackPressed() {
        setResult(202)
        finish()
    }
}
