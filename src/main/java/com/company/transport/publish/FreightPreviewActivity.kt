/*
 * Shows a freight capacity order for review before it is published. The order comes in as the JSON
 * string extra "data", and each transport line of its first transportInfoVos entry is drawn as a
 * FreightItem. The submit button depends on an agreement checkbox, whose state lives in the view
 * model's agree LiveData, unless the stored transportAgreeState is 0. Publishing and saving go
 * through FreightPreviewViewModel to FreightRepository. After a successful publish,
 * SuccessActivity opens, and its result code 201 or 202 is passed back to this screen's caller.
 */
package com.company.transport.publish

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ClickSpan
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.certification.SuccessActivity
import com.company.transport.component.FreightItem
import com.company.transport.web.WebActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FreightPreviewActivity : BaseActivity(R.layout.activity_freight_preview) {
    /**
     * Assigned in initViewModel; onAgree, onSubmit and onSave dereference it, so they fail if it
     * has not been set yet.
     */
    lateinit var viewModel: FreightPreviewViewModel
    private val preferences by lazy { SharedPreferencesUtils(this) }
    /**
     * Assigned only in initViews from the intent extra and sent unchanged to publish and save, so
     * onSubmit and onSave throw UninitializedPropertyAccessException if initViews has not run.
     */
    private lateinit var data: JsonObject

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(FreightPreviewViewModel::class.java)
        // Runs on every change of agree, and also once for the initial 0 after the observer
        // becomes active, so the icon and button always reflect the current value; any nonzero
        // value shows the ticked icon.
        viewModel.agree.observe(this, {
            findViewById<ImageView>(R.id.ic_select)
                .setBackgroundResource(
                    if (it != 0)
                        R.drawable.ic_manage_select_orange
                    else
                        R.drawable.ic_manage_unselect
                )
            // The button is enabled when agree is exactly 1 or when no agreement is required
            // (stored state 0). For example, agree 0 with state 0 gives an enabled button, while
            // agree 0 with state 1 gives a disabled one.
            if (it == 1 || preferences.transportAgreeState==0) {
                findViewById<Button>(R.id.bn_submit).isEnabled = true
                findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_orange_corner4)
            } else {
                findViewById<Button>(R.id.bn_submit).isEnabled = false
                findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_lightgray_corner4)
            }
        })
    }

    override fun initViews() {
        val spannable = SpannableString("我已阅读并同意《货物运输协议（非网货版）》")
        // The clickable range runs from character index 7 to the end of the text, and tapping it
        // opens the agreement page in WebActivity with a matching navigation title.
        spannable.setSpan(
            object : ClickSpan(getColor(R.color.orange_1)) {
                override fun onClick(widget: View) {
                    startActivity(
                        Intent(this@FreightPreviewActivity, WebActivity::class.java).apply {
                            putExtra(
                                "webUrl",
                                "https://contract.example/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C%EF%BC%88%E9%9D%9E%E7%BD%91%E8%B4%A7%E7%89%88%EF%BC%89.html"
                            )
                            putExtra("navTitle", "货物运输协议（非网货版）")
                        }
                    )
                }
            },
            7, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tx_agree).apply {
            text = spannable
            // ClickSpan.onClick is only dispatched when the TextView uses LinkMovementMethod; the
            // transparent highlight hides the pressed background.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = getColor(R.color.transparent)
        }

        val content = "我方授权在运输协议签署时，将由星河达平台确认的网络货运平台签订《货物运输协议》，并承诺将网络货运平台的要求履行相关承运义务"
        val span = SpannableString(content)
        // The span covers characters 31 through 38 (the end index 39 is exclusive), and tapping it
        // only writes a log entry.
        span.setSpan(
            object : ClickSpan(getColor(R.color.orange_1)) {
                override fun onClick(widget: View) {
                    log(1)
                }
            },
            31, 39, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tx_agreement).apply {
            text = span
            movementMethod = LinkMovementMethod.getInstance()
        }

        // The extra must hold a JSON object, or asJsonObject throws IllegalStateException. Only
        // element 0 of transportInfoVos is read, so an empty array throws
        // IndexOutOfBoundsException.
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject
        data.getAsJsonArray("transportInfoVos")[0]
            .asJsonObject
            .getAsJsonArray("transportLines")
            .forEach {
                findViewById<LinearLayout>(R.id.ly_container).addView(
                    FreightItem(this, it.asJsonObject)
                )
            }
        // When the state is 0, the checkbox row is hidden and submit is enabled outright;
        // otherwise only the authorization text is hidden. In either case one of the two agreement
        // views is removed.
        if (preferences.transportAgreeState == 0) {
            findViewById<LinearLayout>(R.id.ly_agree).visibility = View.GONE
            findViewById<Button>(R.id.bn_submit).isEnabled = true
            findViewById<Button>(R.id.bn_submit)
                .setBackgroundResource(R.drawable.bk_orange_corner4)
        } else {
            findViewById<TextView>(R.id.tx_agreement).visibility = View.GONE
        }
    }

    @OnClick(id = "ic_select")
    fun onAgree() {
        // Toggles the checkbox: 0 becomes 1 and any other value becomes 0, and the observer in
        // initViewModel then redraws the icon and button.
        viewModel.agree.value = if (viewModel.agree.value == 0) 1 else 0
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // Publishing goes ahead when the box is ticked or the stored state is anything other than
        // 1; otherwise only a toast is shown.
        if (viewModel.agree.value != 0 || preferences.transportAgreeState != 1)
            viewModel.publish(data) { code, message ->
                if (code == 200) {
                    // Opens SuccessActivity with request code 201. When the caller passed from ==
                    // "manage", the back label changes and backHome is set to false.
                    startActivityForResult(
                        Intent(this, SuccessActivity::class.java).apply {
                            putExtra("title", "")
                            putExtra("content", "已提交成功，请等待审核")
                            putExtra("continue", "再发一单")
                            putExtra("theme", "orange")
                            if (intent.getStringExtra("from") == "manage") {
                                putExtra("back", "返回运力单管理")
                                putExtra("backHome", false)
                            } else {
                                putExtra("back", "返回工作台")
                            }
                        },
                        201
                    )
                } else
                    toast(this, message)
            }
        else
            toast(this, "请勾选同意协议")
    }

    /**
     * Any result 202 or 201 is forwarded as this activity's own result before finishing, so the
     * caller sees the outcome; the request code is not checked, and other result codes leave the
     * preview open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log(resultCode)
        if (resultCode == 202) {
            setResult(202)
            finish()
        }
        if (resultCode == 201) {
            setResult(201)
            finish()
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_save")
    fun onSave() {
        // Saving does not check the agreement checkbox.
        viewModel.save(data)
    }
}
