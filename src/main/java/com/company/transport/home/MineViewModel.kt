/*
 * Loads the user profile and updates the avatar, running both calls through launchObject into the
 * same userData holder, so an update result replaces the loaded profile. The repository is created
 * lazily on first use with the application context.
 */
package com.company.transport.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.transport.entity.UserData

class MineViewModel(application: Application) : AndroidViewModel(application) {

    private val homeWanRepository by lazy {
        HomeWanRepository(getApplication())
    }

    /**
     * 用户信息
     */
    val userData = ObjectData<UserData, MineViewModel>(this)
    fun getUserInfo() {
        launchObject(
            this,
            { homeWanRepository.getUserInfo() },
            userData,
            getApplication()
        )
    }

    /**
     * 更新用户头像
     */
    fun updateUserHeader(id: String) {
        launchObject(
            this,
            { homeWanRepository.updateUserHeader(id) },
            userData,
            getApplication()
        )
    }
}
