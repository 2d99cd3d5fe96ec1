/*
 * Logs each received broadcast and, for the CALL_QUEUE action, also logs its boolean "calling"
 * extra, which is false when absent.
 */
package com.mivovel.counter.board.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import timber.log.Timber

class AdbBroadcast : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("AdbBroadcast: onReceive")
        // A null intent or null action is skipped here, since Kotlin's nullable equals returns
        // false.
        if (intent != null && intent.action.equals("com.mivovel.counter.board.CALL_QUEUE")) {
            Timber.d("calling: [${intent.getBooleanExtra("calling", false)}]")
        }
    }
}
