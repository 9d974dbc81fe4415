/*
 * A WorkManager worker that runs MergeContactManager.fillContact on the worker thread and then
 * sends a com.tm.mms.BACKGROUND_EVENT broadcast with EXTRA set to 7 through the app context. It
 * reports success once both steps return.
 */
package com.tm.mms.TeleMessageClientApp.contacts

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase
import com.tm.mms.TeleMessageClientApp.data.Log

class MergeWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d(TAG, "start worker")
        MergeContactManager.getInstance().fillContact(applicationContext)

        val intent = Intent("com.tm.mms.BACKGROUND_EVENT")
        intent.putExtra("EXTRA", 7)
        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent)

        return Result.success()
    }

    companion object {

        const val TAG = "MergeWorker"

    }

}
