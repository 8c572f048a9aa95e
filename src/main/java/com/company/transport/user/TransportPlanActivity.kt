/*
 * Shows one month of a transport plan, either for a user (non-zero "userId" extra) or for a
 * vehicle (the "mark" extra). initViewModel creates the model and the month dialog and labels the
 * current month. initViews sets up the back button and the header. The month picker writes the
 * chosen month into the model's searchTime and then calls searchUser again. searchUser asks the
 * model for the plan and passes the user to setUser and the rows to setListData. timesDialog is
 * only assigned in initViewModel, so the sel_time click relies on that having run first.
 */
package com.company.transport.user

import android.os.Build
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.onClick
import com.company.core.util.createBlankView
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.adapter.TransportPlanAdapter
import com.company.transport.component.DialogMonth
import com.company.transport.entity.TransportInfo
import com.company.transport.entity.TransportationInfo
import com.company.transport.entity.toJsonString
import kotlinx.android.synthetic.main.activity_transport_plan.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

//运输计划
class TransportPlanActivity :
    RefreshListActivity<TransportPlanAdapter, TransportInfo>(R.layout.activity_transport_plan) {

    @RefreshListViewModel
    lateinit var transportPlanModel: TransportPlanModel
    private lateinit var timesDialog: DialogMonth
    private val theme = "blue"

    override fun initViews() {
        // Pull-to-refresh and load-more are both turned off, so new data is only loaded when a
        // month is picked.
        onClick(bn_back) { finish() }

        ly_refresh.setEnableLoadMore(false)
        ly_refresh.setEnableRefresh(false)
        // The extra defaults to 0, so 0 means no user was passed and the vehicle header is shown
        // instead.
        if (intent.getLongExtra("userId", 0) != 0L) {
            ly_user.visibility = View.VISIBLE
        } else {
           var licence =intent.getStringExtra("mark")
            ly_cartitle.visibility = View.VISIBLE
            tx_carlicence.text = licence
        }
        onClick(sel_time) {
            timesDialog.setTitle("选择年月")
            timesDialog.clear()
            // The months offered run from 2018-01 up to the current month from getNow.
            timesDialog.initTimes("2018-01", getNow())
            timesDialog.setCallback {
                // searchTime is set before searchUser because the model reads searchTime.value at
                // the moment it sends the request.
                transportPlanModel.searchTime.value = it.toString()
                tx_time.text = it.toString()
                searchUser()
            }
            timesDialog.show()
        }
    }

    override fun initViewModel() {
        super.initViewModel()
         transportPlanModel = ViewModelProvider(this).get(TransportPlanModel::class.java)
        timesDialog = DialogMonth(this, theme)
        // This label and the model's default searchTime both come from a getNow with the same
        // yyyy-MM format, so they start out matching.
        tx_time.text = getNow()
    }

    //用户信息，运输计划列表
    @RefreshListMethod()
    fun searchUser() {
        // The intent is read again on every call, so picking a new month queries the same user or
        // vehicle.
        val userId = intent.getLongExtra("userId", 0)
        if (userId != 0L) {
            transportPlanModel.getTransportPlan(userId,this) {
                if (!it.transportationInfo.userName.isNullOrEmpty()) {
                    setUser(it.transportationInfo)
                }
                // A null or empty list still calls setListData with an empty list, so the previous
                // month's rows are cleared.
                if (!it.transportInfo.isNullOrEmpty()) {
                    setListData(it.transportInfo)
                } else {
                    setListData(listOf())

                }
            }
        }else{
            // If mark is null or empty, no request is sent and the list keeps what it showed.
            intent.getStringExtra("mark")?.let {
                if (!it.isNullOrEmpty()) {
                    transportPlanModel.getTransportPlan(it,this) {
                        log("it======" + it.toJsonString())
                        if (!it.transportationInfo.userName.isNullOrEmpty()) {
                            setUser(it.transportationInfo)
                        }
                        if (!it.transportInfo.isNullOrEmpty()) {
                            setListData(it.transportInfo)
                        } else {
                            setListData(listOf())

                        }
                    }
                }
            }

        }
    }

    //用户
    fun setUser(user: TransportationInfo) {
        if (!user.headPortraitURL.isNullOrEmpty())
            Glide.with(this).load(
                user.headPortraitURL
            ).apply(RequestOptions.bitmapTransform(CircleCrop())).into(ic_head)
        // The name is only replaced when it is non-empty, so otherwise the layout's text stays.
        if (user.userName.length > 0)
            tx_name.text = user.userName
        // Stars are formatted with no decimals before the integer parse, which rounds them, e.g.
        // 3.6 becomes "4" and then 4.
        item_issueStar.setScore("${"%.0f".format(user.stars)}".toInt())
    }

    // 当前年月，格式 yyyy-MM
    private fun getNow(): String {
        // This private getNow takes the place of the package-level one inside this class, and it
        // builds the same yyyy-MM string.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat("yyyy-MM").format(Date())
        } else {
            val calendar = Calendar.getInstance()
            "${calendar[Calendar.YEAR]}-${"%02d".format(calendar[Calendar.MONTH] + 1)}"
        }
    }

    override fun recyclerView() = rv_content

    override fun refreshLayout() = ly_refresh

    /**
     * This empty-state view uses the no-plan image with the sizes 86 and 124.
     */
    override fun blankView() = createBlankView(
        ly_refresh,
        this,
        R.drawable.ic_none_plan,
        86f,
        124f
    )

}
