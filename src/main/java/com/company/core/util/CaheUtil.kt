/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * its external cache directory. getCacheSize sums both trees through the recursive File.size
 * extension and formats the byte total with getFormatSize. clearCache walks the same two trees
 * with File.clearFile. One shared instance is created lazily under synchronization.
 */
package com.company.core.util

import android.app.Activity
import android.os.Environment
import java.io.File
import java.math.BigDecimal
import kotlin.LazyThreadSafetyMode

class CaheUtil  {
     companion object {
        val util: CaheUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {  CaheUtil()}
    }

    fun getCacheSize(activity: Activity): String
    {
        var size: Long = 0
        val cacheDir: File = activity.getCacheDir()
        size += cacheDir.size()

        // The external cache counts only while storage reports MEDIA_MOUNTED, and
        // getExternalCacheDir may still return null.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val externCacheDir: File? = activity.getExternalCacheDir()
            if (externCacheDir != null) {
                size += externCacheDir.size()
            }
        }
        return getFormatSize(size)
    }
    /**
     * 计算文件或目录的总大小
     * @return 字节数
     */
    fun File.size(): Long
    {
        var size: Long = 0
        // An exception while walking is printed, and the sum gathered up to that point is
        // returned.
        try {
            if (isFile) {
                 size+=length()
            }
            if (isDirectory) {
                for ( child in listFiles()) {
                    size+=child.size()
                }
            }
        } catch ( e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    fun File.clearFile()
    {
        // Only regular files are deleted; directories are recursed into but stay in place.
        if (isFile)
        {
            delete()
        }
        if (isDirectory) {
            for ( file in listFiles()) {
                file.clearFile()
            }
        }
    }
    /**
     * 格式化单位
     */
    fun getFormatSize(size: Long): String
    {
        // Zero or negative totals return this fixed text without rounding.
        if (size <= 0){
            return "0.0M"
        }
        // Totals below 1024 bytes show as KB, e.g. 512 gives 0.5, which becomes 0.50KB. Larger
        // totals show as MB, rounded half-up to two places, e.g. 3145728 gives 3.00MB.
        if (size / 1024f <1.0f) {
            return BigDecimal((size / 1024f).toString()).setScale(
                2,BigDecimal.ROUND_HALF_UP
            ).toPlainString()+"KB"
        } else {
            return BigDecimal(((size / 1024f / 1024f).toString())).setScale(
                2,BigDecimal.ROUND_HALF_UP
            ).toPlainString()+"MB"
        }
    }
    fun clearCache(activity: Activity)
    {
        val internalCache=activity.cacheDir
        internalCache.clearFile()
        if(Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
        {
            activity.externalCacheDir?.clearFile()
        }
    }


}
