/*
 * Binds BindCar entries into item_bind_car rows, showing the icon, licence mark, load, type,
 * ownership, default badge and licence status. Taps on unbind and set-default go to the unBindCar
 * and setDefault lambdas. Both lambdas start as no-ops, and a host replaces them through the
 * same-named functions. The host passes in an EditUserModel through initViewModel.
 */
package com.company.transport.adapter

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.onClick
import com.company.core.util.setIcon
import com.company.transport.R
import com.company.transport.entity.BindCar
import com.company.transport.user.EditUserModel

class BindCarAdapter(context: Context) : BaseQuickAdapter<BindCar, BaseViewHolder>(
    R.layout.item_bind_car
) {
    /**
     * Reading this before initViewModel runs throws UninitializedPropertyAccessException, because
     * the property is lateinit.
     */
    lateinit var viewModel: EditUserModel
    var setDefault: (BindCar) -> Unit = {}
    var unBindCar: (BindCar) -> Unit = {}
    fun initViewModel(viewModel: EditUserModel) {
        this.viewModel = viewModel
    }

    override fun convert(holder: BaseViewHolder, bindCar: BindCar) {
        val picImg = holder.getView<ImageView>(R.id.img)
        // The icon is loaded only for a non-null, non-empty value; otherwise the ImageView is left
        // as it is.
        if (bindCar.transportationIcon != null && bindCar.transportationIcon.length != 0) {
            picImg.setIcon(bindCar.transportationIcon)
        }
        holder.setText(R.id.tx_licence, bindCar.defaultTransportationMark)
        holder.setVisible(R.id.tx_default, bindCar.isDefault == 1)
        holder.setText(R.id.tx_weight, bindCar.load.toString())
        holder.setText(R.id.tx_type, bindCar.transportationType)
        // A relation of 2 gets the first label, and any other value gets the second.
        holder.setText(R.id.tx_belong, if (bindCar.relation == 2) "外协" else "自有")
        holder.setVisible(R.id.ly_bnbg, true)
        holder.getView<View>(R.id.ly_unbind).onClick { unBindCar.invoke(bindCar) }
        // This local shadows the setDefault property, which is why the click below uses
        // this.setDefault.
        val setDefault = holder.getView<Button>(R.id.bn_setdefault)
        // For the default car the button is greyed out and its listener is cleared, so tapping it
        // does nothing. Clearing is needed because a recycled holder may still hold a listener
        // from a non-default row.
        if (bindCar.isDefault == 1) {
            setDefault.setTextColor(context.getColor(R.color.gray_5))
            setDefault.setOnClickListener(null)
        } else {
            setDefault.setTextColor(context.getColor(R.color.black))
            setDefault.onClick { this.setDefault.invoke(bindCar) }
        }

        val txAuth = holder.getView<TextView>(R.id.tx_auth)
        holder.setVisible(R.id.tx_auth, true)
        txAuth.setStatus(bindCar.licenseState)
    }

    /**
     * Kotlin allows this function to share its name with the property; it just replaces the stored
     * lambda.
     */
    fun setDefault(callback: (BindCar) -> Unit) {
        setDefault = callback
    }

    fun unBindCar(callback: (BindCar) -> Unit) {
        unBindCar = callback
    }

    private fun TextView.setStatus(status: Int) {
        when (status) {
            0 -> {
                setText("未认证")
                setTextColor(this@BindCarAdapter.context.getColor(R.color.not_certify))
            }
            1 -> {
                setText("已上传")
                setTextColor(this@BindCarAdapter.context.getColor(R.color.gray_0))
            }
            2 -> {
                setText("待审核")
                setTextColor(this@BindCarAdapter.context.getColor(R.color.not_certify))
            }
            3 -> {
                setText("已认证")
                setTextColor(this@BindCarAdapter.context.getColor(R.color.green))
            }
            4 -> {
                setText("已驳回")
                setTextColor(this@BindCarAdapter.context.getColor(R.color.red_3))
            }
            5 -> {
                setText("已过期")
                setTextColor(this@BindCarAdapter.context.getColor(R.color.red_3))
            }


        }
    }
}
