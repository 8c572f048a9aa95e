/*
 * Runs three repository calls through launchObject, each paired with its own ObjectData holder and
 * the application: fetching upload details, posting callback JSON and looking up a value by id.
 * Before the upload details are returned, their file path is filled in, and media-store URI
 * strings are resolved to a file path first.
 */
package com.company.transport.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.transport.entity.OBSData
import com.google.gson.JsonObject

class OBSViewModel(application: Application):AndroidViewModel(application){

    private val obsRepository by lazy  {
        ObsRepository(getApplication())
    }

    val obsData = ObjectData<OBSData,OBSViewModel>(this)
    val obsCall = ObjectData<obsData,OBSViewModel>(this)
    val url = ObjectData<String,OBSViewModel>(this)

    fun upload(uploadFilePath: String){
        launchObject({
            val data = obsRepository.obs()
            data.data!!.uploadFilePath = if(uploadFilePath.indexOf("external/images/media") == -1&&
                uploadFilePath.indexOf("media/external/file") == -1) uploadFilePath else getRealPathFromUri(getApplication(),uploadFilePath)
            return@launchObject data
        },obsData, getApplication())
    }

    fun obsCall(json: JsonObject){
        launchObject({
            obsRepository.obsCallBack(json)
        },obsCall, getApplication())
    }

    fun getUrl(id:String){
        launchObject({
            obsRepository.metadata(id)
        },url, getApplication())
    }

    /**
     * Reads the DATA column of the first row for the URI and closes the cursor through use; when
     * the query returns no cursor, the input string comes back unchanged.
     */
    @SuppressLint("Range")
    private fun getRealPathFromUri(context: Context, uriStr: String): String {
        val uri = Uri.parse(uriStr)
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        //查询我们需要的数据
        val cursor: Cursor? = context.contentResolver.query(uri, proj, null, null, null,)
        // 获取数据列的索引值
        if (cursor != null) cursor.use {
            val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            // 最后根据索引值获取图片路径
            return cursor.getString(column_index)
        }
        return uriStr
    }

}
