/*
 * Runs a three-step form that publishes a transport source. Each step is its own form object, and
 * all of them share SourcePublishViewModel with the car, product, city and position ViewModels.
 * Setup reads the "from" intent extra to choose a data source, loads that data into the shared
 * ViewModel, and only then wires up the step forms. The submit button moves forward once the
 * current step's check passes, and the last step opens a preview screen. Child screens return
 * through onActivityResult, keyed on result code, which writes addresses, coordinates and
 * assignments into the ViewModel and refreshes the submit button.
 */
package com.company.transport.publish

import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormCustom
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.FormRadio
import com.company.core.component.FormSelect
import com.company.core.component.ImageText
import com.company.core.component.TitleText
import com.company.core.component.Validate
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.getStringAppend
import com.company.core.util.log
import com.company.core.util.setViewVisible
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.car.CarViewModel
import com.company.transport.city.CityViewModel
import com.company.transport.city.PositionViewModel
import com.company.transport.product.ProductViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonParser

class SourcePublishActivity : BaseActivity(R.layout.activity_source_publish) {
    /**
     * All five ViewModels are lateinit and assigned in initViewModel, so reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var carViewModel: CarViewModel
    lateinit var productViewModel: ProductViewModel
    lateinit var cityViewModel: CityViewModel
    lateinit var positionViewModel: PositionViewModel
    lateinit var viewModel: SourcePublishViewModel
    /**
     * The three step forms are constructed in initViewModel. They are wired to ViewModels and
     * validators only later, in initStep, after the source data has been loaded.
     */
    lateinit var step1: SourcePublishStep1
    lateinit var step2: SourcePublishStep2
    lateinit var step3: SourcePublishStep3
    /**
     * Built in initViews; onBack and onClose show it when viewModel.isSave is false.
     */
    lateinit var confirmDialog: ConfirmDialog
    /**
     * Region tree filled by the initCity callback. Until that callback arrives it is an empty
     * array, so findCodeByName matches nothing and the address codes stay empty. Each entry is
     * read as an object with name, code and an optional sub array of child entries.
     */
    var cityData = JsonArray()
    companion object {
        // This is assigned in onResume only while it is null, so it keeps pointing at the first
        // instance that resumed until that instance is destroyed.
        var instance: SourcePublishActivity? = null
    }
    override fun onResume() {
        super.onResume()
        if (instance == null) {
            instance = this
        }
    }
    override fun onDestroy() {
        // The identity check stops a different instance being destroyed from clearing the
        // reference held for the first one.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }
    override fun initViewModel() {
        // ViewModelProvider(this) scopes each ViewModel to this activity, so the step forms
        // receive these same instances in initStep and share their state.
        carViewModel = ViewModelProvider(this).get(CarViewModel::class.java)
        productViewModel = ViewModelProvider(this).get(ProductViewModel::class.java)
        viewModel = ViewModelProvider(this).get(SourcePublishViewModel::class.java)
        cityViewModel = ViewModelProvider(this).get(CityViewModel::class.java)
        positionViewModel = ViewModelProvider(this).get(PositionViewModel::class.java)
        // The callback replaces cityData whenever initCity delivers it; onActivityResult always
        // reads the current value.
        cityViewModel.initCity {
            cityData = it
        }
         // Default field values are written into the shared ViewModel before any stored or draft
         // data is loaded into it.
         viewModel.setProducts("unit", "1")
         viewModel.setTransportLine("transportType", "2")
         viewModel.setIssue("issueWay", "1")
         viewModel.setTransports("poundBill", "1")
         viewModel.setTransports("poundBillUpload", "1")


        // The step objects receive this activity but are not usable until initStep has given them
        // their ViewModels.
        step1 = SourcePublishStep1(this)
        step2 = SourcePublishStep2(this)
        step3 = SourcePublishStep3(this)
        // "list" and "manage" load a stored source by serialNumber and psn, and !! throws if
        // either extra is missing. Any other value, including a missing extra, loads a draft
        // through getTemporaryProduct.
        val from = intent.getStringExtra("from")
        if (from == "list") {//来自货源列表
            val serialNumber = intent.getStringExtra("serialNumber")!!
            val psn = intent.getStringExtra("psn")!!
            // The first contract in contractInfoVo seeds the ViewModel with empty serialNumber and
            // psn, so unlike the manage branch the listed source's identifiers are not kept.
            viewModel.getDetail(serialNumber, psn) { source ->
                val contract = source!!.getAsJsonArray("contractInfoVo").get(0).asJsonObject
                viewModel.initData(contract, "", "")
                initStep()
            }
        } else if (from == "manage") {//来自货源管理

            val serialNumber = intent.getStringExtra("serialNumber")!!
            val psn = intent.getStringExtra("psn")!!
            val issueWay = intent.getIntExtra("issueWay", 0)
            // The third argument is true only when the issueWay extra is 2; it defaults to 0 when
            // absent. Here the returned serialNumber and psn are passed on to initData.
            viewModel.getDetail(serialNumber, psn, issueWay == 2) {source ->
                val contract = source!!.getAsJsonArray("contractInfoVo").get(0).asJsonObject
                viewModel.initData(contract, source.getString("serialNumber"), source.getString("psn"))
                initStep()
            }
        } else {
            // initData runs only when the response has an info entry, but initStep runs either
            // way, so with no draft the steps start from the defaults set above.
            viewModel.getTemporaryProduct {
                if(it.has("info")) {
                    val contract = it.get("info").asJsonArray.get(0)
                        .asJsonObject.get("contractInfoVo").asJsonArray.get(0).asJsonObject
                    viewModel.initData(contract)
                }
                initStep()
            }

        }
        // Step 1 is selected and shown immediately, without waiting for any of the load callbacks
        // above.
        viewModel.step(1)
        findViewById<LinearLayout>(R.id.step_1).visibility = View.VISIBLE
    }



    /**
     * Order matters. Each step gets its ViewModels before initValidate and initViews use them, and
     * the submit button is disabled at the end until onStepInfo enables it again.
     */
    private fun initStep() {
        step1.initViewModel(carViewModel, productViewModel,viewModel)
        step2.initViewModel(carViewModel, productViewModel,cityViewModel,viewModel)
        step3.initViewModel(carViewModel, productViewModel,cityViewModel,viewModel)
        step1.initValidate()
        step2.initValidate()
        step3.initValidate()

        step1.initViews()
        step2.initViews()
        step3.initViews()
        findViewById<Button>(R.id.bn_submit).isEnabled = false
    }

    /**
     * Acts only when validate is the form of the current step; calls for other steps, or any step
     * outside 1..3, leave the button untouched. Example: at step 2, onStepInfo(step3) does
     * nothing, while onStepInfo(step2) enables the button and turns it blue when
     * step2.checkNotError() is true.
     */
    fun onStepInfo(validate: Validate) {
        if (when (viewModel.step) {
                1 -> {
                    (validate == step1)
                }
                2 -> {
                    (validate == step2)
                }
                3 -> {
                    (validate == step3)
                }
                else -> {
                    false
                }
            }
        ) {
            if (validate.checkNotError()) {
                findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_blue_corner4)
                findViewById<Button>(R.id.bn_submit).isEnabled = true
            } else {
                findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_lightgray_corner4)
                findViewById<Button>(R.id.bn_submit).isEnabled = false
            }
        }

    }

    override fun initViews() {
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        // The dialog gets two actions. One saves through onSave, which finishes after saving; the
        // other closes the dialog and finishes without saving.
        confirmDialog.init {
            confirmDialog.initText(it,"中断发布","退出前确定保存该信息吗?","取消","确定", { onSave() }, { confirmDialog.close();finish() })
        }
    }


    /**
     * Advances the form only when the current step's check passes. It hides all three panels, then
     * marks icons cumulatively. From step 1, step 1 shows complete and step 2 current. From step 2
     * or 3, both icon blocks run, so steps 1 and 2 show complete and step 3 current.
     */
    @OnClick(id = "bn_submit")
    fun onNext() {
        val completed= when (viewModel.step) {
            1-> step1.check()
            2-> step2.check()
            3-> step3.check()
            else -> {
                false
            }
        }
        // On a failed check the step, panels and icons are all left unchanged.
        if (!completed)return
            setViewVisible(
                View.GONE,
                findViewById<LinearLayout>(R.id.step_1),
                findViewById<LinearLayout>(R.id.step_2),
                findViewById<LinearLayout>(R.id.step_3)
            )
            if(viewModel.step >=1){
                findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_complete)
                findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_info)
                findViewById<ImageText>(R.id.ic_step_2).setTextColor(getColor(R.color.blue))
            }
            if(viewModel.step >=2){
                findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_complete)
                findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_info)
                findViewById<ImageText>(R.id.ic_step_3).setTextColor(getColor(R.color.blue))
            }

            when(viewModel.step){
                1-> {
                    findViewById<LinearLayout>(R.id.step_2).visibility = View.VISIBLE
                    viewModel.step(2)
                    onStepInfo(step2)
                    findViewById<ImageText>(R.id.bn_close).visibility = View.VISIBLE
                    findViewById<ScrollView>(R.id.scrollview_source).scrollTo(0, 0)
                }
                2-> {
                    findViewById<LinearLayout>(R.id.step_3).visibility = View.VISIBLE
                    viewModel.step(3)
                    onStepInfo(step3)
                    findViewById<ImageText>(R.id.bn_close).visibility = View.VISIBLE
                    findViewById<ScrollView>(R.id.scrollview_source).scrollTo(0, 0)
                }
                // Step 3 has no later panel, so it is shown again and dataResult runs with
                // isPublish. Its success callback serialises createEntity() into a
                // SourcePreviewActivity started with request code 202 and passes on the original
                // "from" extra.
                3->{
                    findViewById<LinearLayout>(R.id.step_3).visibility = View.VISIBLE
                    viewModel.dataResult({
                        val intent = Intent(this, SourcePreviewActivity::class.java)
                        intent.putExtra("data", viewModel.createEntity().toString())
                        intent.putExtra("from", this.intent.getStringExtra("from"))
                        startActivityForResult(intent, 202)
                    },isShowMsg = true,isPublish = true)
                }
            }
            // The branches above have already advanced viewModel.step, so next receives the new
            // value: 2 coming from step 1, and 3 coming from step 2 or step 3.
            viewModel.next(viewModel.step)
        }


    /**
     * Before step 3 the draft is saved directly. At step 3, the publish-level dataResult check
     * must succeed first; only in its callback is the data saved and the activity finished.
     */
    @OnClick(id = "bn_save")
    fun onSave() {
        if (viewModel.step < 3) {
            viewModel.save {
                finish()
            }
        } else {
            viewModel.dataResult({
                viewModel.save {
                    finish()
                }
            },isShowMsg = true,isPublish = true)
        }
    }


    /**
     * Dispatches on resultCode. requestCode is read only inside the address branches, where 0
     * selects the load side and 1 the unload side.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode){
            // Result 202 closes this screen as well.
            202->{
                finish()
            }


            // Result 201 returns to step 1, resets the ViewModel, and then clears every form
            // widget through reset.
            201->{
                onStep1()
                viewModel.reset()
                reset()
            }
            206 ->{
                // asJsonObject throws if the entity extra does not parse to a JSON object.
                val entity = JsonParser.parseString(data?.getStringExtra("entity")).asJsonObject
                log("testuser----------"+entity)
                // Before branching, the entity is tagged with this screen's serialNumber extra
                // (empty string when absent) and with wayType and relation both set to 2.
                val serialNumber = intent.getStringExtra("serialNumber")
                entity.addProperty("serialNumber",serialNumber?:"")
                entity.addProperty("wayType",2)
                entity.addProperty("relation",2)
                val status = entity.getInt("type")
                // Type 0 puts a single name into item_assign and the number into item_trainNumber,
                // which is then locked. The entity is stored only when the name is non-empty.
                if(status==0) {
                    //项目指派
                    findViewById<FormItem>(R.id.item_assign).setContent(entity.getString("name"))
                    findViewById<FormLabel>(R.id.item_trainNumber).setContent(entity.getString("number"))
                    findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(false)
                    if(entity.getString("name").isNotEmpty()) {
                        entity.addProperty("zhipaiName", entity.getString("name")?:"")
                        viewModel.setContractAssignVo(entity)
                    }
                }
                if(status==1){//批量指派
                    val list = entity.getAsJsonArray("names")
                    // The display text is the names joined by getStringAppend with a count suffix;
                    // three names, for example, end with "(3人)". An empty or missing names array
                    // clears item_assign without storing anything. item_trainNumber becomes
                    // editable in both cases.
                    if(list!=null&&list.size()>0) {
                        val nameList = list.getStringAppend(",") + "(${list.size()}人)"
                        findViewById<FormItem>(R.id.item_assign).setContent(nameList)
                        entity.addProperty("zhipaiName", nameList)
                        viewModel.setContractAssignVo(entity)
                    }else{
                        findViewById<FormItem>(R.id.item_assign).setContent("")
                    }
                    findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(true)
                }

                // Assignment belongs to step 3, so step 3's button state is refreshed.
                onStepInfo(step3)
            }
            1003->{
                // Both extras are required; !! throws if either is missing.
                val names = data?.getStringExtra("names")!!
                val codes = data?.getStringExtra("codes")!!
                //装货地址
                if (requestCode == 0) {
                    viewModel.setTransportLine("loadAddressName", names)
                    viewModel.setTransportLine("loadAddress", codes)
                }
                //卸货地址
                if (requestCode == 1) {
                    viewModel.setTransportLine("unloadAddressName", names)
                    viewModel.setTransportLine("unloadAddress", codes)

                }
                // After either address changes, mileage is recomputed and the step 2 button state
                // refreshed.
                viewModel.checkMileage(cityViewModel)
                onStepInfo(step2)
            }
            1001->{
                // The picked place must contain location, and province whenever cityData is not
                // JSON null. Otherwise a toast is shown, only the matching coordinate field is
                // cleared, and the branch returns before any name or code is written.
                val entity = JsonParser.parseString(data!!.getStringExtra("data")).asJsonObject
                if(!entity.has("location")){
                    toast("请选择具体区域地址",handler)
                    clearLatitudeLongitude(requestCode)
                    return
                }
                val location = entity.get("location").asJsonObject

                // Province, city and area codes joined by commas
                var codes = ""
                if(!cityData.isJsonNull) {
                    if (!entity.has("province")) {
                        toast("请选择具体区域地址", handler)
                        clearLatitudeLongitude(requestCode)
                        return
                    }
                    // The lookups are nested: the city is searched only among the matched
                    // province's sub entries, and the area only among the city's. Example: codes
                    // P, C and A give "P,C,A". If the city name is not found, its callback never
                    // runs and codes stays "P".
                    findCodeByName(cityData, entity.get("province").asString) { code1, area1 ->
                        codes = code1
                        findCodeByName(area1, entity.get("city").asString) { code2, area2 ->
                            codes += ",$code2"
                            findCodeByName(area2, entity.get("area").asString) { code3, _ ->
                                codes += ",$code3"
                            }
                        }
                    }
                }
                //装货地址
                if (requestCode == 0) {
                    // Coordinates are stored as a two-element text array with longitude first; for
                    // example, lng 116.4 and lat 39.9 give "[116.4,39.9]".
                    viewModel.setTransportLine("loadLatitudeLongitude", "[${location.get("lng").asDouble},${location.get("lat").asDouble}]")
                    viewModel.setTransportLine("loadAddressName", entity.get("province").asString + " " + entity.get("city").asString + " " + entity.get("area").asString)
                    // If address already begins with province, the full address is address
                    // followed directly by name. Otherwise it is province followed by name, and
                    // address is dropped. Example: province "X", address "X Road 5" and name
                    // "Depot" give "X Road 5Depot", with no separator.
                    val loadFullAddress = if(entity.getString("address").startsWith(entity.getString("province"))) entity.get("address").asString + entity.get("name").asString else entity.get("province").asString + entity.get("name").asString
                    viewModel.setTransportLine("loadFullAddress", loadFullAddress)
                    findViewById<FormItem>(R.id.item_loadFullAddress).setContent(loadFullAddress)
                    viewModel.setTransportLine("loadAddress",codes)
                }
                //卸货地址
                if (requestCode == 1) {
                    // Mirrors the load branch but writes the unload fields and
                    // item_unloadFullAddress.
                    viewModel.setTransportLine("unloadLatitudeLongitude", "[${location.get("lng").asDouble},${location.get("lat").asDouble}]")
                    viewModel.setTransportLine("unloadAddressName", entity.get("province").asString + " " + entity.get("city").asString + " " + entity.get("area").asString)
                    val unloadFullAddress = if(entity.getString("address").startsWith(entity.getString("province"))) entity.get("address").asString + entity.get("name").asString else entity.get("province").asString + entity.get("name").asString
                    viewModel.setTransportLine("unloadFullAddress", unloadFullAddress)
                    findViewById<FormItem>(R.id.item_unloadFullAddress).setContent(unloadFullAddress)
                    viewModel.setTransportLine("unloadAddress",codes)
                }
                viewModel.checkMileage(cityViewModel)
                onStepInfo(step2)

            }
        }
    }

    // Passes the code and sub-entries of the first entry named key to callback
    internal fun findCodeByName(array:JsonArray,key:String,callback:(String,JsonArray)->Unit){
        // Scans in order and returns after the first exact name match, so later duplicates are
        // ignored; with no match the callback is never invoked. An entry without sub yields an
        // empty array, so deeper lookups under it find nothing. Each entry visited before a match
        // must have string name and code fields.
        array.forEach {
            val name1 = it.asJsonObject.get("name").asString
            val code1 = it.asJsonObject.get("code").asString
            if(key == name1){
                val area = if(it.asJsonObject.has("sub")) it.asJsonObject.get("sub").asJsonArray else JsonArray()
                (callback).invoke(code1,area)
                return
            }
        }
    }
    /**
     * Clears every widget on all three steps. The selects are set to values rather than cleared:
     * item_unit returns to "1", the unit default written in initViewModel. The two radios go to
     * false. The ViewModel is untouched; the 201 branch resets it separately before this runs.
     */
    private fun reset(){

        findViewById<FormSelect>(R.id.item_unit).setValue("1")
        findViewById<FormItem>(R.id.item_specialRequire).setContent("")
        findViewById<FormItem>(R.id.item_description).setContent("")

        findViewById<FormLabel>(R.id.item_averageCargo).setContent("")
        findViewById<FormLabel>(R.id.item_trainNumber).setContent("")
        findViewById<FormLabel>(R.id.item_num).setContent("")

        findViewById<FormItem>(R.id.item_vehicleType).setContent("")
        findViewById<FormItem>(R.id.item_vehicleVariety).setContent("")

        findViewById<FormSelect>(R.id.item_transportType).setValue("")
        findViewById<FormCustom>(R.id.item_loadAddress).setContent("")
        findViewById<FormItem>(R.id.item_loadFullAddress).setContent("")
        findViewById<FormRadio>(R.id.item_loadCostHas).setValue(false)
        findViewById<FormLabel>(R.id.item_loadCost).setContent("")
        findViewById<FormCustom>(R.id.item_unloadAddress).setContent("")
        findViewById<FormItem>(R.id.item_unloadFullAddress).setContent("")
        findViewById<FormRadio>(R.id.item_unloadCostHas).setValue(false)
        findViewById<FormLabel>(R.id.item_unloadCost).setContent("")
        findViewById<TitleText>(R.id.item_mileage).setContent("")
        findViewById<TitleText>(R.id.item_timeCost).setContent("")


        findViewById<FormItem>(R.id.item_orderDeadline).setContent("")
        findViewById<FormItem>(R.id.item_signDeadline).setContent("")
        findViewById<FormItem>(R.id.item_tradeTimes).setContent("")
        findViewById<FormItem>(R.id.item_payDeadline).setContent("")
        findViewById<FormItem>(R.id.item_issueWay).setContent("")
        findViewById<FormLabel>(R.id.item_linePrice).setContent("")
        findViewById<FormSelect>(R.id.item_bespokeType).setValue("")

        findViewById<FormLabel>(R.id.item_bespokePercent).setContent("")
        findViewById<FormLabel>(R.id.item_bespokeCash).setContent("")
        findViewById<FormSelect>(R.id.item_breakType).setValue("")
        findViewById<FormLabel>(R.id.item_breakPercent).setContent("")
        findViewById<FormLabel>(R.id.item_breakCash).setContent("")
        findViewById<FormSelect>(R.id.item_poundBill).setValue("")
        findViewById<FormSelect>(R.id.item_poundBillUpload).setValue("")
        findViewById<FormItem>(R.id.item_deductionRule).setContent("")

        findViewById<FormLabel>(R.id.item_deductionMoney_1).setContent("")
        findViewById<FormLabel>(R.id.item_deductionMoney_2).setContent("")
        findViewById<FormLabel>(R.id.item_deductionMoney_3).setContent("")
        findViewById<FormLabel>(R.id.item_noDeductionTon_2).setContent("")
        findViewById<FormLabel>(R.id.item_noDeductionTon_3).setContent("")

        findViewById<TitleText>(R.id.item_preLinePrice).setContent("")
        findViewById<TitleText>(R.id.item_expectCost).setContent("")
        findViewById<TitleText>(R.id.item_expectBespokeCash).setContent("")
        findViewById<TitleText>(R.id.item_expectBreakCash).setContent("")

        findViewById<FormItem>(R.id.item_assign).setContent("")
        findViewById<FormItem>(R.id.item_loadAddress_person_name).setContent("")
        findViewById<FormItem>(R.id.item_loadAddress_person_phone).setContent("")
        findViewById<FormItem>(R.id.item_unloadAddress_person_name).setContent("")
        findViewById<FormItem>(R.id.item_unloadAddress_person_phone).setContent("")



    }
    /**
     * From step 1 this behaves like onClose. From steps 2 and 3 it lowers the step by one and
     * redraws that step; going back to step 2 calls onStep2, which returns without redrawing if
     * step1.check() fails.
     */
    @OnClick(id = "bn_back")
    fun onBack() {
        if (viewModel.step == 1) {
            if (!viewModel.isSave) {
                confirmDialog.show()
            } else {
                finish()
            }
        } else {
            if (viewModel.step > 1) {
                viewModel.step = viewModel.step - 1
            }
            when (viewModel.step) {
                1 -> {
                    onStep1()
                }
                2 -> {
                    onStep2()
                }
            }
        }
    }

    /**
     * Shows the save prompt when isSave is false; otherwise finishes directly.
     */
    @OnClick(id = "bn_close")
    fun onClose() {
        if (!viewModel.isSave) {
            confirmDialog.show()
        } else {
            finish()
        }
    }

    /**
     * onActivityResult handles the list screen's result by its result code; request code 301 is
     * not tested anywhere there.
     */
    @OnClick(id = "bn_list")
    fun onList() {
        val intent = Intent(this, SourceListActivity::class.java)
        startActivityForResult(intent, 301)
    }

    /**
     * Step 1 always opens without a check. It resets the step 2 and 3 icons to their pending look
     * and hides the close button, which only steps 2 and 3 show.
     */
    @OnClick(id = "ic_step_1")
    fun onStep1() {
        setViewVisible(
            View.GONE,
            findViewById<LinearLayout>(R.id.step_2),
            findViewById<LinearLayout>(R.id.step_3)
        )
        setViewVisible(View.VISIBLE, findViewById<LinearLayout>(R.id.step_1))
        findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_info)
        findViewById<ImageText>(R.id.ic_step_1).setTextColor(getColor(R.color.blue))
        findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_step_2)
        findViewById<ImageText>(R.id.ic_step_2).setTextColor(Color.parseColor("#BABABA"))
        findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_step_3)
        findViewById<ImageText>(R.id.ic_step_3).setTextColor(Color.parseColor("#BABABA"))

        viewModel.step(1)
        onStepInfo(step1)
        findViewById<ImageText>(R.id.bn_close).visibility = View.GONE
        findViewById<ScrollView>(R.id.scrollview_source).scrollTo(0, 0)
    }

    /**
     * Opening step 2 requires step 1 to pass its check; otherwise nothing changes.
     */
    @OnClick(id = "ic_step_2")
    fun onStep2() {
        if (!step1.check()) return
        setViewVisible(
            View.GONE,
            findViewById<LinearLayout>(R.id.step_1),
            findViewById<LinearLayout>(R.id.step_3)
        )
        setViewVisible(View.VISIBLE, findViewById<LinearLayout>(R.id.step_2))
        findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_complete)
        findViewById<ImageText>(R.id.ic_step_1).setTextColor(getColor(R.color.blue))
        findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_info)
        findViewById<ImageText>(R.id.ic_step_2).setTextColor(getColor(R.color.blue))
        findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_step_3)
        findViewById<ImageText>(R.id.ic_step_3).setTextColor(Color.parseColor("#BABABA"))

        viewModel.step(2)
        onStepInfo(step2)
        findViewById<ImageText>(R.id.bn_close).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.scrollview_source).scrollTo(0, 0)
    }

    /**
     * Both earlier checks are required and run in order, so step2.check() is skipped when step 1
     * fails.
     */
    @OnClick(id = "ic_step_3")
    fun onStep3() {
        if (!step1.check() || !step2.check()) return
        setViewVisible(
            View.GONE,
            findViewById<LinearLayout>(R.id.step_1),
            findViewById<LinearLayout>(R.id.step_2)
        )
        setViewVisible(View.VISIBLE, findViewById<LinearLayout>(R.id.step_3))
        findViewById<ImageText>(R.id.ic_step_1).setIcon(R.drawable.ic_complete)
        findViewById<ImageText>(R.id.ic_step_1).setTextColor(getColor(R.color.blue))
        findViewById<ImageText>(R.id.ic_step_2).setIcon(R.drawable.ic_complete)
        findViewById<ImageText>(R.id.ic_step_2).setTextColor(getColor(R.color.blue))
        findViewById<ImageText>(R.id.ic_step_3).setIcon(R.drawable.ic_info)
        findViewById<ImageText>(R.id.ic_step_3).setTextColor(getColor(R.color.blue))

        viewModel.step(3)
        onStepInfo(step3)
        findViewById<ImageText>(R.id.bn_close).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.scrollview_source).scrollTo(0, 0)
    }
    /**
     * Geocodes the stored full address for the load side (type 0) or the unload side (type 1); any
     * other type does nothing. The area code passed along is the third comma-separated part of the
     * stored codes: "P,C,A" passes "A", and fewer than three parts pass "".
     */
    fun checkLocation(type: Int = 0){
        if(type==0) {
            val address = viewModel.transportLine.getString("loadFullAddress")
            val loadAddress = viewModel.transportLine.getString("loadAddress").split(",")
            // A hit is status 0 with a non-empty results array whose first entry has location; it
            // stores the coordinates and recomputes mileage. An empty results array returns
            // without changing anything. Any other response clears the coordinates together with
            // mileage and timeCost.
            positionViewModel.result.callback {
                if (it.getInt("status") == 0 && it.has("results")) {
                    val list = it.getAsJsonArray("results")
                    if (list.size() <= 0) return@callback
                    val result = list[0].asJsonObject
                    if (result.has("location")) {
                        val location = result.getAsJsonObject("location")
                        viewModel.setTransportLine("loadLatitudeLongitude", "[${location.get("lng").asDouble},${location.get("lat").asDouble}]")
                        viewModel.checkMileage(cityViewModel)
                        return@callback
                    }
                }
                viewModel.setTransportLine("loadLatitudeLongitude", "")
                viewModel.setTransportLine("mileage", "")
                viewModel.setTransportLine("timeCost", "")
            }.searchLocation(address,if(loadAddress.size>2)loadAddress[2]else "")
        }
        if(type==1){
            // Mirrors the load branch using the unload fields.
            val address = viewModel.transportLine.getString("unloadFullAddress")
            val loadAddress = viewModel.transportLine.getString("unloadAddress").split(",")
            positionViewModel.result.callback {
                if (it.getInt("status") == 0 && it.has("results")) {
                    val list = it.getAsJsonArray("results")
                    if (list.size() <= 0) return@callback
                    val result = list[0].asJsonObject
                    if (result.has("location")) {
                        val location = result.getAsJsonObject("location")
                        viewModel.setTransportLine("unloadLatitudeLongitude", "[${location.get("lng").asDouble},${location.get("lat").asDouble}]")
                        viewModel.checkMileage(cityViewModel)
                        return@callback
                    }
                }
                viewModel.setTransportLine("unloadLatitudeLongitude", "")
                viewModel.setTransportLine("mileage", "")
                viewModel.setTransportLine("timeCost", "")
            }.searchLocation(address,if(loadAddress.size>2)loadAddress[2]else "")
        }
    }

    /**
     * Any requestCode other than 0 clears the unload coordinates.
     */
    private fun clearLatitudeLongitude(requestCode: Int){
        viewModel.setTransportLine(if(requestCode==0) "loadLatitudeLongitude" else "unloadLatitudeLongitude","")
    }


    /**
     * The back key is routed to onBack and the method returns false without calling
     * super.onKeyDown for it; all other keys go to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack()
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
