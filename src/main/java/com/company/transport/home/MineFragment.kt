/*
 * Renders the user's profile page and gates the entry buttons that lead from it to certification,
 * business, package-center, wallet, settings, share and contact screens. Data flows one way:
 * onResume asks MineViewModel for user info, the userData callback registered in onCreate copies
 * each field into SharedPreferencesUtils, and setInfo redraws the view from those preferences. The
 * click gates read the same preferences, so a stored licenseState of 0 always routes to real-name
 * certification first, and a companyState other than 3 or 5 then routes to company registration.
 * The avatar dialog and needResume together suppress one refetch after a cancelled avatar pick.
 */
package com.company.transport.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.core.base.callback
import com.company.core.component.ConfirmDialog
import com.company.core.component.onClick
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.hideMobile
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.certification.BusinessActivity
import com.company.transport.certification.BusinessRegisterActivity
import com.company.transport.certification.CertificationActivity
import com.company.transport.appeal.AppealActivity
import com.company.transport.component.DialogShareApp
import com.company.transport.component.DialogUpload
import com.company.transport.entity.toJsonString
import com.company.transport.packagecenter.PackageCenterActivity
import com.company.transport.setting.SettingActivity
import com.company.transport.util.OBSViewModel
import com.company.transport.wallet.WalletActivity

class MineFragment : Fragment(R.layout.fragment_mine) {

    /**
     * Avatar picker/uploader; its success callback hands the uploaded result to
     * MineViewModel.updateUserHeader and its close callback clears needResume.
     */
    lateinit var headDialog: DialogUpload
    /**
     * Shared by the package-center, wallet and business flows; each flow calls init again before
     * show so the buttons and texts reflect the flow that opened it.
     */
    lateinit var confirmDialog: ConfirmDialog
    lateinit var contactDialog: ConfirmDialog
    lateinit var shareDialog: DialogShareApp
    lateinit var viewModel: MineViewModel
    lateinit var obsModel: OBSViewModel
    /**
     * Cleared by the head dialog's cancel callback; while false, the next onResume skips refetching
     * user info once and sets it back, so returning from a cancelled avatar pick does not reload the profile.
     */
    var needResume = true
    /**
     * Built on first access from the context at that moment; lazy keeps the result, including
     * null, for the fragment's lifetime, and every read below uses ?. so a null instance just
     * skips the write or check.
     */
    private val preferences: SharedPreferencesUtils? by lazy {
        context?.let { SharedPreferencesUtils(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are scoped to this fragment, so they survive configuration changes but
        // not the fragment's removal.
        obsModel = ViewModelProvider(this)[OBSViewModel::class.java]
        viewModel = ViewModelProvider(this)[MineViewModel::class.java]

        // The first lambda handles a successful load; the second, for failures, ignores both of
        // its arguments, so on error the page keeps showing the last stored values.
        viewModel.userData.callback({
            log("用户信息" + it.toJsonString())
            // All fields are persisted before setInfo so the redraw and later click gates see the
            // new values.
            preferences?.userName = it.username
            preferences?.userId = it.userId
            preferences?.mobile = it.mobile
            preferences?.licenseState = it.licenseState
            preferences?.password = it.isPassword
            preferences?.headPortraitUrl = it.headPortraitUrl
            preferences?.headPortrait = it.headPortrait
            preferences?.companyState = it.companyState
            preferences?.companyId = it.companyId
            preferences?.transportState = it.transportState
            preferences?.orderReceivingState = it.orderReceivingState
            preferences?.transportAgreeState = it.transportAgreeState
            setInfo()
        }, { _, _ -> })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The ImageView and isCircle let the dialog show the picked image directly as a circle,
        // matching the CircleCrop used in setInfo.
        headDialog = DialogUpload(view.context, obsModel, {
            viewModel.updateUserHeader(it)
        }, { _, _ -> }, this, imageView = this.view?.findViewById(R.id.im_head), isCircle = true, onClose = {
            needResume = false
        }).apply { init() }
        // Two dialogs with different layouts: dialog_confirm for the verification prompts,
        // dialog_contact for the contact sheet.
        confirmDialog = ConfirmDialog(view.context, R.layout.dialog_confirm)
        contactDialog = ConfirmDialog(view.context, R.layout.dialog_contact)
        shareDialog = DialogShareApp(view.context).apply { init() }

        requireView().findViewById<ImageView>(R.id.im_head).onClick {
            headDialog.showDialog()
        }

        // Gate order matters: real-name is checked before company state. With licenseState 1 and
        // companyState 3, startPackageCenter runs; with companyState 2, the company prompt
        // appears. If preferences is null, the first check is false (null != 0) and the second is
        // true, so the company prompt appears.
        requireView().findViewById<Button>(R.id.bn_package_center).onClick {
            if (preferences?.licenseState == 0) {
                // init rebinds both buttons and both texts every time, overwriting whatever
                // another flow set on this shared dialog.
                confirmDialog.init {
                    it.findViewById<Button>(R.id.cancel_button).onClick {
                        confirmDialog.close()
                    }
                    it.findViewById<Button>(R.id.confirm_button).onClick {
                        startActivity(Intent(context, CertificationActivity::class.java))
                        confirmDialog.close()
                    }
                    it.findViewById<TextView>(R.id.tx_hint).text = "实名认证"
                    it.findViewById<TextView>(R.id.tx_hint_tip).text = "您当前身份尚未认证，请先进行实名认证"
                }
                confirmDialog.show()
            } else {
                // only company states 3 and 5 may open the package center
                if (preferences?.companyState != 3 && preferences?.companyState != 5) {
                    confirmDialog.init {
                        it.findViewById<Button>(R.id.cancel_button).onClick {
                            confirmDialog.close()
                        }
                        it.findViewById<Button>(R.id.confirm_button).onClick {
                            startActivity(Intent(context, BusinessRegisterActivity::class.java))
                            confirmDialog.close()
                        }
                        it.findViewById<TextView>(R.id.tx_hint).text = "企业认证"
                        it.findViewById<TextView>(R.id.tx_hint_tip).text = "您当前企业尚未认证，请先进行企业认证"
                    }
                    confirmDialog.show()
                } else {
                    startPackageCenter()
                }
            }
        }

        // The button and the banner row both open certification directly, without the confirm
        // prompt.
        requireView().findViewById<Button>(R.id.bn_realname).onClick {
            showRealDialog()
        }

        requireView().findViewById<LinearLayout>(R.id.ly_realname).onClick {
            showRealDialog()
        }

        // The company banner row and button share startBusiness, which applies its own gate.
        requireView().findViewById<LinearLayout>(R.id.ly_company).onClick {
            startBusiness()
        }

        requireView().findViewById<Button>(R.id.bn_company).onClick {
            startBusiness()
        }

        requireView().findViewById<Button>(R.id.bn_setting).onClick {
            startActivity(Intent(context, SettingActivity::class.java))
        }

        requireView().findViewById<Button>(R.id.bn_contact).onClick {
            showContactDialog()
        }
        requireView().findViewById<Button>(R.id.bn_share).onClick {
            shareDialog.showDialog()
        }

        // Same two-step gate as the package center, ending in WalletActivity.
        requireView().findViewById<Button>(R.id.bn_wallet).onClick {
            if (preferences?.licenseState == 0) {
                confirmDialog.init {
                    it.findViewById<Button>(R.id.cancel_button).onClick {
                        confirmDialog.close()
                    }
                    it.findViewById<Button>(R.id.confirm_button).onClick {
                        startActivity(Intent(context, CertificationActivity::class.java))
                        confirmDialog.close()
                    }
                    it.findViewById<TextView>(R.id.tx_hint).text = "实名认证"
                    it.findViewById<TextView>(R.id.tx_hint_tip).text = "您当前身份尚未认证，请先进行实名认证"
                }
                confirmDialog.show()
            } else {
                // only company states 3 and 5 may open the wallet
                if (preferences?.companyState != 3 && preferences?.companyState != 5) {
                    confirmDialog.init {
                        it.findViewById<Button>(R.id.cancel_button).onClick {
                            confirmDialog.close()
                        }
                        it.findViewById<Button>(R.id.confirm_button).onClick {
                            startActivity(Intent(context, BusinessRegisterActivity::class.java))
                            confirmDialog.close()
                        }
                        it.findViewById<TextView>(R.id.tx_hint).text = "企业认证"
                        it.findViewById<TextView>(R.id.tx_hint_tip).text = "您当前企业尚未认证，请先进行企业认证"
                    }
                    confirmDialog.show()
                } else {
                    startActivity(Intent(context, WalletActivity::class.java))
                }
            }
        }

        // Draws from the values already stored so the page is filled before onResume's fresh fetch
        // returns.
        setInfo()
    }

    /**
     * Unlike the package-center and wallet gates, a missing company verification here opens
     * BusinessRegisterActivity directly instead of prompting; for example, companyState 5 opens
     * BusinessActivity and companyState 1 opens registration.
     */
    private fun startBusiness() {
        if (preferences?.licenseState == 0) {
            confirmDialog.init {
                it.findViewById<Button>(R.id.cancel_button).onClick {
                    confirmDialog.close()
                }
                it.findViewById<Button>(R.id.confirm_button).onClick {
                    startActivity(Intent(context, CertificationActivity::class.java))
                    confirmDialog.close()
                }
                it.findViewById<TextView>(R.id.tx_hint).text = "实名认证"
                it.findViewById<TextView>(R.id.tx_hint_tip).text = "您当前身份尚未认证，请先进行实名认证"
            }
            confirmDialog.show()
        } else {
            if (preferences?.companyState != 3 && preferences?.companyState != 5) {
                startActivity(Intent(context, BusinessRegisterActivity::class.java))
            } else {
                startActivity(Intent(context, BusinessActivity::class.java))
            }
        }
    }

    /**
     * Reads only from preferences and writes through requireView, so it must run while the
     * fragment's view exists.
     */
    private fun setInfo() {
        val userName = preferences?.userName
        // With no stored name the masked mobile is shown instead and the welcome line is blanked;
        // this branch expects a stored mobile because of the !! below.
        if (userName.isNullOrEmpty()) {
            val s = preferences?.mobile
            requireView().findViewById<TextView>(R.id.tx_username).text = hideMobile(s!!)
            requireView().findViewById<TextView>(R.id.tx_hint).text = ""
        } else {
            requireView().findViewById<TextView>(R.id.tx_username).text = preferences?.userName
            requireView().findViewById<TextView>(R.id.tx_hint).text = "欢迎来到示例平台"
        }

        // At most one banner shows, and real-name takes priority. The company banner shows only
        // when companyState is exactly 0, so companyState 2 shows no banner even though the button
        // gates still treat it as unverified.
        if (preferences?.licenseState == 0) {
            //显示为未实名认证的小条
            requireView().findViewById<LinearLayout>(R.id.ly_realname).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ly_company).visibility = View.GONE
        } else if (preferences?.companyState == 0) {
            //显示企业未认证的小条
            requireView().findViewById<LinearLayout>(R.id.ly_realname).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ly_company).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ly_realname).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ly_company).visibility = View.GONE
        }

        // An empty URL skips the load and keeps the current image; any other value, null included,
        // is handed to Glide with a circular crop.
        if (preferences?.headPortraitUrl != "") {
            Glide.with(requireContext()).load(preferences?.headPortraitUrl).apply(RequestOptions.bitmapTransform(CircleCrop())).into(requireView().findViewById<ImageView>(R.id.im_head))
        }
    }

    /**
     * Refetches on every resume except the single one right after the avatar dialog's close
     * callback, which only re-arms the flag.
     */
    override fun onResume() {
        super.onResume()
        if (needResume)
            viewModel.getUserInfo()
        else
            needResume = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The share dialog is the only one given an explicit release, done when the fragment
        // itself is destroyed.
        shareDialog.release()
    }

    private fun startPackageCenter() {
        startActivity(Intent(context, PackageCenterActivity::class.java))
    }

    private fun showRealDialog() {
        startActivity(Intent(context, CertificationActivity::class.java))
    }

    /**
     * The contact dialog is rebuilt on every open so its three handlers are bound fresh.
     */
    private fun showContactDialog() {
        contactDialog.init {
            it.findViewById<TextView>(R.id.tx_number).text = "400-0000000"
            it.findViewById<Button>(R.id.cancel_button).onClick {
                contactDialog.close()
            }
            it.findViewById<Button>(R.id.confirm_button).onClick {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse("tel:400-0000000")
                startActivity(intent)
                contactDialog.close()
            }
            // Opens the appeal screen as the online-contact route and closes the sheet.
            it.findViewById<Button>(R.id.tx_online).onClick {
                startActivity(Intent(context, AppealActivity::class.java))
                contactDialog.close()
            }
        }
        contactDialog.show()
    }
}
