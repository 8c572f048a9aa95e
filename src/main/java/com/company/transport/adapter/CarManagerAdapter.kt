/*
 * Binds each bound vehicle into an item_bind_car row showing its photo, plate, load in tonnes,
 * type, carriage, ownership and a coloured certification label. Tapping the row opens the
 * vehicle's detail screen with its id, and tapping the plan area opens the transport-plan screen
 * with its plate. Unbind taps go through the view model, and set-default taps go to a callback
 * registered by the host. initViewModel must run before any unbind tap, while both callbacks stay
 * no-ops until they are replaced.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.onClick
import com.company.core.util.format2
import com.company.core.util.setIcon
import com.company.transport.R
import com.company.transport.car.CarInfoActivity
import com.company.transport.car.CarModel
import com.company.transport.entity.BindCar
import com.company.transport.user.TransportPlanActivity

class CarManagerAdapter(context:Context) :
    BaseQuickAdapter<BindCar, BaseViewHolder>(R.layout.item_bind_car) {

    /**
     * Assigned only through initViewModel; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: CarModel
    fun initViewModel(viewModel: CarModel){
        this.viewModel=viewModel
    }

    override fun convert(holder: BaseViewHolder, item: BindCar) {
        val img= holder.getView<ImageView>(R.id.img_car)
        // A null or empty icon skips setIcon, so the image view keeps whatever it currently shows.
        if (!item.transportationIcon.isNullOrEmpty()){
            img.setIcon(item.transportationIcon)
        }
        holder.setText(R.id.tx_licence, item.mark)
        //默认车辆
        holder.setVisible(R.id.tx_default, false)
        // 设置车辆信息
        holder.setText(R.id.tx_weight, "${format2(item.load.toString())}吨")
        //认证
        holder.setVisible(R.id.tx_auth, item.licenseState == 3)
        //车类型
        holder.setVisible(R.id.ly_cartype, true)
        holder.setText(R.id.tx_cartype, item.transportationType)
        //认证信息
        holder.setVisible(R.id.tx_auth, true)
        // Overwrites the label's text and colour from licenseState; a code outside 0 to 5 leaves
        // both as they were.
        setStatus(holder.getView(R.id.tx_auth), item.licenseState)
        //车箱类型
        holder.setText(R.id.tx_carriage_type, item.transportationCategory)
        // Only relation 1 reads as an own vehicle; any other value, 0 included, shows the
        // outsourced label.
        holder.setText(R.id.tx_belong, if (item.relation == 1) "自有" else "外协")

        val llPlan=holder.getView<LinearLayout>(R.id.ly_planbg)
        holder.setVisible(R.id.ly_planbg, true)
        llPlan.onClick {
            val intent = Intent(context, TransportPlanActivity::class.java)
            intent.putExtra("mark",item.mark)
            context.startActivity(intent)
        }

        holder.getView<LinearLayout>(R.id.ly_bg).onClick {
            val intent= Intent(context, CarInfoActivity::class.java)
            intent.putExtra("id", item.id)
            context.startActivity(intent)
        }
        holder.getView<View>(R.id.ly_unbind).onClick {
            // to delete car
            viewModel.removeCar(context,item.id){
                // The host's list is refreshed only when removeCar reports true; a false result
                // changes nothing here.
                if (it) reFreashTable.invoke()
            }
        }
       val bn= holder.getView<Button>(R.id.bn_setdefault)
        // A default vehicle gets grey text and its listener cleared, so a recycled row does not
        // keep the previous item's set-default handler.
        if (item.isDefault == 1) {
            bn.setTextColor(context.getColor(R.color.gray_5))
            bn.setOnClickListener(null)
        } else {
            bn.setTextColor(context.getColor(R.color.black))
            bn.onClick { setDefault.invoke(item) }
        }


    }

    /**
     * Starts as a no-op, so set-default taps do nothing until the host registers a callback
     * through the function of the same name.
     */
    var setDefault:(BindCar)->Unit={}
    fun setDefault(callback:(BindCar)->Unit) {
        setDefault=callback
    }

    var reFreashTable:()->Unit={}
    fun reFreashTable(callback:()->Unit) {
        reFreashTable=callback
    }


    /**
     * Maps licenseState to a label and colour: 0 and 2 use not_certify, 1 uses grey, 3 uses green,
     * and 4 and 5 use red_3.
     */
    private fun setStatus(text:TextView, status:Int){
        when(status){
            0-> {
                text.text = "未认证"
                text.setTextColor(context.getColor(R.color.not_certify))
            }
            1-> {
                text.text = "已上传"
                text.setTextColor(context.getColor(R.color.gray_0))
            }
            2-> {
                text.text = "待审核"
                text.setTextColor(context.getColor(R.color.not_certify))
            }
            3-> {
                text.text = "已认证"
                text.setTextColor(context.getColor(R.color.green))
            }
            4-> {
                text.text = "已驳回"
                text.setTextColor(context.getColor(R.color.red_3))
            }
            5-> {
                text.text = "已过期"
                text.setTextColor(context.getColor(R.color.red_3))
            }
        }

    }

}
