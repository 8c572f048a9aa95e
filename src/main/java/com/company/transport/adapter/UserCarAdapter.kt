/*
 * Binds each BindCar to an item_bind_car row: type icon, plate mark, default badge, load with a
 * unit suffix, a licence status label, and the carrier and ownership labels. The licence label's
 * text and color come from the private setStatus extension, which maps a numeric state to one of
 * six fixed labels.
 */
package com.company.transport.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.format2
import com.company.core.util.setIcon
import com.company.transport.R
import com.company.transport.entity.BindCar
import com.company.transport.user.EditUserModel

class UserCarAdapter(context: Context) : BaseQuickAdapter<BindCar, BaseViewHolder>(R.layout.item_bind_car) {

    lateinit var viewModel: EditUserModel
    fun initViewModel(viewModel: EditUserModel) {
        this.viewModel = viewModel
    }

    override fun convert(holder: BaseViewHolder, item: BindCar) {
        item.apply {
            val iv_type_icon = holder.getView<ImageView>(R.id.iv_type_icon)
            // The icon is set only for a non-empty value; an empty or null one leaves the view as
            // it is.
            if (!transportationIcon.isNullOrEmpty()) {
                iv_type_icon.setIcon(transportationIcon)
            }

            holder.setText(R.id.tx_licence, defaultTransportationMark)
            // The default badge shows only when isDefault is exactly 1.
            holder.setVisible(R.id.tx_default,isDefault == 1)
            // load is turned into a string, passed through format2, and the weight unit is
            // appended.
            holder.setText(R.id.tx_weight, "${load.toString().format2()}" + "吨")
            // The status label is always made visible; setStatus then fills its text and color.
            holder.setVisible(R.id.tx_auth,true)
            holder.getView<TextView>(R.id.tx_auth).setStatus(licenseState)
            holder.setText(R.id.tx_carrier, transportationType)
            // relation 1 picks the first ownership label and any other value the second, the same
            // rule UserAdapter uses for its relation badge.
            holder.setText(R.id.tx_belong, if (relation == 1) "自有" else "外协")


        }
    }

    /**
     * States 0 to 5 each set one label and color; 4 and 5 share red_3, and 0 and 2 share
     * not_certify. Any other value matches no branch, leaving the text and color this reused view
     * had before.
     */
    private fun TextView.setStatus(licenseState: Int) {
        when (licenseState) {
            5 -> {
                this.text = "已过期"
                setTextColor(context.getColor(R.color.red_3))
            }
            4 -> {
                this.text = "已驳回"
                setTextColor(context.getColor(R.color.red_3))
            }
            3 -> {
                this.text = "已认证"
                setTextColor(context.getColor(R.color.green))
            }
            2 -> {
                this.text = "待审核"
                setTextColor(context.getColor(R.color.not_certify))
            }
            1 -> {
                this.text = "已上传"
                setTextColor(context.getColor(R.color.gray_0))
            }
            0->{
                this.text = "未认证"
                setTextColor(context.getColor(R.color.not_certify))
            }
        }
    }



}
