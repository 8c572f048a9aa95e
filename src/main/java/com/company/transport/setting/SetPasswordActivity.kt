/*
 * Runs the screen for setting a password with an SMS code. Button taps and text edits go to a
 * shared SetPasswordModel, and the screen redraws the eye icons, input masking and the code
 * button's label from the values it observes on that model. setPasModel is lateinit, so it must be
 * assigned in initViewModel before any handler below runs.
 */
package com.company.transport.setting

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModelProvider
import com.company.core.base.BaseActivity
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.hideMobile
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import kotlinx.android.synthetic.main.activity_set_password.*

class SetPasswordActivity : BaseActivity(R.layout.activity_set_password) {

	lateinit var setPasModel: SetPasswordModel
	private val preferences by lazy {
		SharedPreferencesUtils(this)
	}




	@SuppressLint("SetTextI18n")
	override fun initViews() {
		val mobile = preferences.getMobile()

		// The masked number is shown only when at least 11 characters are stored; a null or
		// shorter number leaves the label untouched.
		if ((mobile != null) && (mobile.length >= 11)) {
			val hideMobile = hideMobile(mobile)
			tx_mobile.text = "验证码将发送至$hideMobile"
		}

		ic_newpassword.onClick {
			setPasModel.setNewType()
		}

		ic_againword.onClick {
			setPasModel.setAgainType()
		}

		tx_getcode.onClick {
			// The !! throws if no mobile number is stored. The timer start is posted through
			// handler, so it runs on that handler's thread once the code request calls back.
			setPasModel.startGetCode(preferences.getMobile()!!) {
				handler.post {
					setPasModel.startTimer()
				}
			}
		}

		item_sure.onClick {
			setPasModel.SetPasswordSure(this)
		}

		bn_back.onClick {
			finish()
		}

		et_newpassword.onTextChanged {
			setPasModel.setNewPassword(it)
		}

		et_againpassword.onTextChanged {
			setPasModel.setAgainPassword(it)
		}

		tx_smscode.onTextChanged {
			setPasModel.setSMSCode(it)
		}
	}

	override fun initViewModel() {
		setPasModel = ViewModelProvider(this).get(SetPasswordModel::class.java)

		//设置新密码的显示方式
		setPasModel.getNewType().observe(this) {
			ic_newpassword.setBackgroundResource(if (it == 0) R.drawable.hide else R.drawable.open)
			// 129 is the text class plus the password variation (1 + 128), which masks input. 145
			// is the text class plus the visible-password variation (1 + 144).
			et_newpassword.inputType = if (it == 0) 129 else 145
			// Setting inputType can move the cursor, so this puts it back after the last
			// character.
			et_newpassword.setSelection(et_newpassword.text.toString().length)
		}

		//设置确认密码的显示方式
		setPasModel.getAginType().observe(this) {
			ic_againword.setBackgroundResource(if (it == 0) R.drawable.hide else R.drawable.open)
			et_againpassword.inputType = if (it == 0) 129 else 145
			et_againpassword.setSelection(et_againpassword.text.toString().length)
		}

		//验证码计时
		setPasModel.interval.observe(this) {
			// A value of 42 shows 重新获取(42s); zero or below shows the plain label again.
			if (it > 0) {
				tx_getcode.text= "重新获取($it" + "s)"
			}else {
				tx_getcode.text="获取验证码"
			}
		}

		//接收后台返回的信息
		setPasModel.getCommit().callback { code, result ->
			log(code, result)
			if (code == 200) {
				toast(this, "密码设置成功")
				// This runs only on code 200; any other code shows the returned text and keeps the
				// screen open.
				preferences.setPassword(1)
				finish()
			} else {
				toast(this, result)
			}
		}

	}
}
