/*
 * Shows a static upload help screen; it needs no view model or view setup, and its back button
 * only closes it.
 */
package com.company.transport.certification

import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.transport.R

class UploadHelpActivity : BaseActivity(R.layout.activity_upload_help){
    override fun initViewModel() {
    }


    override fun initViews() {

    }
    @OnClick(id = "bn_back")
    fun onBack(){
        this.finish()
    }
}
