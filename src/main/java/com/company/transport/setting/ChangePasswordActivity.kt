/*
 * Binds a password-change screen to ChangePasswordModal. The three text fields push every edit
 * into the modal, and the three eye icons flip per-field visibility flags. Observers on those
 * flags then swap the icon and the input type. The confirm button hands validation and submission
 * to the modal and closes the screen when the callback reports code 200. initViewModel must have
 * assigned the lateinit modal before any listener registered in initViews runs.
 */
package com.company.transport.setting

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.company.core.base.BaseActivity
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.component.Touchable
import com.company.core.util.toast
import com.company.transport.R

class ChangePasswordActivity : BaseActivity(R.layout.activity_changepassword) {

    /**
     * The listeners reach changePWDModal only when the user types or taps, so they can be
     * registered before the modal is assigned, as long as it is set by then.
     */
    override fun initViews() {
        //持续监听用户输入
        findViewById<EditText>(R.id.et_originalpwd).onTextChanged {
            changePWDModal.setOriginalPwd(it)
        }
        //持续监听用户输入
        findViewById<EditText>(R.id.et_newpassword).onTextChanged {
            changePWDModal.setPassword(it)
        }
        //持续监听用户输入
        findViewById<EditText>(R.id.et_againcode).onTextChanged {
            changePWDModal.setAgainPassword(it)
        }

        //点击切换旧密码显示的隐藏与人藏
        findViewById<ImageView>(R.id.ic_originalpwd).onClick {
            // Each tap only inverts the stored flag; the observer in initViewModel, not this
            // handler, updates the icon and the field.
            changePWDModal.setOriginalPwdType()
        }
        //点击切换新密码显示的隐藏与人藏
        findViewById<ImageView>(R.id.ic_newword).onClick {
            changePWDModal.setNewPasswordType()
        }
        //点击再次密码显示的隐藏与人藏
        findViewById<ImageView>(R.id.ic_againword).onClick {
            changePWDModal.setAgainPasswordType()
        }

        findViewById<Button>(R.id.item_sure).onClick {
            // The callback runs only when the modal's checks pass and the repository answers; a
            // failed check shows its own toast and leaves the screen open.
            changePWDModal.setWord(this) { code, msg ->
                if (code == 200) {
                    // Code 200 is the only success value and closes the screen after the toast;
                    // any other code shows the message delivered with it.
                    toast("密码修改成功", handler)
                    finish()
                } else {
                    toast(msg, handler)
                }
            }
        }
        findViewById<Touchable>(R.id.bn_back).onClick {
            finish()
        }
    }

    override fun initViewModel() {
        // The provider returns the same modal for this activity across configuration changes, so
        // the typed values and visibility flags survive a rotation.
        changePWDModal = ViewModelProvider(this).get(ChangePasswordModal::class.java)
        // LiveData delivers the current value once the activity is active, so with the initial 0
        // each field starts masked with the hide icon; 1 shows the open icon and visible text.
        changePWDModal.originalPwdType.observe(this){
            findViewById<ImageView>(R.id.ic_originalpwd).setBackgroundResource(
                if (it == 0) R.drawable.hide else R.drawable.open
            )
            // Changing inputType can move the caret, so the selection is reset to the text length
            // afterwards, e.g. text "ab12" puts the caret at 4.
            findViewById<EditText>(R.id.et_originalpwd).inputType =
                if (it == 0) 0x00000081 else 0x00000091 //输入类型：密码／可见密码
            //设置editText输入意见后，光标始终在最后
            findViewById<EditText>(R.id.et_originalpwd).setSelection(
                findViewById<EditText>(
                    R.id.et_originalpwd
                ).text.toString().length
            )

        }
        // Same handling as the observer above, applied to the new-password icon and field.
        changePWDModal.newPasswordType.observe(this){
            findViewById<ImageView>(R.id.ic_newword).setBackgroundResource(
                if (it == 0) R.drawable.hide else R.drawable.open
            )
            findViewById<EditText>(R.id.et_newpassword).inputType =
                if (it == 0) 0x00000081 else 0x00000091 //输入类型：密码／可见密码
            //设置editText输入意见后，光标始终在最后
            findViewById<EditText>(R.id.et_newpassword).setSelection(
                findViewById<EditText>(
                    R.id.et_newpassword
                ).text.toString().length
            )
        }
        // Same handling again, for the confirmation icon and field.
        changePWDModal.againPasswordType.observe(this){
            findViewById<ImageView>(R.id.ic_againword).setBackgroundResource(
                if (it == 0) R.drawable.hide else R.drawable.open
            )
            findViewById<EditText>(R.id.et_againcode).inputType =
                if (it == 0) 0x00000081 else 0x00000091 //输入类型：密码／可见密码
            //设置editText输入意见后，光标始终在最后
            findViewById<EditText>(R.id.et_againcode).setSelection(
                findViewById<EditText>(
                    R.id.et_againcode
                ).text.toString().length
            )
        }
    }

    /**
     * Assigned in initViewModel; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var changePWDModal: ChangePasswordModal
}
