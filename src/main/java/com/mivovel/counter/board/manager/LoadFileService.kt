/*
 * Runs a foreground Android service that takes file-download requests from start intents and
 * splits them into one-file wrappers. It queues those wrappers through a channel to a single
 * coroutine, which runs LoadFileManager on each file in turn. Progress and completion callbacks
 * update one shared foreground notification. Pending wrappers are held in a list and in
 * LocalPreferences, so onCreate can requeue ones left from an earlier run. Finished file ids go
 * into a preferences map so repeat requests skip them, and the service stops a few seconds after
 * the pending list empties.
 */
package com.mivovel.counter.board.manager

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.ResponseCode
import com.mivovel.counter.board.data.model.Zip
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.Notifications
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.parceler.Parcels
import timber.log.Timber

/**
 * All coroutines run on the main thread under one Job, so cancelling it in onDestroy ends the
 * consumer loop, pending sends and delayed stops.
 */
class LoadFileService : Service(), CoroutineScope {
  private val job = Job()
  override val coroutineContext: CoroutineContext
    get() = job + Dispatchers.Main

  private var sNotifications: Notifications? = null
  private val cacheFileDownloadData = ArrayList<FileDownloadWrapper>()
  /**
   * Created without capacity, so each send suspends until the consumer loop takes the wrapper, and
   * wrappers are handled in send order.
   */
  private val channel = Channel<FileDownloadWrapper>()
  /**
   * Set by the consumer loop before its files load, and read by onSuccess to tell which wrapper a
   * finished file belongs to.
   */
  var currentFileDownloadWrapper: FileDownloadWrapper? = null
  val preferences = LocalPreferences()

  private val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      Timber.e(exception)
    }
  }

  private val progressDownload = object : LoadFileManager.ProgressListener {
    var title = "QueQ Download File"

    // Called at the start of a phase to pick the title for the download or extract step and repost
    // the notification.
    override fun setup(loadFileType: LoadFileManager.LoadFileType) {
      title = if (loadFileType == LoadFileManager.LoadFileType.DOWNLOAD_FILE) {
        baseContext.getString(R.string.display_txt_loading_data)
      } else {
        baseContext.getString(R.string.display_txt_extract_file)
      }

      startForeground(
        Notifications.NOTIFICATION_ID,
        getNotifications(baseContext).createNotification(
          title,
          "Service running"
        ).setProgress(0, 0, false).build()
      )
    }

    // With current and total both -1, process is used directly as the percent, e.g. process 40
    // puts the bar at 40 of 100.
    override fun onProgress(process: Int, current: Int, total: Int) {
      val notification: NotificationCompat.Builder = if (current != -1 && total != -1) {
        val percentage = process / total
        getNotifications(baseContext)
          .createNotification("$title ${percentage}%($current/$total files)", "")
          .apply {
            setProgress(100, percentage, false)
          }
      } else {
        getNotifications(baseContext)
          .createNotification("$title $process%", "")
          .apply {
            setProgress(100, process, false)
          }
      }

      // Posting again with the same id replaces the notification in place rather than adding a new
      // one.
      startForeground(Notifications.NOTIFICATION_ID, notification.build())
    }

    override fun onSuccess(fileId: Int, path: String) {
      val complete = baseContext.getString(R.string.txt_loading_complete)
      getNotifications(baseContext).createNotification(complete, "").apply {
        setProgress(0, 0, false)
      }.also {
        startForeground(Notifications.NOTIFICATION_ID, it.build())
      }


      currentFileDownloadWrapper?.let { fileDownloadWrapper ->
        preferences.cacheFileId = preferences.cacheFileId.apply {
          put(fileId, true)
        }

        // The wrapper's files load in order, so it is done after its last one.
        if (fileDownloadWrapper.fileMaster.lastOrNull()?.fileId == fileId) {
          cacheFileDownloadData.remove(fileDownloadWrapper)
          preferences.cacheFileDownload = cacheFileDownloadData
        }
      }

      // Nothing left to download: stop the service after a short pause
      if (cacheFileDownloadData.isEmpty()) {
        launch {
          delay(3000L)
          stopSelf()
        }
      }
    }

    override fun onAttempt(message: String?, attempt: Long) {
      Timber.d("onAttempt: $message $attempt")
    }
  }


  override fun onCreate() {
    super.onCreate()

    startForeground(
      Notifications.NOTIFICATION_ID,
      getNotifications(baseContext).createNotification(
        "QueQ Download File",
        "Service running"
      ).build()
    )

    // Downloads queued wrappers one after another
    launch(handler) {
      // Suspends until the next wrapper arrives and ends only when the channel is closed or
      // cancelled.
      for (fileDownload in channel) {
        Timber.d("start even ticker")
        currentFileDownloadWrapper = fileDownload
        // Zip parts are ordered by their no field, and each url is parsed into a Uri.
        val fileDownloads = fileDownload.fileMaster.map {
          FileDownload(
            fileId = it.fileId,
            filename = it.fileName,
            sha256 = it.checksum,
            zip = it.zipFilePaths.sortedBy { v -> v.no }.map { v ->
              Zip(
                filename = v.name,
                sha256 = v.checksum,
                uri = Uri.parse(v.url)
              )
            }
          )
        }

        for (v in fileDownloads) {
          val manager = LoadFileManager(
            baseContext,
            v,
            progressDownload
          )
          manager.loadAndExtractFile()
        }
        Timber.d("end even ticker")
      }
    }

    // Requeues wrappers that an earlier run persisted but did not finish.
    for (wrapper in preferences.cacheFileDownload) {
      observableFilDownload(wrapper)
    }
  }

  private fun observableFilDownload(fileDownload: FileDownloadWrapper) {
    launch(handler) {
      // The duplicate check uses FileDownloadWrapper equality, so an equal wrapper that is already
      // pending is not queued twice.
      if (cacheFileDownloadData.indexOf(fileDownload) == -1) {
        cacheFileDownloadData.add(fileDownload)
        Timber.d("channel send: " + fileDownload.hashCode() + " " + fileDownload.fileMaster.first().fileId)
        // Persisted before the send, so the wrapper is kept even if the service dies while the
        // send waits.
        preferences.cacheFileDownload = cacheFileDownloadData
        channel.send(fileDownload)
      }
    }
  }


  override fun onDestroy() {
    // Clearing the persisted queue means the next onCreate restores nothing.
    preferences.cacheFileDownload = listOf()
    super.onDestroy()
    Timber.d("onDestroy")
    stopForeground(true)
    job.cancel()
    channel.cancel()
  }

  /**
   * Created lazily once, and synchronized so concurrent callers share one instance.
   */
  @Synchronized
  fun getNotifications(context: Context): Notifications {
    if (sNotifications == null) {
      sNotifications =
        Notifications(context)
    }
    return sNotifications!!
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val fileDownload =
      Parcels.unwrap<FileDownloadWrapper>(intent?.getParcelableExtra<Parcelable>("com.mivovel.counter.board.FILE_DOWNLOAD"))

    if (fileDownload != null) {
      for (v in fileDownload.fileMaster) {
        // A file missing from the map counts as unchecked. A file marked false was queued but
        // never finished, so it is queued again.
        val isChecked = preferences.cacheFileId[v.fileId] ?: false
        if (!isChecked) {
          preferences.cacheFileId = preferences.cacheFileId.apply {
            put(v.fileId, false)
          }

          // Each file becomes its own wrapper, so onSuccess completes that wrapper after this one
          // file.
          var newData = FileDownloadWrapper(arrayListOf(v)).apply {
            code = ResponseCode.SUCCESS
            message = "success"
          }
          observableFilDownload(newData)
        }
      }


    } else {
      // With no request and nothing persisted, for example on a sticky restart, the service stops.
      if (preferences.cacheFileDownload.isEmpty()) {
        stopSelf()
      }
    }

    // Asks the system to recreate the service if it is killed, and onCreate then requeues the
    // persisted wrappers.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }
}
