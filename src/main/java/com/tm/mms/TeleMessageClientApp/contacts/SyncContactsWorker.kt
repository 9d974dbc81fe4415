/*
 * A WorkManager worker whose only job is to launch SyncContactsServer. On API 26 and up it uses
 * startForegroundService, which allows the service to start from the background. It reports
 * success straight away without waiting for the sync to run.
 */
package com.tm.mms.TeleMessageClientApp.contacts

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tm.mms.TeleMessageClientApp.data.Log

class SyncContactsWorker(appContext : Context, workerParams : WorkerParameters) : Worker(appContext , workerParams) {

    override fun doWork() : Result {
        Log.d(TAG, "start worker")

        val intent = Intent()
        intent.setClass(applicationContext, SyncContactsServer::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            applicationContext.startForegroundService(intent)
        } else {
            applicationContext.startService(intent)
        }

        return Result.success()
    }

    companion object {
        const val TAG = "SyncContactsWorker"
    }
}
