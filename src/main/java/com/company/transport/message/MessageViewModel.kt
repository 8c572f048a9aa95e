package com.company.transport.message

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.transport.base.Appraise
import com.company.transport.entity.Message
import com.company.transport.entity.MessageSystem
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Each request runs in viewModelScope, so it is cancelled when this model is cleared, and its
 * callback then never fires.
 */
class MessageViewModel(application: Application) : AndroidViewModel(application), Appraise {

    /**
     * Built on first use, so the repository is only created once a request is made.
     */
    private val messageRepository: MessageRepository by lazy { MessageRepository(getApplication()) }

    fun searchMessage(
        page: Int,
        pageSize: Int,
        callback: (JsonArray) -> Unit
    ) {
        // Query failures are silent: a thrown exception or any code other than 200 leaves the
        // callback uncalled, so callers must not rely on it to clear a loading state.
        viewModelScope.launch {
            val result = runCatching { messageRepository.searchMessage(page, pageSize) }
            result.onSuccess {
                if (it.code == 200) callback.invoke(it.data())
            }
        }
    }

    fun searchMessage(
        notifyId: Int,
        callback:(Message)->Unit
    ){
        viewModelScope.launch {
            val res = runCatching { messageRepository.searchMessage(notifyId) }
            res.onSuccess {
                if (it.code==200){
                    callback.invoke(it.data())
                }

            }
        }
    }

    fun searchSystemMessage(page: Int, pageSize: Int, callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.searchSystemMessage(page, pageSize) }
            result.onSuccess {
                if (it.code == 200) callback.invoke(it.data())
            }
        }
    }

    fun searchSystemMessage(notifyId: Int, callback: (MessageSystem) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.searchSystemMessage(notifyId) }
            result.onSuccess {
                if (it.code == 200) callback.invoke(it.data())
            }
        }
    }

    fun searchAppealMessage(page: Int, pageSize: Int, callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.searchAppealMessage(page, pageSize) }
            result.onSuccess {
                if (it.code == 200) callback.invoke(it.data())
            }
        }
    }

    fun searchAppealMessage(notifyId: Int, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.searchAppealMessage(notifyId) }
            result.onSuccess {
                if (it.code == 200) callback.invoke(it.data())
            }
        }
    }

    val counts = MutableLiveData<JsonObject>()
    fun searchMessageCount() {
        viewModelScope.launch {
            val result = runCatching { messageRepository.searchMessageCount() }
            result.onSuccess {
                if (it.code == 200) {
                    // Setting value directly works here because viewModelScope runs on the main
                    // thread.
                    counts.value = it.data!!
                }
            }
        }
    }

    fun changeState(
        notifyIds: String,
        changeState: Int,
        notifyType: Int,
        callback: (Int, String) -> Unit
    ) {
        // Unlike the queries, the callback gets every returned code with its message, so the
        // caller decides what counts as success; only a thrown exception skips it.
        viewModelScope.launch {
            val result = runCatching {
                messageRepository.changeState(
                    notifyIds,
                    changeState,
                    notifyType
                )
            }
            result.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }

    /**
     * An empty content or picture URL is passed to the repository as it is.
     */
    fun reply(
        notifyId: Int,
        content: String = "",
        uploadPicUrl: String = "",
        callback: (Int, String) -> Unit
    ) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.reply(notifyId, content, uploadPicUrl) }
            result.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }

    fun replyComplete(notifyId: Int, callback: (Int, String) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.replyComplete(notifyId) }
            result.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }

    override fun initAppraise(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.getAppraise() }
            result.onSuccess {
                if (it.code == 200) callback.invoke(it.data())
            }
        }
    }

    fun setAppraise(notifyId: Int, score: Int, appraise: String, callback: (Int, String) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { messageRepository.setAppraise(notifyId, score, appraise) }
            result.onSuccess {
                callback.invoke(it.code, it.message)
            }
        }
    }

}
