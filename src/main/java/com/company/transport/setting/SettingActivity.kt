/*
 * Settings screen that sends taps on its list items to the password, about, cancellation and
 * logout flows, and shows the cache size with an option to clear it. One ConfirmDialog, created in
 * initViews, serves the first-run password prompt, the cache prompt and the logout prompt. Each
 * flow calls init to set its buttons and texts, then calls show. Confirming logout calls
 * SettingViewModel.logoutAction, and the observer registered in initViewModel signs out locally
 * and returns to MainActivity once logoutSuccess posts true.
 */
package com.company.transport.setting

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.common.helper.MMKVHelper
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.NextItem
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.CaheUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.MainActivity
import com.company.transport.R

class SettingActivity : BaseActivity(R.layout.activity_setting) {

    private val preferences: SharedPreferencesUtils by lazy { SharedPreferencesUtils(this) }

    lateinit var settingModal: SettingViewModel

    /**
     * Assigned in initViews, and the click handlers below use it, so they depend on initViews
     * having run first.
     */
    lateinit var confirmDialog: ConfirmDialog

    override fun initViewModel() {
        // NewInstanceFactory builds SettingViewModel through its no-argument constructor, and the
        // provider keeps one instance across configuration changes.
        settingModal = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())
            .get(SettingViewModel::class.java)

        // Only a true value starts the local sign-out, and that value is posted only after
        // logoutAction has returned.
        settingModal.logoutSuccess.observe(this, { it ->
                if (it){
                    preferences.logout()
                    MMKVHelper.userLogout()
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity
                    // and delivers this intent, with flag=1, to that instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("flag",1);
                    startActivity(intent)
                }
        })

    }

    override fun initViews() {

        val cacheItem = findViewById<NextItem>(R.id.item_catch)
        // The size text is read once here and changes again only when the clear action sets it.
        cacheItem.setRightText(CaheUtil.util.getCacheSize(this))

        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)

        // A result of 0 brings up a prompt right away to set a password, which the user may
        // postpone.
        if (preferences.isPassword() == 0) {
            confirmDialog.init {
                val cancelButton = it.findViewById<View>(R.id.cancel_button)
                cancelButton.onClick {
                    confirmDialog.close()
                }

                val confirmButton = it.findViewById<View>(R.id.confirm_button)
                confirmButton.onClick {
                    confirmDialog.close()
                    startActivity(Intent(this, SetPasswordActivity::class.java))
                }

                it.findViewById<TextView>(R.id.cancel_button).text = "下次再说"
                it.findViewById<TextView>(R.id.confirm_button).text = "设置密码"
                it.findViewById<TextView>(R.id.dialog_title).text = "设置登录密码"
                it.findViewById<TextView>(R.id.dialog_content).text = "方便下次登录，请您设置密码"
            }
            confirmDialog.show()
        }

        val bn_back = findViewById<Touchable>(R.id.bn_back)
        bn_back.onClick {
            finish()
        }
    }

    @OnClick(id = "item_secret")
    fun setSecret() {
        // A result of 0 opens SetPasswordActivity and any other value opens
        // ChangePasswordActivity. onResume keeps the item label in step with this choice.
        if (preferences.isPassword() == 0) {
            startActivity(Intent(this, SetPasswordActivity::class.java))
        } else {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
    }

    @OnClick(id = "item_about")
    fun showAbout() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    @OnClick(id = "item_catch")
    fun cleamCatch() {
        println("item_catch")
        // Sets this flow's handlers and texts on the shared dialog before it is shown.
        confirmDialog.init {
            val cancelButton = it.findViewById<View>(R.id.cancel_button)
            cancelButton.onClick {
                confirmDialog.close()
            }

            val confirmButton = it.findViewById<View>(R.id.confirm_button)
            confirmButton.onClick {
                CaheUtil.util.clearCache(this)
                val cacheItem = findViewById<NextItem>(R.id.item_catch)
                // Shows a fixed zero size instead of measuring the cache again after clearing.
                cacheItem.setRightText("0.0M")
                confirmDialog.close()
            }

            it.findViewById<TextView>(R.id.cancel_button).text = "取消"
            it.findViewById<TextView>(R.id.confirm_button).text = "确认"
            it.findViewById<TextView>(R.id.dialog_title).text = "清除缓存"
            it.findViewById<TextView>(R.id.dialog_content).text = "您确认要清除本地缓存吗？"
        }
        confirmDialog.show()
    }

    @OnClick(id = "item_write_off")
    fun writeOff() {
        startActivity(Intent(this, CancellationActivity::class.java))
    }

    @OnClick(id = "item_logout")
    fun logout() {
        println("item_logout")
        confirmDialog.init {
            val cancelButton = it.findViewById<View>(R.id.cancel_button)
            cancelButton.onClick {
                confirmDialog.close()
            }

            val confirmButton = it.findViewById<View>(R.id.confirm_button)
            confirmButton.onClick {
                confirmDialog.close()
                // The dialog closes first, and the sign-out itself runs in the logoutSuccess
                // observer once the view model posts true.
                settingModal.logoutAction()
            }

            it.findViewById<TextView>(R.id.cancel_button).text = "取消"
            it.findViewById<TextView>(R.id.confirm_button).text = "确认"
            it.findViewById<TextView>(R.id.dialog_title).text = "退出登录"
            it.findViewById<TextView>(R.id.dialog_content).text = "您确认要退出登录吗？"
        }
        confirmDialog.show()

    }

    override fun onResume() {
        super.onResume()

        // Rechecked on every resume, so the label is current after returning from a password
        // screen.
        if (preferences.isPassword() == 0) {
            (findViewById<NextItem>(R.id.item_secret)).setLeftText("设置密码")
        } else {
            (findViewById<NextItem>(R.id.item_secret)).setLeftText("修改密码")
        }
    }
}
