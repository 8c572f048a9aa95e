/*
 * Shows a bottom sheet with two share targets and a dismiss area. init inflates the dialog, binds
 * the @Id fields, registers with regToWx and wires both buttons. Each button sends the saved title
 * and content, with url if set or else the stored share URL. release pairs with the registration
 * made in init.
 */
package com.company.transport.component

import android.content.Context
import android.view.View
import com.company.core.annotation.Id
import com.company.core.component.BottomDialog
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.initViewByID
import com.company.transport.R
import com.company.transport.util.regToWx
import com.company.transport.util.releaseWx
import com.company.transport.util.sendToHy
import com.company.transport.util.sendToPyq

class DialogShare(context: Context): Widget(context) {

    @Id lateinit var bn_hy:View;
    @Id lateinit var bn_pyq:View;
    @Id lateinit var layout:View;
    lateinit var dialog:BottomDialog;

    val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }

    override fun init() {
        dialog = BottomDialog(context,R.layout.dialog_share);
        dialog.init {
            initViewByID(this,it);

            regToWx(context);
            bn_hy.onClick {
                // An empty url falls back to the share URL kept in preferences.
                sendToHy(context,if(url.isEmpty())preferences.getShareUrl() else url,preferences.getTitle(),preferences.getContent());
            }
            bn_pyq.onClick {
                sendToPyq(context,if(url.isEmpty())preferences.getShareUrl() else url,preferences.getTitle(),preferences.getContent());
            }
            layout.setOnClickListener {
                dialog.close();
            }
        }
    }

    fun showDialog(){
        dialog.show();
    }

    var url: String = "";

    fun release(){
        releaseWx(context);
    }

    fun setShareUrl(url: String, order: String, num: String) {
        // Each replace swaps every occurrence of its placeholder. The order value is inserted
        // first, so any second placeholder inside order is also replaced by num.
        this.url = url.replace("订单号",order) ;
        this.url = this.url.replace("号码",num) ;
    }

}
