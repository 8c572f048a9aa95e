/*
 * Builds the workbench home screen and routes its buttons to the matching activities. onCreate
 * creates three ViewModels and registers their result callbacks. onResume asks each ViewModel to
 * refresh, so data reloads every time the fragment comes back to the front. The callbacks write
 * shared state: company type codes go into list and MMKV, and profile fields go into preferences.
 * The click handlers set up in onViewCreated read that state later. The callbacks call
 * requireView(), so results are expected to arrive while the view exists.
 */
package com.company.transport.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.company.common.helper.MMKVHelper
import com.company.core.base.callback
import com.company.core.component.ImageText
import com.company.core.component.onClick
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.MainActivity
import com.company.transport.R
import com.company.transport.certification.BusinessActivity
import com.company.transport.certification.BusinessRegisterActivity
import com.company.transport.certification.BusinessViewModel
import com.company.transport.certification.CertificationActivity
import com.company.transport.carry.CarryActivity
import com.company.transport.car.CarActivity
import com.company.transport.dismantle.DismantleListActivity
import com.company.transport.fleet.FleetListActivity
import com.company.transport.freight.FreightManageActivity
import com.company.transport.login.LoginActivity
import com.company.transport.message.MessageActivity
import com.company.transport.pickup.PickupActivity
import com.company.transport.publish.FreightPublishActivity
import com.company.transport.publish.SourcePublishActivity
import com.company.transport.source.SourceManageActivity
import com.company.transport.user.UserActivity

/**
 * Passing the layout id to the Fragment constructor inflates fragment_work automatically, so the
 * view ids looked up below exist by the time onViewCreated runs.
 */
class WorkFragment : Fragment(R.layout.fragment_work) {

    // 工作台 ViewModel
    lateinit var workViewModel: WorkViewModel

    // 我的 ViewModel
    lateinit var mineViewModel: MineViewModel

    // 企业类型
    var list = mutableListOf<String>()

    // 企业 ViewModel
    lateinit var businessViewModel: BusinessViewModel

    /**
     * Created on first access from the attached context and then reused, so every later read gets
     * the same instance. Each use goes through ?. because the value is nullable.
     */
    private val preferences by lazy { context?.let { SharedPreferencesUtils(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化 企业 ViewModel
        businessViewModel = ViewModelProvider(this)[BusinessViewModel::class.java]
        // Each result replaces the previous codes rather than appending. The codes are then stored
        // as the list's text, so codes 001 and 002 become "[001, 002]" under companyType.
        businessViewModel.businessType.callback { result ->
            list.clear()
            result.forEach { type -> list.add(type.typeCode) }
            MMKVHelper.putMMKVValue("companyType", list.toString())
        }

        // 初始化 工作台 ViewModel
        workViewModel = ViewModelProvider(this)[WorkViewModel::class.java]
        // The cast means the hosting activity must be MainActivity; any other host throws
        // ClassCastException when counts arrive.
        workViewModel.workCount.callback(
            success = { result ->
                // 消息数量
                requireView().findViewById<ImageText>(R.id.im_message).setBubble(result.msgCount)
                // 收到的运力数量
                requireView().findViewById<ImageText>(R.id.bn_freight).setBubble(result.transportCount)
                // 我的运力邀请数量
                (activity as MainActivity).showTransportInviteCount(result.transportInviteCount)
            }
        )

        // 初始化 我的 ViewModel
        mineViewModel = ViewModelProvider(this)[MineViewModel::class.java]
        // Every profile field is copied into preferences first. The visibility decisions below
        // then read the stored values instead of result.
        mineViewModel.userData.callback(
            success = { result ->
                preferences?.userName = result.username
                preferences?.userId = result.userId
                preferences?.mobile = result.mobile
                preferences?.licenseState = result.licenseState
                preferences?.password = result.isPassword
                preferences?.headPortraitUrl = result.headPortraitUrl
                preferences?.headPortrait = result.headPortrait
                preferences?.companyState = result.companyState
                preferences?.companyId = result.companyId
                preferences?.transportState = result.transportState
                preferences?.companyName = result.companyName
                preferences?.orderReceivingState = result.orderReceivingState
                preferences?.transportAgreeState = result.transportAgreeState

                requireView().findViewById<TextView>(R.id.tx_companyName).text =
                    result.companyName

                // 实名认证未通过 展示实名认证入口
                if (preferences?.licenseState!! < 3) {
                    // A licenseState below 3, for example 2, shows the real-name entry and hides
                    // the company title, whatever companyState is.
                    requireView().findViewById<LinearLayout>(R.id.ly_realname).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tx_companyName).visibility =
                        View.GONE
                } else {
                    // From licenseState 3 upward, the real-name entry is hidden, and companyState
                    // alone decides between the title and the create-company entry.
                    requireView().findViewById<LinearLayout>(R.id.ly_realname).visibility =
                        View.GONE
                    // 创建企业 认证通过 展示企业标题
                    if (preferences?.companyState == 3 || preferences?.companyState == 5) {
                        // This replaces the text set just above with the stored name, which was
                        // copied from result.companyName a few lines earlier.
                        requireView().findViewById<TextView>(R.id.tx_companyName).text =
                            preferences?.companyName
                        requireView().findViewById<LinearLayout>(R.id.ly_company).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tx_companyName).visibility =
                            View.VISIBLE
                    } else {
                        // Every companyState other than 3 or 5 hides the title and offers the
                        // create-company entry instead.
                        requireView().findViewById<LinearLayout>(R.id.ly_company).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tx_companyName).visibility =
                            View.GONE
                    }
                }
            },
            callback = { code, message ->
                if (code == 408) {
                    // A 408 clears the stored token before the check below. Because 408 is neither
                    // 200 nor 401, it also leads to the login screen.
                    preferences?.token = ""
                }
                if (code != 200 && code != 401) {
                    // Codes 200 and 401 pass silently. Any other code, for example 500, shows the
                    // message and opens LoginActivity on top of the current screen.
                    toast(context, message)
                    startActivity(Intent(context, LoginActivity::class.java))
                }
            },
        )
    }

    /**
     * The ViewModels read here are assigned in onCreate, which runs first. Their results come back
     * through the callbacks registered there, not through return values.
     */
    override fun onResume() {
        super.onResume()

        // 获取工作台信息
        workViewModel.initWorkCount()
        // 获取 我的 信息
        mineViewModel.getUserInfo()
        // 获取 企业 信息
        businessViewModel.getBusinessInfo()
    }

    /**
     * Every entry below passes its navigation as a block to one of the check helpers, and only
     * that block starts the activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.im_source).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, SourcePublishActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_source).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, SourceManageActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_dismantle).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                // Blocked only when exactly one type code is held and it contains 001. The list
                // ["001"] shows the toast, while ["001", "002"] opens the list. An empty list,
                // before the business callback has filled it, also opens the list.
                if (list.size == 1 && list.toString().contains("001")) toast(context, "您所属企业不能拆转订单")
                else startActivity(Intent(context, DismantleListActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_user).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, UserActivity::class.java))
            }
        }

        // Only a stored transportState of exactly 0 blocks publishing. If preferences is null, the
        // comparison is false and the publish screen opens.
        requireView().findViewById<View>(R.id.im_freight).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                // 运力权限为 0 时不能发布运力
                if (preferences?.transportState == 0) toast(context, "您所属企业不能发布运力")
                else startActivity(Intent(context, FreightPublishActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_freight).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, FreightManageActivity::class.java))
            }
        }

        // Messages go through checkLogin only, unlike the business entries, which use
        // checkCompanyAndState.
        requireView().findViewById<View>(R.id.im_message).onClick {
            // 检查是否登录
            checkLogin(context = requireContext()) {
                startActivity(Intent(context, MessageActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_carry).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, CarryActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_car).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, CarActivity::class.java))
            }
        }

        requireView().findViewById<View>(R.id.bn_delivery).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, PickupActivity::class.java))
            }
        }
        requireView().findViewById<View>(R.id.bn_fleet).onClick {
            // 检查是否存在企业和认证状态
            checkCompanyAndState(context = requireContext()) {
                startActivity(Intent(context, FleetListActivity::class.java))
            }
        }

        // 点击实名认证
        requireView().findViewById<View>(R.id.ly_realname).onClick {
            // 检查是否登录和是否认证通过
            checkLoginAndState(context = requireContext()) {
                startActivity(Intent(context, CertificationActivity::class.java))
            }
        }

        // 点击创建企业
        requireView().findViewById<View>(R.id.ly_company).onClick {
            // 检查是否登录和是否认证通过
            checkLoginAndState(context = requireContext()) {
                // The 3-or-5 test matches the one that shows the company title in the user-data
                // callback. Those states open the existing business screen, and any other state
                // opens registration.
                log(preferences?.companyState)
                if (preferences?.companyState == 3 || preferences?.companyState == 5) {
                    startActivity(Intent(context, BusinessActivity::class.java))
                } else {
                    startActivity(
                        Intent(
                            context,
                            BusinessRegisterActivity::class.java,
                        )
                    )
                }
            }
        }
    }

}
