/*
 * Context extensions that start, stop and detect the file-loading service. startLoadFileService
 * puts the download, wrapped with Parcels, under one intent extra. From Android O on it starts the
 * service with startForegroundService, so the service must call startForeground soon after it
 * starts. stopLoadFileService sends a stop only when the running-service list shows the service.
 */
package com.mivovel.counter.board.manager

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import org.parceler.Parcels

/**
 * This helper checks if service is running
 * @param serviceClass type of the Service class
 * @return true if service is running, false otherwise
 */
fun Context.isServiceRunning(
    serviceClass: Class<*>
): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Matches on the fully qualified class name and returns at the first match; an empty list
    // gives false.
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName() == service.service.className) {
            return true
        }
    }
    return false
}

fun Context.startLoadFileService(
    fileDownload: FileDownloadWrapper?
) {
    val intent = Intent(this, LoadFileService::class.java)
    intent.putExtra("com.mivovel.counter.board.FILE_DOWNLOAD", Parcels.wrap(fileDownload))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundServices(intent)
    } else {
        startService(intent)
    }
}

private fun Context.startForegroundServices(newIntent: Intent) {
    startForegroundService(newIntent)
}

fun Context.stopLoadFileService() {
    if (isServiceRunning(LoadFileService::class.java))
        stopService(Intent(this, LoadFileService::class.java))
}
