/*
 * Runs a wallet screen. On every resume it asks WalletViewModel for the balances, the bound bank
 * cards and the wallet opening status, and observes each result to fill text views, rebuild the
 * card list or show a dialog. The opening status and its remark are stored in fields that the
 * button handlers later read through check. check either shows one of the shared ConfirmDialog
 * prompts or, only for "succeeded", runs the requested navigation. walletViewModel and
 * confirmDialog are lateinit, so both must be set before onResume or any click uses them.
 */
package com.company.transport.wallet

import android.content.Intent
import android.text.Html
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.ConfirmDialog
import com.company.core.util.DensityUtil
import com.company.core.util.getString
import com.company.core.util.isNotEmpty
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.component.BankItem

class WalletActivity : BaseActivity(R.layout.activity_wallet) {

    lateinit var walletViewModel: WalletViewModel

    override fun onResume() {
        super.onResume()
        // All three requests are issued again on every resume, so coming back from the bind,
        // account or withdrawal screens refreshes balances, cards and status.
        walletViewModel.amountTotal()
        walletViewModel.bankCardList()
        walletViewModel.queryOpenBank()
    }

    override fun initViewModel() {
        walletViewModel = ViewModelProvider(this).get(WalletViewModel::class.java)
        // 金额信息
        callback(walletViewModel.amount) {
            findViewById<TextView>(R.id.totalAmount).text = getString(
                it,
                "totalAmount"
            )
            findViewById<TextView>(R.id.waitPayAmount).text = getString(
                it,
                "waitPayAmount"
            )
            findViewById<TextView>(R.id.availableAmount).text = getString(
                it,
                "availableAmount"
            )
            // The two withdrawal amounts are not displayed here. They are kept as strings only so
            // that onWithdrawal can pass them on.
            availableWithDrawlAmount = getString(
                it,
                "availableWithDrawlAmount"
            )
            unAvailableWithDrawlAmount = getString(
                it,
                "unAvailableWithDrawlAmount"
            )
        }
        // 银行卡列表
        callback(walletViewModel.list) {
            // The container is cleared first because this observer runs again after each
            // bankCardList call on resume. Without this, cards would be appended a second time.
            findViewById<LinearLayout>(R.id.ly_container).removeAllViews()
            // 卡片间距
            val margin = DensityUtil.dp2px(16f)
            // 遍历银行卡列表
            it.forEach { value ->
                val item = BankItem(this, value.asJsonObject, it.size() == 1)
                // Each card spans the full width, with the same 16dp margin on the left, right and
                // top. The margin is converted to pixels once, before the loop.
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.leftMargin = margin
                layoutParams.rightMargin = margin
                layoutParams.topMargin = margin
                findViewById<LinearLayout>(R.id.ly_container).addView(item, layoutParams)
                // With exactly one card, a tap shows the failed-audit dialog. With two or more
                // cards, the tap opens the bind screen with the tapped card's id as the "id"
                // extra.
                item.setClick { id ->
                    // 仅有一张卡时弹出审核未通过提示
                    if (it.size() == 1) {
                        showFailedDialog()
                    } else {
                        val intent = Intent(this, WalletBindActivity::class.java)
                        intent.putExtra("id", id)
                        startActivity(intent)
                    }

                }
            }
        }
        // 是否已开通
        callback(walletViewModel.openBank) {
            // An empty response leaves status unchanged (initially ""), so check will later offer
            // the open-wallet dialog.
            if (it.isNotEmpty()) {
                status = getString(
                    it,
                    "status"
                )
                error = getString(
                    it,
                    "remark"
                )
                log(status, error)
                // "succeeded" and any unlisted status show nothing here. The failed and edit
                // dialogs include the remark stored just above in error.
                when (status) {
                    "auditing" -> showAuditDialog()
                    "failure" -> showFailedDialog()
                    "need_verify", "verify_failure", "audit_failed" -> showEditDialog()
                }

            }
        }
    }

    override fun initViews() {
        // This one dialog instance is reused by every show method. Each call re-initialises its
        // texts and action before showing it.
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm, false)
    }


    var availableWithDrawlAmount = "0"
    var unAvailableWithDrawlAmount = "0"
    var status = ""
    var error = ""

    /**
     * 继续开通弹框
     */
    private fun showEditDialog() {
        // The remark is added on a new grey line only when it is non-empty, for example error "x"
        // gives "…<br><font color='#959697'>x</font>". Html.fromHtml turns that markup into styled
        // text.
        val content = Html.fromHtml("请确认是否继续开通${if (error.isNotEmpty()) "<br><font color='#959697'>$error</font>" else ""}")
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "开通钱包",
                content,
                "取消",
                "继续开通",
                {
                    // 去登记银行信息
                    startActivity(Intent(this, WalletAccountActivity::class.java))
                }
            )
        }
        confirmDialog.show()
    }

    lateinit var confirmDialog: ConfirmDialog
    /**
     * 是否开通钱包弹框
     */
    private fun showOpenDialog() {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "开通钱包",
                "请确认是否开通钱包",
                "取消",
                "确认开通",
                {
                    // 去银行登记
                    startActivity(Intent(this, WalletAccountActivity::class.java))
                }
            )
        }
        confirmDialog.show()
    }

    /**
     * 审核中弹框
     */
    private fun showAuditDialog() {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "开通钱包",
                "企业开户资料审核中，请稍后！预计审核周期1天（遇节假日会顺延）",
                "",
                "确认",
                {
                    // This dialog has an empty cancel text, and confirming closes the whole wallet
                    // screen while the audit is pending.
                    finish()
                }
            )
        }
        confirmDialog.show()
    }

    /**
     * 开通钱包审核失败弹框
     */
    fun showFailedDialog() {
        val content = Html.fromHtml("企业开通钱包审核未通过${if (error.isNotEmpty()) "<br><font color='#959697'>$error</font>" else ""}")
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "开通钱包",
                content,
                "取消",
                "修改资料",
                {
                    // 去登记银行信息
                    startActivity(Intent(this, WalletAccountActivity::class.java))
                }
            )
        }
        confirmDialog.show()
    }

    /**
     * 检查
     * 上面的开通信息，和金额提现需要用到
     */
    private fun check(callback: () -> Unit) {
        // Statuses outside these five branches do nothing, and the callback never runs. Only
        // "succeeded" lets an action proceed.
        when (status) {
            "failure" -> {
                showFailedDialog()
            }
            "" -> {
                showOpenDialog()
            }
            "need_verify", "verify_failure", "audit_failed" -> {
                showEditDialog()
            }
            "auditing" -> {
                showAuditDialog()
            }
            "succeeded" -> {
                callback()
            }
        }
    }

    /**
     * 返回
     */
    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    /**
     * 添加银行卡
     */
    @OnClick(id = "bn_add")
    fun onAdd() {
        // Opens the bind screen without an "id" extra, unlike the card taps, which pass one.
        check {
            startActivity(Intent(this, WalletBindActivity::class.java))
        }
    }

    /**
     * 充值
     */
    @OnClick(id = "bn_recharge")
    fun onRecharge() {
        check {
            startActivity(Intent(this, WalletRechargeActivity::class.java))
        }
    }

    /**
     * 提现
     */
    @OnClick(id = "bn_withdrawal")
    fun onWithdrawal() {
        check {
            val intent = Intent(this, WalletWithdrawalActivity::class.java)
            // These strings come from the amount observer. They stay "0" if that response has not
            // arrived yet.
            intent.putExtra("availableWithDrawlAmount", availableWithDrawlAmount)
            intent.putExtra("unAvailableWithDrawlAmount", unAvailableWithDrawlAmount)
            startActivity(intent)
        }
    }

    /**
     * 更多
     */
    @OnClick(id = "bn_more")
    fun onMore() {
        check {
            startActivity(Intent(this, WalletListActivity::class.java))
        }
    }

}
