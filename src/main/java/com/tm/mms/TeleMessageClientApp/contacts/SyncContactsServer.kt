/*
 * A started service that drives a contact refresh. Each start arms a five-minute timeout, resets
 * the sibling request time, starts SyncAccountsService and resets TmContacts, and it loads device
 * contacts into PhoneIDCache only if READ_CONTACTS is granted. The service stops itself when the
 * timeout fires or when any JobEvent is posted on the default EventBus. It subscribes to that bus
 * in onCreate and unsubscribes in onDestroy. From Android O on, it enters the foreground with a
 * sync notification as soon as it is created.
 */
package com.tm.mms.TeleMessageClientApp.contacts

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.tm.mms.TeleMessageClientApp.R
import com.tm.mms.TeleMessageClientApp.data.Log
import com.tm.mms.TeleMessageClientApp.server.comunication.JobEvent
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager
import com.tm.mms.TeleMessageClientApp.ui.TmContacts
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SyncContactsServer : Service() {

    /**
     * The same id is used by startForeground and updateNotification, so notify replaces the
     * foreground notification instead of adding a second one.
     */
    private val NOTIF_ID = 20223
    val TAG = "SyncContactsServer"
    lateinit var handler: Handler
    protected var timeOutHandler: Handler? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        handler = Handler()
        // A service launched with startForegroundService, as SyncContactsWorker does on API 26 and
        // up, must call startForeground promptly or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIF_ID, createNotification())
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        EventBus.getDefault().unregister(this)
        // This drops the pending timeout message so that stopService cannot run after the service
        // is destroyed.
        timeOutHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int {
        Log.d(TAG , "onStartCommand" )
        // Handler() binds to the current thread's looper, which is the main thread in
        // onStartCommand, so the timeout callback also runs there.
        timeOutHandler = Handler { msg ->
            Log.v(TAG, "time out ")
            stopService()
            true
        }
        val m = timeOutHandler!!.obtainMessage()
        m.what = 0
        // 300000 ms is five minutes, after which the service stops no matter how far the sync has
        // got.
        timeOutHandler!!.sendMessageDelayed(m, 300000)
        SiblingRequestManager.getInstance(this).resetSiblingTime()
        SyncAccountsService.startService(this)
        TmContacts.reset()
        if (CommonUtils.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            PhoneIDCache.getInstance().initDeviceContacts(this)
        }

        // START_STICKY lets the system recreate the service after it is killed, calling this
        // method again with a null intent; the intent is not read here.
        return Service.START_STICKY
    }

    override fun onBind(intent : Intent?) : IBinder? {
        return null
    }

    fun stopService() {
        Log.d(TAG , "stopService" )
        stopSelf()
    }

    private fun createNotification() : Notification {
        Log.d(TAG , "createNotification" )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one given to NotificationCompat.Builder below, or the
            // notification has no channel on O and later.
            val notificationChannel = NotificationChannel("sync contacts channel id", "sync contacts", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.setShowBadge(false)
            manager.createNotificationChannel(notificationChannel)
        }

        val title = getString(R.string.message_sync_contacts_notification_title)
        val notification =
                NotificationCompat.Builder(this, "sync contacts channel id").setContentTitle(
                        getString(
                                R.string.message_sync_contacts_notification_title
                        )
                ).setContentText(title).setSmallIcon(R.drawable.icon_notification).setAutoCancel(
                        true
                )
                        .setOnlyAlertOnce(true).build()

        return notification
    }

    private fun updateNotification() {
        Log.d(TAG , "updateNotification" )
        val notification = createNotification()
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIF_ID, notification)
    }

    @Subscribe
    fun onMessageEvent(event : JobEvent) {
        stopService()
    }

}
