/*
 * Sends broadcasts through the Robolectric application to the receivers that the manifest
 * declares. It checks the alarm BootCompletedReceiver schedules after boot and what AdbBroadcast
 * writes to the log. Receivers are also handed intents their filters would block, which shows that
 * each one checks the action itself.
 */
package com.mivovel.counter.board.manager

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Timber.uprootAll()
        stopKoin()
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling the main looper runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The receiver the manifest declares, given an intent its filter would not let through. */
    private fun deliverUnfiltered(type: Class<*>, intent: Intent) =
        shadowOf(app).registeredReceivers.first { type.isInstance(it.broadcastReceiver) }.broadcastReceiver.onReceive(app, intent)

    @Test
    fun bootSchedulesMainActivityOrHome() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Broadcasts boot and returns the intent of the alarm that follows. The alarm must be of
        // type RTC, fire between 100 and 1100 ms after the broadcast, and start an activity.
        fun bootAlarmIntent(): Intent {
            val before = System.currentTimeMillis()
            broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            val alarm = alarms.nextScheduledAlarm!!
            assertEquals(AlarmManager.RTC, alarm.type)
            assertTrue(alarm.triggerAtTime - before in 100..1100)
            return shadowOf(alarm.operation).savedIntent.also { assertTrue(shadowOf(alarm.operation).isActivityIntent) }
        }
        assertEquals(MainActivity::class.java.name, bootAlarmIntent().component!!.className)

        // Once this package resolves as the home activity, the alarm carries a plain home intent
        // with no component instead of naming MainActivity.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        shadowOf(app.packageManager).addResolveInfoForIntent(home, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; name = AuthenticationActivity::class.java.name }
        })
        val launcher = bootAlarmIntent()
        assertTrue(launcher.action == Intent.ACTION_MAIN && launcher.hasCategory(Intent.CATEGORY_HOME) && launcher.component == null)

        // Screen-on reaches the boot receiver directly and schedules nothing, so the receiver
        // checks the action and does not rely on its filter alone.
        deliverUnfiltered(BootCompletedReceiver::class.java, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun adbBroadcastLogsTheCallQueueBroadcastOnly() {
        // DebugTree tags each line with the calling class's name, so AdbBroadcast's lines reach
        // ShadowLog under that tag.
        Timber.plant(Timber.DebugTree())
        broadcast(Intent("com.mivovel.counter.board.CALL_QUEUE").putExtra("calling", true))
        deliverUnfiltered(AdbBroadcast::class.java, Intent("com.mivovel.counter.board.OTHER").putExtra("calling", true))

        // CALL_QUEUE logs the call and its calling extra; the other action logs only the onReceive
        // line.
        assertEquals(
            listOf("AdbBroadcast: onReceive", "calling: [true]", "AdbBroadcast: onReceive"),
            ShadowLog.getLogsForTag("AdbBroadcast").map { it.msg }
        )
    }
}
