/*
 * Drives a multi-step form for opening a company account, backed by WalletAccountViewModel. Form
 * values live in the view model under string keys: text edits, upload dialogs, OCR results, date
 * pickers and bank searches all write through setContent. After each write, onCheck1 enables or
 * disables the step-one button. Saved progress arrives from queryOpenBank, which refills every
 * field and moves the step, validate and status LiveData. Handlers tagged @ObserveMethod then
 * switch the visible step panel, lock inputs by status, and show the card-type sections. Later
 * steps run payment verification through payCheck and bindCard.
 */
package com.company.transport.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormItem
import com.company.core.component.FormSelect
import com.company.core.component.ImageText
import com.company.core.util.format00
import com.company.core.util.formatDate
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.isNotEmpty
import com.company.core.util.log
import com.company.core.util.setIcon
import com.company.core.util.setViewVisible
import com.company.core.util.toast
import com.company.core.util.DateUtil
import com.company.transport.R
import com.company.transport.component.DialogOrcUpload
import com.company.transport.component.DialogSearchBank
import com.company.transport.component.DialogTimes
import com.company.transport.util.OBSViewModel
import com.company.transport.util.OCRViewModel
import com.google.gson.JsonObject

class WalletAccountActivity : BaseActivity(R.layout.activity_wallet_account) {

    @ObserveViewModel
    lateinit var viewModel:  WalletAccountViewModel

    /**
     * One picker instance serves both the organization-certificate validity and the legal-person
     * ID validity. Each opening resets its title and callback, so only the most recently opened
     * flow receives the picked date.
     */
    private lateinit var timesDialog: DialogTimes
    private lateinit var confirmDialog: ConfirmDialog


    lateinit var obsModel: OBSViewModel
    lateinit var ocrModel: OCRViewModel

    /**
     * Shared by all five upload kinds. Its two callbacks read the `type` field, set by
     * showUploadDialog, to decide which key and image view a result belongs to.
     */
    lateinit var dialog: DialogOrcUpload
    private lateinit var dialogSearchBank: DialogSearchBank

    /**
     * Holds the page number restored from the saved application. It is copied into both step and
     * validate, so reopening the screen resumes where the user stopped.
     */
    var currentPage = 1


    /**
     * Both queries are fired on every creation. Their results are handled by the companyInfo and
     * openBank callbacks registered in initViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.queryCompanyInfo()
        viewModel.queryOpenBank()
    }

    /**
     * All three view models come from the same ViewModelProvider(this), so they are scoped to this
     * activity. initData runs before any callback is registered, so the callbacks act on
     * initialised content.
     */
    override fun initViewModel() {
        obsModel = ViewModelProvider(this).get(OBSViewModel::class.java)
        ocrModel = ViewModelProvider(this).get(OCRViewModel::class.java)

        viewModel = ViewModelProvider(this).get(WalletAccountViewModel::class.java)
        viewModel.initData()


        // Writes each OCR field both into the content map and into its matching FormItem. A later
        // manual edit or the openBank restore overwrites these values under the same keys.
        callback(ocrModel.idcardFace) {
            viewModel.setContent(findViewById<FormItem>(R.id.lepName), "lepName", it.getName())
            viewModel.setContent(findViewById<FormItem>(R.id.lepAddress), "lepAddress", it.getAddress())
            viewModel.setContent(findViewById<FormItem>(R.id.lepCardNo), "lepCardNo", it.getNum())
        }

        // The two dates are stored under separate keys, and the field shows them joined with "~".
        // For example, begin 2020-01-01 and end 2040-01-01 display as "2020-01-01~2040-01-01".
        callback(ocrModel.idcardBack) {
            val begin = formatDate(it.getStart_date())
            val end = formatDate(it.getEnd_date())
            viewModel.setContent(null, "lepValidityBegin", begin)
            viewModel.setContent(null, "lepValidityEnd", end)
            findViewById<FormItem>(R.id.lepValidity).setContent("${begin}~${end}")
        }

        // The company name and licence image come from company info, not from the saved
        // application, so they show even when no application exists yet.
        callback(viewModel.companyInfo) {
            findViewById<FormItem>(R.id.bankCompany).setContent(it.getString("companyName"))
            val view = findViewById<ImageView>(R.id.im_yyzz)
            view.setIcon(it.getString("cardUrl"))
        }


        // A non-empty result is a saved application, and every field is restored from it. An empty
        // result resets to step 1 with an empty status, which observeStatus treats as editable.
        callback(viewModel.openBank) { data ->
            if(data.isNotEmpty()) {
                viewModel.setContent(null, "bsCardType", data.getString("bsCardType"))
                // The same value is stored twice: as text in the content map, and as an Int in
                // cardType. The Int drives observeCardType to show or hide the two certificate
                // sections.
                viewModel.cardType.value = data.getInt("bsCardType")
                viewModel.setContent(null, "organizationCertCopy", data.getString("organizationCertCopy"))
                viewModel.setContent(null, "organizationCertNumber", data.getString("organizationCertNumber"))
                viewModel.setContent(null, "organizationCertLongTime", data.getString("organizationCertLongTime"))
                // The select is refreshed directly because a null view is passed to setContent.
                // Setting only the content would leave the selector showing its old choice.
                findViewById<FormSelect>(R.id.organizationCertLongTime).setValue(data.getString("organizationCertLongTime"))
                viewModel.setContent(null, "organizationCertValidityBegin", data.getString("organizationCertValidityBegin"))
                viewModel.setContent(null, "organizationCertValidityEnd", data.getString("organizationCertValidityEnd"))

                // The range is rebuilt from the two saved dates in the same "begin~end" form that
                // the pickers produce. A missing date appears in the text as whatever getString
                // returns for it.
                findViewById<FormItem>(R.id.organizationCertValidity)
                    .setContent("${data.getString("organizationCertValidityBegin")}" +
                        "~" +
                        "${data.getString("organizationCertValidityEnd")}")

                viewModel.setContent(null, "taxRegistrationCertCopy", data.getString("taxRegistrationCertCopy"))
                viewModel.setContent(null, "taxRegistrationCertNumber", data.getString("taxRegistrationCertNumber"))


                viewModel.setContent(findViewById<FormItem>(R.id.lepName),"lepName", data.getString("lepName"))
                viewModel.setContent(findViewById<FormItem>(R.id.lepPhone),"lepPhone", data.getString("lepPhone"))
                viewModel.setContent(findViewById<FormItem>(R.id.lepAddress),"lepAddress", data.getString("lepAddress"))
                viewModel.setContent(findViewById<FormItem>(R.id.lepCardNo),"lepCardNo", data.getString("lepCardNo"))
                viewModel.setContent(null, "lepValidityBegin", data.getString("lepValidityBegin"))
                viewModel.setContent(null, "lepValidityEnd", data.getString("lepValidityEnd"))

                findViewById<FormItem>(R.id.lepValidity)
                    .setContent("${data.getString("lepValidityBegin")}" +
                        "~" +
                        "${data.getString("lepValidityEnd")}")

                viewModel.setContent(null, "lepUrlA", data.getString("lepUrlA"))
                viewModel.setContent(null, "lepUrlB", data.getString("lepUrlB"))


                viewModel.setContent(null, "bankCode", data.getString("bankCode"))
                viewModel.setContent(null, "bankBranchCode", data.getString("bankBranchCode"))

                viewModel.setContent(null, "organizationCertCopyUrl", data.getString("organizationCertCopyUrl"))
                val zzjgView = findViewById<ImageView>(R.id.im_zzjg)
                zzjgView.setIcon(data.getString("organizationCertCopyUrl"))

                viewModel.setContent(null, "taxRegistrationCertCopyUrl", data.getString("taxRegistrationCertCopyUrl"))
                val swdjView = findViewById<ImageView>(R.id.im_swdj)
                swdjView.setIcon(data.getString("taxRegistrationCertCopyUrl"))

                viewModel.setContent(null, "lepUrlAurl", data.getString("lepUrlAurl"))
                val idFrontView = findViewById<ImageView>(R.id.im_id_front)
                idFrontView.setIcon(data.getString("lepUrlAurl"))

                viewModel.setContent(null, "lepUrlBurl", data.getString("lepUrlBurl"))
                val idReverseView = findViewById<ImageView>(R.id.im_id_reverse)
                idReverseView.setIcon(data.getString("lepUrlBurl"))


                // The bankCode and bankBranchCode items display the names, while the codes are
                // kept only in content under bankCode and bankBranchCode, matching what the search
                // dialog writes.
                viewModel.setContent(findViewById<FormItem>(R.id.bankCode), "bankName", data.getString("bankName"))
                viewModel.setContent(findViewById<FormItem>(R.id.bankBranchCode),"bankBranchName", data.getString("bankBranchName"))
                viewModel.setContent(null, "bankCardId", data.getString("bankCardId"))
                viewModel.setContent(findViewById<FormItem>(R.id.bankAcctNo), "bankAcctNo", data.getString("bankAcctNo"))
                viewModel.setContent(null, "remark", data.getString("remark"))
                // Runs after every field is restored, so the step-one button reflects the loaded
                // data rather than the empty initial form.
                onCheck1()

                // Step and validate are set last, after the fields are filled. The step-two
                // refreshContent therefore sees the restored content. Status follows, and it may
                // lock the inputs just filled.
                currentPage = data.getInt("currentPage")

                viewModel.step.value = currentPage
                viewModel.validate.value = currentPage
                viewModel.status.value = data.getString("status")
            } else {
                // No saved application: the form stays on step 1. An empty status keeps every
                // input editable.
                viewModel.step.value = 1
                viewModel.validate.value = 1
                viewModel.status.value = ""
            }

        }
    }

    /**
     * Sets the step-one button from checkStep1: enabled with blue background and white text when
     * the check passes, otherwise disabled and gray. Every handler that changes a step-one value
     * calls this afterwards.
     */
    private fun onCheck1() {
        viewModel.run {
            if(!checkStep1()) {
                findViewById<Button>(R.id.bn_step_1).isEnabled = false
                findViewById<Button>(R.id.bn_step_1).setBackgroundResource(R.drawable.bk_gray_corner4)
                findViewById<Button>(R.id.bn_step_1).setTextColor(getColor(R.color.gray_0))
            } else {
                findViewById<Button>(R.id.bn_step_1).isEnabled = true
                findViewById<Button>(R.id.bn_step_1).setBackgroundResource(R.drawable.bk_blue_corner4)
                findViewById<Button>(R.id.bn_step_1).setTextColor(getColor(R.color.white))
            }
        }
    }


    override fun initViews() {

        // The first callback stores the uploaded value under a key chosen by type. Type 0 has no
        // branch here, so a licence upload stores nothing through this path. The second callback
        // stores the image URL of the two certificates (the keys checkStep1 reads) and shows them,
        // and runs OCR and shows the image for the two ID sides.
        dialog = DialogOrcUpload(obsModel, {
            // Type 1 and 2 are the organization and tax certificates, and type 3 and 4 are the two
            // ID sides, matching the cases in showUploadDialog.
            if (type == 1) viewModel.setContent(null, "organizationCertCopy", it)
            if (type == 2) viewModel.setContent(null, "taxRegistrationCertCopy", it)
            if (type == 3) viewModel.setContent(null, "lepUrlA", it)
            if (type == 4) viewModel.setContent(null, "lepUrlB", it)
            onCheck1()
        }, { url, _ ->

            if (type == 1) {
                viewModel.setContent(null, "organizationCertCopyUrl", url)
                findViewById<ImageView>(R.id.im_zzjg).setIcon(url)
                onCheck1()
            }

            if (type == 2) {
                viewModel.setContent(null, "taxRegistrationCertCopyUrl", url)
                findViewById<ImageView>(R.id.im_swdj).setIcon(url)
                onCheck1()
            }

            if (type == 3) {
                // The OCR result arrives through the idcardFace callback set up in
                // initViewModel.
                ocrModel.idcardFace(url)
                val view = findViewById<ImageView>(R.id.im_id_front)
                view.setIcon(url)
            }

            if (type == 4) {
                ocrModel.idcardBack(url)
                val view = findViewById<ImageView>(R.id.im_id_reverse)
                view.setIcon(url)
            }

        }, this, R.layout.dialog_idcard).also { it.init() }


        timesDialog = DialogTimes(this)


        // The text is HTML with a font tag, so part of the warning renders in red. The action
        // lambda passed to initText runs onCompanyApply, so submission happens only from this
        // dialog.
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm).apply {
            init {
                val spanned = Html.fromHtml("请确保企业现有基本户及一般户均未处于<font color='#FB3232'>久悬户</font>状态，否则将会导致本次在线开户失败。",Html.FROM_HTML_MODE_LEGACY)
                initText(it, "重要提示", spanned, "取消申请", "继续申请", {
                   onCompanyApply()
                })
            }
        }

        // The dialog gets the activity's view model, so bank and branch searches share the same
        // form content as this screen.
        dialogSearchBank = DialogSearchBank(this).apply {
            initViewModel(this@WalletAccountActivity.viewModel)
        }

        // Starts on step 1. The openBank result may later move it to the saved page.
        viewModel.step.value = 1


        // The select's value must be numeric text, or toInt throws NumberFormatException. The Int
        // goes to the LiveData that observeCertLongTime watches, and the text goes to the content
        // sent with the form.
        findViewById<FormSelect>(R.id.organizationCertLongTime).setCallback { value, _, _ -> viewModel.organizationCertLongTime.value = "$value".toInt()
            viewModel.setContent(null, "organizationCertLongTime", "$value")
        }


        findViewById<FormItem>(R.id.lepAddress).setEditLeft(60F)
    }

    /**
     * Set only by showUploadDialog and read later by the upload callbacks. It therefore always
     * names the document whose dialog was opened last.
     */
    var type = 0

    /**
     * Picks a sample image, title and instructions for the chosen document type (0 to 4), then
     * shows the shared upload dialog. For a value outside 0..4 the image stays null and the texts
     * stay empty.
     */
    private fun showUploadDialog(value: Int) {
        type = value

        var image: Bitmap? = null
        var title = ""
        var content = ""

        when(type) {
            0 -> {
                image = BitmapFactory.decodeResource(resources, R.drawable.bk_yyzz)
                title = "请上传营业执照照片"
                content = "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"
            }
            1 -> {
                image = BitmapFactory.decodeResource(resources, R.drawable.zzjg)
                title = "请上传组织机构代码证照片"
                content = "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"
            }
            2 -> {
                image = BitmapFactory.decodeResource(resources, R.drawable.swdj)
                title = "请上传税务登记证照片"
                content = "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"
            }
            3 -> {
                image = BitmapFactory.decodeResource(resources, R.drawable.id_front)
                title = "请上传身份证人像面照片"
                content = "保证证件四角可见，无遮挡，无反光；\n姓名、身份证号码等信息清晰、无涂改"
            }
            4 -> {
                image = BitmapFactory.decodeResource(resources, R.drawable.id_reverse)
                title = "请上传身份证国徽面照片"
                content = "保证证件四角可见，无遮挡，无反光；\n主要信息清晰、无涂改"

            }
        }


        // The dialog views are updated on every show, because one dialog instance is reused for
        // all document types.
        dialog.init {
            it.findViewById<ImageView>(R.id.im_idcard).setImageBitmap(image)
            it.findViewById<TextView>(R.id.tx_title).setText(title)
            it.findViewById<TextView>(R.id.tx_content).setText(content)

        }
        dialog.showDialog()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    /**
     * The layout row and the image both open the same upload; each pair of handlers below follows
     * this pattern for its type.
     */
    @OnClick(id = "ly_yyzz")
    fun onYYZZ() {
        showUploadDialog(0)
    }

    @OnClick(id = "im_yyzz")
    fun onIMYYZZ() {
        showUploadDialog(0)
    }

    @OnClick(id = "ly_zzjg")
    fun onZZJG() {
        showUploadDialog(1)
    }

    @OnClick(id = "im_zzjg")
    fun onIMZZJG() {
        showUploadDialog(1)
    }

    @OnClick(id = "ly_swdj")
    fun onSWDJ() {
        showUploadDialog(2)
    }

    @OnClick(id = "im_swdj")
    fun onIMSWDJ() {
        showUploadDialog(2)
    }

    @OnClick(id = "bn_front")
    fun onFront() {
        showUploadDialog(3)
    }

    @OnClick(id = "bn_reverse")
    fun onReverse() {
        showUploadDialog(4)
    }

    /**
     * Only flips the type in the view model. The UI change happens in observeCardType when
     * cardType updates.
     */
    @OnClick(id = "im_bsCardType")
    fun onCardType() {
        viewModel.switchCardType()
    }

    /**
     * Mode 0 is the bank search. The callback acts only on a mode-0 result, then always closes the
     * dialog and rechecks step one, even when nothing was picked.
     */
    @OnClick(id = "bankCode")
    fun onBankCode() {
        dialogSearchBank.setHint("请输入搜索的银行")
        dialogSearchBank.setCallback { data, type ->
            if (type == 0) {
                val name = data.getString("name")
                val bankCode = data.getString("bankCode")
                viewModel.setContent(null, "bankCode", bankCode)
                viewModel.setContent(findViewById<FormItem>(R.id.bankCode),"bankName", name)
            }
            dialogSearchBank.close()
            onCheck1()
        }
        dialogSearchBank.show(0)
    }

    @OnClick(id = "bankBranchCode")
    fun onBankBranchCode() {
        val bankCode = viewModel.getContent("bankCode")
        // The branch search needs a chosen bank. A null or empty bankCode shows a toast and stops
        // before the dialog opens.
        if(bankCode == null || bankCode.isEmpty()) {
            toast(this, "请先选择银行")
            return
        }

        // Mode 1 is the branch search. A result is stored only when its type is 1, and the code
        // and display name go under separate keys, as in onBankCode.
        dialogSearchBank.setHint("请输入搜索的开户行支行")
        dialogSearchBank.setCallback { data, type ->
            if (type == 1) {
                val name = data.getString("name")
                val bankBranchCode = data.getString("bankBranchCode")
                viewModel.setContent(null, "bankBranchCode", bankBranchCode)
                viewModel.setContent(findViewById<FormItem>(R.id.bankBranchCode),"bankBranchName", name)
            }
            dialogSearchBank.close()
            onCheck1()
        }
        dialogSearchBank.show(1)
    }

    //--------------------------第一步开始--------------------------------//
    @OnTextChanged(id = "lepPhone")
    fun onLepPhone(value: String) {
        // Each text handler in this block copies the edited value into content under the same key
        // as the view id, then rechecks step one. The button state therefore tracks every
        // keystroke.
        viewModel.setContent(null, "lepPhone", value)
        onCheck1()
    }

    @OnTextChanged(id = "lepName")
    fun onLepName(value: String) {
        viewModel.setContent(null, "lepName", value)
        onCheck1()
    }

    @OnTextChanged(id = "lepAddress")
    fun onLepAddress(value: String) {
        viewModel.setContent(null, "lepAddress", value)
        onCheck1()
    }

    @OnTextChanged(id = "lepCardNo")
    fun onLepCardNo(value: String) {
        viewModel.setContent(null, "lepCardNo", value)
        onCheck1()
    }


    @OnTextChanged(id = "bankAcctNo")
    fun onBankAcctNo(value: String) {
        viewModel.setContent(null, "bankAcctNo", value)
        onCheck1()
    }

    @OnTextChanged(id = "taxRegistrationCertNumber")
    fun onTaxRegistrationCertNumber(value: String) {
        viewModel.setContent(null, "taxRegistrationCertNumber", value)
        onCheck1()
    }

    @OnTextChanged(id = "organizationCertNumber")
    fun onOrganizationCertNumber(value: String) {
        viewModel.setContent(null, "organizationCertNumber", value)
        onCheck1()
    }


    @OnClick(id = "organizationCertValidity")
    fun onOrganizationCertValidity() {
        // Starts a two-stage pick: the confirm text leads to the end-date picker. The begin date
        // is saved before the end picker opens, because showOrganizationEndTimes reads it from
        // content.
        timesDialog.setTitle("有效期开始时间")
        timesDialog.clear()
        timesDialog.setConfirmText("选择有效期结束时间")
        timesDialog.setCallback {
            viewModel.setContent(null, "organizationCertValidityBegin", it.toString())
            showOrganizationEndTimes()
            onCheck1()
        }
        timesDialog.hideTime()
        // The begin date can range from 1990-01-01 up to the current date, given to the picker in
        // "yyyy-MM-dd HH" form.
        timesDialog.initTimes("1990-01-01", DateUtil.now("yyyy-MM-dd HH"))
        timesDialog.show()
    }


    private fun showOrganizationEndTimes() {
        // The begin value is read once, when the picker opens. The displayed range uses this
        // captured value even if content changes before the end date is picked.
        val begin = viewModel.getContent("organizationCertValidityBegin")
        timesDialog.setTitle("有效期结束时间")
        timesDialog.clear()
        timesDialog.setCallback {
            viewModel.setContent(null, "organizationCertValidityEnd", it.toString())
            findViewById<FormItem>(R.id.organizationCertValidity).setContent("${begin}~${it}")
            onCheck1()
        }
        // Going back reopens the begin picker, which clears the dialog and installs its own
        // callback again.
        timesDialog.setPrevious {
            onOrganizationCertValidity()
        }
        timesDialog.hideTime()
        // The end range starts from DateUtil.stringTomorrow(begin) with DialogTimes.YEAR and 40.
        // When no begin date is stored, initTimes is not called here, so the picker keeps its
        // previous range.
        if(begin.isNotEmpty()) {
            timesDialog.initTimes(DateUtil.stringTomorrow(begin), DialogTimes.YEAR, 40)
        }
        timesDialog.show()
    }

    /**
     * Same two-stage flow as the organization validity, but for the legal person's ID, writing
     * lepValidityBegin and lepValidityEnd.
     */
    @OnClick(id = "lepValidity")
    fun showTradeStartTimes() {
        timesDialog.setTitle("有效期开始时间")
        timesDialog.clear()
        timesDialog.setConfirmText("选择有效期结束时间")
        timesDialog.setCallback {
            viewModel.setContent(null, "lepValidityBegin", it.toString())
            showTradeEndTimes()
            onCheck1()
        }
        timesDialog.hideTime()
        timesDialog.initTimes("1990-01-01", DateUtil.now("yyyy-MM-dd HH"))
        timesDialog.show()
    }


    /**
     * Mirrors showOrganizationEndTimes for the ID dates. Back returns to showTradeStartTimes.
     */
    private fun showTradeEndTimes() {
        val begin = viewModel.getContent("lepValidityBegin")
        timesDialog.setTitle("有效期结束时间")
        timesDialog.clear()
        timesDialog.setCallback {
            viewModel.setContent(null, "lepValidityEnd", it.toString())
            findViewById<FormItem>(R.id.lepValidity).setContent("${begin}~${it}")
            onCheck1()
        }
        timesDialog.setPrevious {
            showTradeStartTimes()
        }
        timesDialog.hideTime()
        if(begin.isNotEmpty()) {
            timesDialog.initTimes(DateUtil.stringTomorrow(begin), DialogTimes.YEAR, 40)
        }
        timesDialog.show()
    }

    /**
     * Submission goes through the confirmation dialog and never calls companyApply directly.
     */
    @OnClick(id = "bn_step_1")
    fun onStep1Commit() {
        confirmDialog.show()
    }

    //--------------------------第一步结束--------------------------------//
    //--------------------------第四步开始--------------------------------//

    @OnClick(id = "bn_step_4")
    fun onStep4Commit() {
        // Undoes the failure view that onCompanyApply shows: the error panel is hidden and the
        // step-one form comes back for another attempt.
        findViewById<LinearLayout>(R.id.step_error).visibility = View.GONE
        findViewById<LinearLayout>(R.id.step_1).visibility = View.VISIBLE
    }


    //--------------------------第四步结束--------------------------------//

    fun onCompanyApply() {
        // The result handler is registered before companyApply is called, so the response cannot
        // arrive unhandled. On 200 the saved application is re-read, and the openBank callback
        // then advances the step and status.
        viewModel.commit.callback { status, message ->
            if (status == 200) {
                viewModel.queryOpenBank()
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                findViewById<LinearLayout>(R.id.step_error).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.step_1).visibility = View.GONE
            }
        }
        viewModel.companyApply()
    }

    /**
     * Validity dates are shown only when the value is 0. Any other value hides the date range
     * field.
     */
    @ObserveMethod("organizationCertLongTime")
    fun observeCertLongTime(it: Int) {
        if(it == 0) {
            findViewById<FormItem>(R.id.organizationCertValidity).visibility = View.VISIBLE
        } else {
            findViewById<FormItem>(R.id.organizationCertValidity).visibility = View.GONE
        }
    }

    /**
     * Card type 0 hides the organization and tax certificate sections and shows the ic_receive
     * icon. Any other value shows both sections with ic_noreceive.
     */
    @ObserveMethod("cardType")
    fun observeCardType(it: Int) {
        if(it == 0) {
            findViewById<ImageView>(R.id.im_bsCardType).setBackgroundResource(R.drawable.ic_receive)
            findViewById<LinearLayout>(R.id.zzjg).visibility = View.GONE
            findViewById<LinearLayout>(R.id.swdj).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.im_bsCardType).setBackgroundResource(R.drawable.ic_noreceive)
            findViewById<LinearLayout>(R.id.zzjg).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.swdj).visibility = View.VISIBLE
        }
    }

    /**
     * Hides all three panels first, then shows the one for the step and updates the three step
     * indicators. A step outside 1..3 leaves every panel hidden and the indicators unchanged.
     */
    @ObserveMethod("step")
    fun observeStep(step: Int) {
        setViewVisible(View.GONE, *arrayOf<View>(
            findViewById(R.id.step_1),
            findViewById(R.id.step_2),
            findViewById(R.id.step_3))
        )

        when(step) {
            1 -> {
                findViewById<LinearLayout>(R.id.step_1).visibility = View.VISIBLE
                findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_info)
                findViewById<ImageText>(R.id.ic_step_1).setTextColor(getColor(R.color.blue))

                findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_step_2)
                findViewById<ImageText>(R.id.ic_step_2).setTextColor(getColor(R.color.gray_8))

                findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_step_3)
                findViewById<ImageText>(R.id.ic_step_3).setTextColor(getColor(R.color.gray_8))
                
                findViewById<LinearLayout>(R.id.ly_tips).visibility = View.VISIBLE
            }
            2 -> {
                findViewById<LinearLayout>(R.id.step_2).visibility = View.VISIBLE
                findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_complete)
                findViewById<ImageText>(R.id.ic_step_1).setTextColor(getColor(R.color.blue))

                findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_info)
                findViewById<ImageText>(R.id.ic_step_2).setTextColor(getColor(R.color.blue))

                findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_step_3)
                findViewById<ImageText>(R.id.ic_step_3).setTextColor(getColor(R.color.gray_8))

                // Only step 2 asks the view model to refresh content. Its data observer then fills
                // the step-two summary.
                viewModel.refreshContent()
                findViewById<LinearLayout>(R.id.ly_tips).visibility = View.GONE
            }
            3 -> {
                findViewById<LinearLayout>(R.id.step_3).visibility = View.VISIBLE
                findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_complete)
                findViewById<ImageText>(R.id.ic_step_1).setTextColor(getColor(R.color.blue))

                findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_complete)
                findViewById<ImageText>(R.id.ic_step_2).setTextColor(getColor(R.color.blue))

                findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_info)
                findViewById<ImageText>(R.id.ic_step_3).setTextColor(getColor(R.color.blue))
                
                findViewById<LinearLayout>(R.id.ly_tips).visibility = View.GONE
            }
        }
    }

    /**
     * Fills the step-two summary. The company name is copied from the bankCompany field on screen,
     * while the account and bank names come from the data object.
     */
    @ObserveMethod("data")
    fun observeData(data: JsonObject) {
        findViewById<FormItem>(R.id.tx_bankCompany).setContent(findViewById<FormItem>(R.id.bankCompany).getContent())
        findViewById<FormItem>(R.id.tx_bankAcctNo).setContent(data.getString("bankAcctNo"))
        findViewById<FormItem>(R.id.tx_bankCode).setContent(data.getString("bankName"))
        findViewById<FormItem>(R.id.tx_bankBranchCode).setContent(data.getString("bankBranchName"))
        onCheck1()
    }

    /**
     * The step-two button is enabled only when the value passed to format00's block is non-empty,
     * so an empty amount can't be submitted.
     */
    @OnTextChanged(id = "payAmount")
    fun onPayAmount(value: String) {
        value.format00(findViewById<FormItem>(R.id.payAmount).getEditView()) {
            if(it.isNotEmpty()) {
                findViewById<Button>(R.id.bn_step_2).setBackgroundResource(R.drawable.bk_blue_corner4)
                findViewById<Button>(R.id.bn_step_2).setTextColor(getColor(R.color.white))
                findViewById<Button>(R.id.bn_step_2).isEnabled = true
            } else {
                findViewById<Button>(R.id.bn_step_2).setBackgroundResource(R.drawable.bk_gray_corner4)
                findViewById<Button>(R.id.bn_step_2).setTextColor(getColor(R.color.gray_0))
                findViewById<Button>(R.id.bn_step_2).isEnabled = false
            }
        }
    }

    @ObserveMethod("status")
    fun observeStatus(it: String) {
        log("status: $it")

        // Statuses other than audit_failed, failure and empty lock every step-one input, including
        // uploads, certificate fields, ID fields and bank choices, so a submitted application
        // can't be edited.
        if(it == "audit_failed" || it == "failure" || it == "") {

        }  else {
            findViewById<ImageView>(R.id.im_bsCardType).isEnabled = false
            findViewById<LinearLayout>(R.id.zzjg).isEnabled = false
            findViewById<LinearLayout>(R.id.swdj).isEnabled = false

            findViewById<LinearLayout>(R.id.bn_front).isEnabled = false
            findViewById<LinearLayout>(R.id.bn_reverse).isEnabled = false

            findViewById<FormItem>(R.id.organizationCertNumber).setEnableFalse()
            findViewById<FormItem>(R.id.organizationCertValidity).setEnableFalse()
            findViewById<FormSelect>(R.id.organizationCertLongTime).setEnableFalse()
            findViewById<FormItem>(R.id.taxRegistrationCertNumber).setEnableFalse()

            findViewById<FormItem>(R.id.lepName).setEnableFalse()
            findViewById<FormItem>(R.id.lepCardNo).setEnableFalse()
            findViewById<FormItem>(R.id.lepValidity).setEnableFalse()
            findViewById<FormItem>(R.id.lepAddress).setEnableFalse()
            findViewById<FormItem>(R.id.lepPhone).setEnableFalse()

            findViewById<FormItem>(R.id.bankCompany).setEnableFalse()
            findViewById<FormItem>(R.id.bankAcctNo).setEnableFalse()
            findViewById<FormItem>(R.id.bankCode).setEnableFalse()
            findViewById<FormItem>(R.id.bankBranchCode).setEnableFalse()



        }

        // While submitted, the step-one button is disabled with a waiting label, so the user can't
        // submit twice.
        if(it == "submit") {
            findViewById<Button>(R.id.bn_step_1).setText("开户申请中,请稍后")
            findViewById<Button>(R.id.bn_step_1).setBackgroundResource(R.drawable.bk_gray_corner4)
            findViewById<Button>(R.id.bn_step_1).setTextColor(getColor(R.color.gray_0))
            findViewById<Button>(R.id.bn_step_1).isEnabled = false
            findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
        }

        // need_verify is the only status that enables the amount field for payment verification.
        if(it == "need_verify") {
            findViewById<FormItem>(R.id.payAmount).setEnabled(true)
            findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
        }

        // auditing locks the amount and relabels the step-two button, but it does not disable that
        // button.
        if(it == "auditing") {
            findViewById<FormItem>(R.id.payAmount).setEnabled(false)
            findViewById<Button>(R.id.bn_step_2).setText("认证中,请稍后")
            findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
        }

        if(it == "verify_failure") {
            findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tx_errorText).setText("打款认证失败，请检查金额重新录入")
        }

        // The repeated-failure case differs from verify_failure only in the message it shows.
        if(it == "verify_three_failure") {
            findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tx_errorText).setText("已失败达到3次,建议拨打电话(400-555-0100)进行重新打款认证")
        }
    }



    @OnClick(id = "bn_bindCard")
    fun onBindCard() {
        // The data handler acts only on processing, which locks the amount and hides the bind
        // button, and on failed, which toasts failureMsg. Any non-200 response toasts its message.
        callback(viewModel.bindCard, { data ->
            if(data.getString("status") == "processing") {
                findViewById<FormItem>(R.id.payAmount).setEnabled(false)
                findViewById<TextView>(R.id.bn_bindCard).visibility = View.GONE
            }

            if(data.getString("status") == "failed") {
                toast(this, data.getString("failureMsg"))
            }

        }) { status, msg ->
            if(status != 200) {
                toast(this, msg)
            }
        }

        // The handler is registered before the request, so the response is handled in this
        // activity.
        viewModel.bindCard()
    }

    @OnClick(id = "bn_step_2")
    fun onStep2Commit() {
        // failed and manyVerifyFailed show failureMsg in the error panel. succeeded moves both
        // step and validate to 3, and observeStep then shows the final panel. Any other status
        // only hides the tips.
        callback(viewModel.payCheck) { data ->
            val status = data.getString("status")
            when(status) {
                "failed",
                "manyVerifyFailed" -> {
                    val msg = data.getString("failureMsg")
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tx_errorText).setText(msg)
                }
                "succeeded" -> {
                    findViewById<LinearLayout>(R.id.ly_tips).visibility = View.GONE
                    viewModel.step.value = 3
                    viewModel.validate.value = 3
                }

                else ->  {
                    findViewById<LinearLayout>(R.id.ly_tips).visibility = View.GONE
                }
            }

        }

        // The request is sent only for a non-empty amount. An empty field does nothing and leaves
        // the registered handler waiting.
        val amount = findViewById<FormItem>(R.id.payAmount).getValue()
        if(amount.isNotEmpty()) {
            viewModel.payCheck(amount)
        }
    }
    //--------------------------第三步--------------------------------//


    @OnClick(id = "bn_step_3")
    fun onStep3Commit() {
        // The last step only closes the screen and sends nothing.
        finish()
    }

}
