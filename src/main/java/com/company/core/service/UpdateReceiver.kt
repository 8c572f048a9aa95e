/*
 * Turns each progress broadcast into a call to the given lambda.
 */
package com.company.core.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the download progress that UpdateServer broadcasts (0..100).
 */
class UpdateReceiver(private val onProgress: (Int) -> Unit = {}) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the progress extra reports 0.
        onProgress(intent.getIntExtra(UpdateServer.EXTRA_PROGRESS, 0))
    }
}
