/*
 * When the device finishes booting, this receiver opens another installed package if that package
 * has a launch intent. It then sets an alarm that, about 100 ms later, opens either this app's
 * MainActivity or the home screen.
 */
package com.mivovel.counter.board.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.util.isMyLauncher
import timber.log.Timber

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("action: ${intent?.action}")
        // A null context, a null intent or any other action does nothing.
        if (context != null && intent?.action == "android.intent.action.BOOT_COMPLETED") {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            //request open teamviewer host
            context.packageManager?.getLaunchIntentForPackage("com.teamviewer.host.market")?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }?.let { context.startActivity(it) }
            // When isMyLauncher returns false, MainActivity is scheduled; otherwise a home intent
            // with the new-task flag is scheduled.
            val i: Intent = if (!context.isMyLauncher()) {
                Intent(context, MainActivity::class.java)
            } else {
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }
            val alarmIntent = PendingIntent.getActivity(
                context,
                667,
                i,
                0
            )
            // RTC fires at wall-clock time and does not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, alarmIntent)
        }
    }

}
