/*
 * Builds low-priority notifications on a single channel with the id "process_app_running". On
 * Android 8.0 (API 26) and above, the constructor registers that channel before any builder is
 * handed out, because a notification posted to an unregistered channel is not shown on those
 * versions. createNotification returns a builder rather than a finished Notification, so callers
 * can add more settings before calling build. NOTIFICATION_ID gives callers a fixed id for posting
 * and later updating the notification.
 */
package com.mivovel.counter.board.util

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mivovel.counter.board.R

class Notifications(private val context: Context) {

    /**
     * The lazy delegate looks up the system service only on first use, so on versions below API 26
     * the constructor never touches it.
     */
    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    companion object {
        const val NOTIFICATION_ID = 989
    }


    /**
     * NotificationChannel exists only from API 26, so this method may only run behind the SDK
     * check in init.
     */
    @SuppressLint("NewApi")
    private fun createNotificationChannel() {
        val name: CharSequence = "board_monitor_name"
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel("process_app_running", name, importance)
        mChannel.enableVibration(true)
        mChannel.enableLights(true)
        // The system keeps a channel's settings after it is first created, so changing these
        // values later does not alter a channel that is already registered on a device.
        mChannel.setSound(null, null)
        mChannel.setShowBadge(false)
        notificationManager.createNotificationChannel(mChannel)
    }

    fun createNotification(title: String, message: String): NotificationCompat.Builder {
        // The channel id must match the one registered in createNotificationChannel.
        return NotificationCompat.Builder(context, "process_app_running")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setTicker("DownloadZipFileService")
            .setContentTitle(title)
            .setAutoCancel(false)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSound(null)
            .setContentText(message)

    }
}
