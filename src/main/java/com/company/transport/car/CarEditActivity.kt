/*
 * Lets the user register a new vehicle, or edit one passed in as JSON, by collecting its type,
 * category, maximum load and licence photos, then sending them to the server through CarModel.
 * initViewModel wires the LiveData observers and both pickers, and it fills the models from the
 * "carData" extra when one is present. initViews wires the clicks, the shared upload dialog and
 * saving. CarModel holds the shared state: the pickers write type and category, the upload dialog
 * writes frontid, backid and transportid according to photoType, and the OCR callbacks write
 * carImgData. On save, checkSave gates a JSON body plus a photos array, which goes to
 * updateCarInfo when the car has a positive id and to saveCarInfo otherwise.
 */
package com.company.transport.car

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.onClick
import com.company.core.util.formatTo
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogCarCategory
import com.company.transport.component.DialogOrcUpload
import com.company.transport.component.DialogSelect
import com.company.transport.entity.CarInfo
import com.company.transport.entity.LicenseInfoData
import com.company.transport.util.OBSViewModel
import com.company.transport.util.OCRViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_car_edit.*

import java.math.BigDecimal

class CarEditActivity : BaseActivity(R.layout.activity_car_edit) {
    lateinit var vehicleTypeDialog : DialogSelect
    lateinit var vehicleVarietyDialog : DialogCarCategory
    /**
     * One upload dialog serves all three photo slots. showUploadDialog restyles it and sets
     * carModel.photoType first, so the dialog's callbacks know which slot a result belongs to.
     */
    lateinit var driverFrontDialog: DialogOrcUpload
    lateinit var carModel : CarModel
    lateinit var carViewModel : CarViewModel
    lateinit var obsModel : OBSViewModel
    lateinit var ocrModel : OCRViewModel
    /**
     * Expand flag for the extra section: "0" means collapsed and "1" means expanded. The
     * ly_showmore click flips it.
     */
    var showMore : String = "0"

    override fun initViewModel() {
        carModel = ViewModelProvider(this).get(CarModel::class.java)
        carViewModel = ViewModelProvider(this).get(CarViewModel::class.java)
        obsModel = ViewModelProvider(this).get(OBSViewModel::class.java)
        ocrModel = ViewModelProvider(this).get(OCRViewModel::class.java)
        //车辆行驶证正面回调
        ocrModel.drivercarFront.callback {
            // OCR result for the front image. The save handler copies its fields into the "008"
            // photo entry.
            carModel.carImgData = it
        }
        ocrModel.drivercarBack.callback {
            carModel.carImgDataBack = it
        }

        // Rebuilds the three form items from carInfo every time it is set, including when the
        // pickers reassign it.
        carModel.carInfo.observe(this@CarEditActivity,{ transport ->
            item_vehicleType.setContent(transport.transportationType)
            item_vehicleVariety.setContent(transport.transportationCategory)
            // A load that equals BigDecimal(0) is shown as an empty field. Any other load is shown
            // through toString.
            item_averageCargo.setContent( if(transport.load == BigDecimal(0)) {""} else {transport.load}.toString())
        })
        // Fills the photo views and slot ids from the licence list. photosUrl and photos are
        // parallel comma-separated lists, where index 0 is the front and index 1 is the back.
        carModel.licenseVos.observe(this@CarEditActivity,{ list ->
            list.forEach { license ->
                run {
                    if (license.licenseType == "008") {
                        val img = license.photosUrl.split(",")
                        if (img.size > 0) {
                            setIcon(ic_driverfront, img[0])
                            // Hides the front placeholder once a front image is shown, the same as
                            // the upload callback does.
                            ic_driverfront1.setVisibility(View.GONE)
                        }
                        if (img.size > 1) {
                            setIcon(ic_driverbackground, img[1])
                        }
                        // 视图id
                        val imgid = license.photos.split(",")
                        // split always returns at least one element, so this branch always runs.
                        // An empty photos string therefore sets frontid to "", which checkSave
                        // still rejects as missing.
                        if (imgid.size > 0) {
                            carModel.frontid= imgid[0]
                        }
                        if (imgid.size > 1) {
                            carModel.backid = imgid[1]
                        }
                    }
                    // The "009" entry has a single image, shown in ic_transport, and its id goes
                    // to transportid.
                    if (license.licenseType == "009") {
                        val img = license.photosUrl.split(",")
                        if (img.size > 0) {
                            setIcon(ic_transport, img[0])
                        }
                        // 视图id
                        val imgid = license.photos.split(",")
                        if (imgid.size > 0) {
                            carModel.transportid= imgid[0]
                        }
                    }

                }
            }
        })

        //车辆类型回调
        vehicleTypeDialog = DialogSelect(this)
        // Title, options and callback are set inside the intCarType callback, with "label" and
        // "value" as the option keys. The picked value goes to carModel.type, and the label goes
        // into carInfo for display.
        carViewModel.intCarType {
            vehicleTypeDialog.setTitle("车辆类型")
            vehicleTypeDialog.setOptions(it, "label", "value")
            vehicleTypeDialog.setCallback{ value : Any, label : String ->
                carModel.type = value.toString()
                val info = carModel.carInfo.value
                if(info != null) info.transportationType = label
                // Copies a positive typed load into info before carInfo is reassigned. Without
                // this, the observer would rewrite item_averageCargo from info.load and discard
                // what the user typed.
                if(!item_averageCargo.value.isNullOrEmpty() && item_averageCargo.value!!.toBigDecimal().compareTo(BigDecimal(0))> 0 &&  info != null) info.load = item_averageCargo.value!!.toBigDecimal()
                // Reassigning carInfo, even with the same object, fires the observer, which
                // refreshes all three form items.
                carModel.carInfo.value = info
            }
        }
        //车辆种类回调
        vehicleVarietyDialog = DialogCarCategory(this)
        vehicleVarietyDialog.setTitle("车辆种类")
        // Receives the picked category; only id and name are used here.
        vehicleVarietyDialog.setCallback{ id : Any? , name : String , wb: Float, ext: Float ->
            var idNumber = id.toString()
            // Pads ids shorter than three characters with a single zero: 12 becomes "012", while 5
            // becomes "05".
            if(idNumber.length < 3 ) idNumber = "0" + idNumber
            carModel.category = idNumber
            val info =  carModel.carInfo.value
            if(info != null )info!!.transportationCategory = name
            if(!item_averageCargo.value.isNullOrEmpty() && item_averageCargo.value!!.toBigDecimal().compareTo(BigDecimal(0))> 0 &&  info != null)info!!.load = item_averageCargo.value!!.toBigDecimal()
            carModel.carInfo.value = info
        }
        vehicleVarietyDialog.initViewModel(carViewModel,"",true)

        // A non-empty "carData" extra switches the screen to edit mode. The JSON must hold a
        // "transportation" object and a "licenseVos" array.
        val carDataString = intent.getStringExtra("carData")
        if(!carDataString.isNullOrEmpty()){
            log("carDataString====" + carDataString)
            tx_navtext.text = "编辑车辆详情"
            val jarr = JsonParser.parseString(carDataString).asJsonObject
            val obj = jarr.getAsJsonObject("transportation")
            val photosObj = jarr.getAsJsonArray("licenseVos")
            val info = formatTo(obj,CarInfo::class.java)
            // Type and category are copied into CarModel because the save body reads them from
            // there, not from carInfo. Setting carInfo and licenseVos next fires the observers
            // above, which fill the form and photo slots.
            carModel.category = info.category
            carModel.type= info.type
            carModel.carInfo.value= info
            carModel.licenseVos.value = photosObj.formatTo(LicenseInfoData::class.java)
            // Runs OCR on the existing "008" front image so carImgData is filled. Its fields are
            // then sent again on save even if no new photo is uploaded.
            carModel.licenseVos.value!!.forEach { license ->
                run {
                    if (license.licenseType == "008") {
                        val img = license.photosUrl.split(",")
                        if (img.size > 0) {
                            ocrModel.drivercarFront(img[0])
                        }
                    }
                }
            }

        }else{
            tx_navtext.text = "注册车辆"
        }
    }

    override fun initViews() {
        bn_back.onClick{
            finish()
        }
        //车辆类型选择
        item_vehicleType.onClick{
            vehicleTypeDialog.show()
        }
        //车辆种类选择
        item_vehicleVariety.onClick{
            vehicleVarietyDialog.show()
        }
        // 行驶证正面
        ic_driverfront.onClick {
            // Slot codes: "0" is the front, "1" is the back and "2" is the ic_transport image.
            // ic_driverfront1 is a second tap target for the front slot.
            showUploadDialog("0")
        }
        ic_driverfront1.onClick {
            showUploadDialog("0")
        }
        // 行驶证反面
        ic_driverbackground.onClick {
            showUploadDialog("1")
        }
        //道路运输证
        ic_transport.onClick {
            showUploadDialog("2")
        }
        // 查看更多
        ly_showmore.onClick{
            if(showMore=="0"){
                ly_transportbg.visibility = View.VISIBLE
                tx_showmore.visibility = View.GONE
                tx_moretext.visibility = View.VISIBLE
                ic_showmore.setBackgroundResource(R.drawable.ic_hidemore)
                showMore = "1"

            }else{
                ly_transportbg.visibility = View.GONE
                tx_showmore.visibility = View.VISIBLE
                tx_moretext.visibility = View.GONE
                ic_showmore.setBackgroundResource(R.drawable.ic_showmore)
                showMore = "0"
            }
        }
        // 保存车辆信息
        bn_save.onClick{
            // 保存数据对接
            if(checkSave()){
                // Body fields: type and category come from CarModel, and load is the raw text of
                // item_averageCargo.
                val data = JsonObject()
                data.addProperty("type", carModel.type)
                data.addProperty("category", carModel.category)
                data.addProperty("load",item_averageCargo.value)
                val photos = JsonArray()
                val photosItem = JsonObject()
                photosItem.addProperty("licenseType", "008")
                // Front and back ids are joined into one list. For example, frontid "a1" with
                // backid "b2" gives "a1,b2", and with no back id the result is just "a1".
                // checkSave has already required a non-empty frontid.
                val photoIdString = if(carModel.backid.isNullOrEmpty())  carModel.frontid.toString() else  carModel.frontid.toString()+","+ carModel.backid
                photosItem.addProperty("photos", photoIdString)
                // The "009" entry is added only when a transport photo id exists. It goes into the
                // array before the "008" entry appended below.
                if(!carModel.transportid.isNullOrEmpty()){
                    val photosItem2 = JsonObject()
                    photosItem2.addProperty("licenseType", "009")
                    photosItem2.addProperty("photos", carModel.transportid.toString())
                    photos.add(photosItem2)
                }
                // Each OCR field from carImgData is copied under the server's key only when it is
                // present and non-empty. With no OCR result every condition fails, and the entry
                // carries just licenseType and photos.
                if(!carModel.carImgData?.let { getString(it,"plate_num")}.isNullOrEmpty()) photosItem.addProperty("mark", carModel.carImgData?.let { getString(it,"plate_num")})
                if(!carModel.carImgData?.let { getString(it,"model")}.isNullOrEmpty()) photosItem.addProperty("plateModel", carModel.carImgData?.let { getString(it,"model")})
                if(!carModel.carImgData?.let { getString(it,"use_character")}.isNullOrEmpty()) photosItem.addProperty("useCharacter", carModel.carImgData?.let { getString(it,"use_character")})
                if(!carModel.carImgData?.let { getString(it,"vin")}.isNullOrEmpty()) photosItem.addProperty("vin", carModel.carImgData?.let { getString(it,"vin")})
                if(!carModel.carImgData?.let { getString(it,"gross_mass")}.isNullOrEmpty()) photosItem.addProperty("unladenMass", carModel.carImgData?.let { getString(it,"gross_mass")})
                if(!carModel.carImgData?.let { getString(it,"approved_load")}.isNullOrEmpty()) photosItem.addProperty("approvedLoad", carModel.carImgData?.let { getString(it,"approved_load")})
                if(!carModel.carImgData?.let { getString(it,"traction_mass")}.isNullOrEmpty()) photosItem.addProperty("tractionMass", carModel.carImgData?.let { getString(it,"traction_mass")})
                if(!carModel.carImgData?.let { getString(it,"appproved_passenger_capacity")}.isNullOrEmpty()) photosItem.addProperty("appprovedPassengerCapacity", carModel.carImgData?.let { getString(it,"appproved_passenger_capacity")})
                if(!carModel.carImgData?.let { getString(it,"addr")}.isNullOrEmpty()) photosItem.addProperty("addr", carModel.carImgData?.let { getString(it,"addr")})
                if(!carModel.carImgData?.let { getString(it,"file_no")}.isNullOrEmpty()) photosItem.addProperty("serialNumber", carModel.carImgData?.let { getString(it,"file_no")})
                if(!carModel.carImgData?.let { getString(it,"issue_date")}.isNullOrEmpty()) photosItem.addProperty("issueTime", carModel.carImgData?.let { getString(it,"issue_date")})
                if(!carModel.carImgData?.let { getString(it,"owner")}.isNullOrEmpty()) photosItem.addProperty("holder", carModel.carImgData?.let { getString(it,"owner")})
                if(!carModel.carImgData?.let { getString(it,"overall_dimension")}.isNullOrEmpty()) photosItem.addProperty("peripheralData", carModel.carImgData?.let { getString(it,"overall_dimension")})
                photos.add(photosItem)
                // A positive id on the loaded record means edit, so the id is added and
                // updateCarInfo is called. Otherwise saveCarInfo creates the record.
                if(carModel.carInfo.value!!.id > 0)  {
                    data.addProperty("id", carModel.carInfo.value!!.id)
                    carModel.updateCarInfo(this, data, photos){
                        // Only a true result shows the toast, opens CarResultActivity with type
                        // "edit" and closes this screen. On false the form stays open for another
                        // try.
                        if(it){
                            toast(this,"车辆信息修改成功",handler)
                            val intent = Intent(this, CarResultActivity::class.java)
                            intent.putExtra("type", "edit")
                            startActivity(intent)
                            finish()
                        }
                    }
                }else{
                    carModel.saveCarInfo(this, data, photos){
                        if(it){
                            toast(this,"车辆信息保存成功",handler)
                            val intent = Intent(this, CarResultActivity::class.java)
                            intent.putExtra("type", "new")
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }
        }
        // The first callback stores the uploaded id in the slot chosen by photoType. Any value
        // other than "0" or "1" falls through to transportid.
        driverFrontDialog = DialogOrcUpload(obsModel,{ id->
            if(carModel.photoType == "0"){
                carModel.frontid = id
            }else if(carModel.photoType == "1") {
                carModel.backid = id
            }else{
                carModel.transportid = id
            }
        }, { photoUrl,obsImg ->
            if(photoUrl.isNotEmpty()){
                if(carModel.photoType == "0"){
                    Glide.with(this).load(photoUrl).into(ic_driverfront)
                    ic_driverfront1.visibility = View.GONE
                    ocrModel.drivercarFront(photoUrl)
                }
                else if(carModel.photoType == "1") {
                    Glide.with(this).load(photoUrl).into(ic_driverbackground)
                    ocrModel.drivercarBack(photoUrl)
                }else{
                    Glide.with(this).load(photoUrl).into(ic_transport)
                }
            }else{
                toast(this, "请重新上传")
            }
        }, this, R.layout.dialog_driverfront)
        // Initialised once here. showUploadDialog calls init again, with a lambda that restyles
        // the dialog's view for the chosen slot.
        driverFrontDialog.init()
    }

    private fun showUploadDialog(type :String ){
        // photoType must be set before the dialog is shown, because both dialog callbacks read it
        // when a result arrives.
        carModel.photoType = type
        when (type) {
            "0" -> {
                driverFrontDialog.init {entity : View ->
                    entity.findViewById<ImageView>(R.id.ic_dldriverfront).visibility = View.VISIBLE
                    val bonusBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_dldriverfront1)
                    entity.findViewById<ImageView>(R.id.ic_dldriverfront1).setImageBitmap(bonusBitmap)
                    entity.findViewById<TextView>(R.id.tx_titlealert).visibility=View.GONE
                    entity.findViewById<TextView>(R.id.name).text="请上传车辆行驶证主副页照片"
                    entity.findViewById<TextView>(R.id.message).text="请您拍摄行驶证主页时，保证证件四角可见\n无遮挡、无反光，检验有效期清新可辨"
                }
                driverFrontDialog.showDialog()
            }
            "1" -> {
                driverFrontDialog.init {entity : View ->
                    entity.findViewById<ImageView>(R.id.ic_dldriverfront).visibility = View.GONE
                    val bonusBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_dldriverback)
                    entity.findViewById<ImageView>(R.id.ic_dldriverfront1).setImageBitmap(bonusBitmap)
                    entity.findViewById<TextView>(R.id.tx_titlealert).visibility=View.VISIBLE
                    entity.findViewById<TextView>(R.id.name).text="添加机动车行驶证背面"
                    entity.findViewById<TextView>(R.id.message).text="保证证件四角可见，无遮挡、无反光；\n其他信息清新可辨"
                }
                driverFrontDialog.showDialog()
            }
            "2" -> {
                driverFrontDialog.init {entity : View ->
                    entity.findViewById<ImageView>(R.id.ic_dldriverfront).visibility = View.GONE
                    val bonusBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_dldrivertransport)
                    entity.findViewById<ImageView>(R.id.ic_dldriverfront1).setImageBitmap(bonusBitmap)
                    entity.findViewById<TextView>(R.id.tx_titlealert).visibility=View.GONE
                    entity.findViewById<TextView>(R.id.name).text="其他信息清新可辨"
                    entity.findViewById<TextView>(R.id.message).text="请您拍摄道路运输证时，保证证件四角可见\n无遮挡、无反光，检验有效期清新可辨"
                }
                driverFrontDialog.showDialog()
            }
        }
    }
        /**
         * Checks run in order and stop at the first failure, showing its message: category, type,
         * load present, load above zero, then front licence id. The back and transport photos are
         * not required.
         */
        private fun checkSave():Boolean{
            if(carModel.category.isNullOrEmpty()){
                toast(this,"请选择车辆种类")
                return false
            }
            if(carModel.type.isNullOrEmpty()){
                toast(this,"请选择车辆类型")
                return false
            }
            if(item_averageCargo.value.isNullOrEmpty()){
                toast(this,"请输入最大载货量")
                return false
            }
            // A load of "0" or "-1" fails here, while "0.5" passes.
            if(item_averageCargo.value!!.toBigDecimal().compareTo(BigDecimal(0))<= 0){
                toast(this,"请输入最大载货量")
                return false
            }

            if(carModel.frontid.isNullOrEmpty()){
                toast(this,"请上传机动车行驶证主副页")
                return false
            }
            return true
        }

}
