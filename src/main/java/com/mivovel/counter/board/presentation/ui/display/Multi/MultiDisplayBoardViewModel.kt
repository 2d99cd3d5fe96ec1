/*
 * Drives a multi-counter display board from two websocket streams and a file download pipeline.
 * Queue events from one socket become LiveData states for the screen. Messages from the file
 * socket either queue a batch of files or start a sound-resource check that queues any missing
 * sound files. Batches pass through a rendezvous channel to a single consumer coroutine, and the
 * shared progress listener records results in LocalPreferences, so pending batches are sent again
 * on the next start. A ticker sends ping, full-screen check and ads file-id messages once the
 * queue socket first opens.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.CurrentQueueWrapper
import com.mivovel.counter.board.data.model.EventAds
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileMaster
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.FullScreen
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.data.model.ResponseCode
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.data.model.Zip
import com.mivovel.counter.board.data.repository.DisplayRepository
import com.mivovel.counter.board.data.repository.WebSocketRepository
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.util.Directory
import com.mivovel.counter.board.util.FileType
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.Socket
import com.mivovel.counter.board.util.TICKER_DELAY
import com.mivovel.counter.board.util.TICKER_DELAY_FULL_SCREEN
import com.mivovel.counter.board.util.jsonToObject
import com.tinder.scarlet.Message
import com.tinder.scarlet.WebSocket
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import timber.log.Timber

/**
 * init starts the download consumer and both socket collectors, so constructing the ViewModel
 * already begins network work; token is the one passed to requestSound.
 */
class MultiDisplayBoardViewModel(
    application: Application,
    internal val token: String,
    internal val displayRepository: DisplayRepository,
    private val webSocketRepository: WebSocketRepository
) : AndroidViewModel(application) {

    /**
     * Shared by the socket collectors, the download consumer and the listener; cacheFileId maps a
     * file id to false when its load starts and to true on success.
     */
    internal val preferences = LocalPreferences()

    private val context: Context = application
    private val _observableEventQueue: MutableLiveData<EventQueueState> = MutableLiveData()
    private val _observableSocketHandle: MutableLiveData<SocketHandleState> = MutableLiveData()

    private val _observableProcessDownloadState: MutableLiveData<ProcessDownloadState> =
        MutableLiveData()

    /**
     * Set on the first socket open only, so reconnects do not start a second ping loop.
     */
    private val fetchedOnce = AtomicBoolean(false)
    /**
     * Created with no initial delay, so a tick is ready as soon as the ping loop starts.
     */
    private val tickerChannel: ReceiveChannel<Unit> = ticker(TICKER_DELAY, 0L)

    /**
     * Milliseconds countdownShowAds waits before it may switch to full-screen ads.
     */
    private var delayFullScreen: Long = TICKER_DELAY_FULL_SCREEN
    private var jobAdsBanner: Job? = null

    /**
     * Holds only the newest countdown, because countdownShowAds cancels the previous one before
     * starting another.
     */
    private var jobTicketDelay: Job? = null

    /**
     * Created with the default capacity, which is rendezvous, so send in sendFileDownload suspends
     * until the consumer loop takes the batch.
     */
    private val channelDownload = Channel<FileDownloadWrapper>()
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and the !! then makes
     * construction throw.
     */
    private val dirExtractFile: File = context.getExternalFilesDir(Directory.EXTRACT_FILE)!!

    /**
     * In-memory copy of the pending batches; sendFileDownload appends, onSuccess removes, and each
     * change writes the whole list back to preferences.
     */
    private val cacheFileDownloadData: MutableList<FileDownloadWrapper> = mutableListOf()

    /**
     * Batch the consumer is working on, read by onSuccess to mark and remove it.
     */
    private var currentFileDownloadWrapper: FileDownloadWrapper? = null

    internal val _observableBoardConfig: MutableLiveData<BoardConfigWrapper> = MutableLiveData()
    val observableBoardConfig: LiveData<BoardConfigWrapper> get() = _observableBoardConfig

    private var soundFileResource: FileResourceResponse? = null
    private var adsFileResource: FileResourceResponse? = null

    /**
     * Kept so a later current-queue list can flag the same entry as being called.
     */
    private var lastCallQueue: Queue? = null

    /**
     * Once true, onSuccess stops recording ads paths and countdownShowAds is allowed to show ads.
     */
    private var downloadAdsComplete = false
    private var isCheckFull = false
    /**
     * Sent with the Done state and cleared right after, so it applies to one completion only.
     */
    private var isReset = false
    /**
     * Time of the last ping batch, used to measure the round trip when a pong arrives.
     */
    private var currentTimePing: Long = 0
    /**
     * Set from outside while a call is shown; a pending full-screen countdown skips the ads while
     * it is true.
     */
    var isCalling: Boolean = false

    val observableProcessDownloadState: LiveData<ProcessDownloadState>
        get() = _observableProcessDownloadState

    val observableEventQueue: LiveData<EventQueueState> get() = _observableEventQueue

    val observableSocketHandle: LiveData<SocketHandleState> get() = _observableSocketHandle

    private val progressDownloadListener = object : LoadFileManager.ProgressListener {

        // setup and onSuccess use setValue, which LiveData allows only on the main thread, so
        // LoadFileManager must call them there; onProgress uses postValue and may come from any
        // thread.
        override fun setup(loadFileType: LoadFileManager.LoadFileType) {
            Timber.d("setup:$loadFileType")
            _observableProcessDownloadState.value =
                ProcessDownloadState.BeforeDownload(loadFileType)
        }

        override fun onAttempt(message: String?, attempt: Long) {
        }

        override fun onProgress(process: Int, current: Int, total: Int) {
            _observableProcessDownloadState.postValue(
                ProcessDownloadState.Process(
                    process,
                    current,
                    total
                )
            )
        }

        override fun onSuccess(fileId: Int, path: String) {
            // Record the downloaded path on the matching ads file
            if (!downloadAdsComplete) {
                // Stores where the file was saved on the ads entry with the same id; an id with no
                // matching entry is ignored.
                adsFileResource?.lstFile?.let {
                    it.indexOfFirst { it.fileId == fileId }.takeIf { it != -1 }?.let { idx ->
                        it[idx].pathSource = path
                    }
                }
                // Check full success.
                adsFileResource?.let { data ->
                    val list = data.lstFile.filter { it.fileType == FileType.ADS }
                    // Completion needs a count of zero: with three ADS entries of which two have
                    // received a path here, count is 1 and no Done state is sent.
                    val count = list.count { it.pathSource == "" }
                    val isSuccess = count == 0
                    Timber.d("isSuccess:$isSuccess  count:$count ${list.map { it.pathSource }}")
                    if (isSuccess) {
                        downloadAdsComplete = true
                        _observableProcessDownloadState.value =
                            ProcessDownloadState.Done(data, isReset)
                        isReset = false
                    }
                }
            }
            // Every success marks its file as done. The batch's files load in order, so its last
            // one removes the batch from the persisted pending list.
            currentFileDownloadWrapper?.let { data ->
                preferences.cacheFileId =
                    preferences.cacheFileId.apply { put(fileId, true) }
                // remove downloaded data
                if (data.fileMaster.lastOrNull()?.fileId == fileId) {
                    cacheFileDownloadData.remove(data)
                    preferences.cacheFileDownload = cacheFileDownloadData
                }
            }

            // Sent after every successful file, whether or not it completed the ads set or its
            // batch.
            _observableProcessDownloadState.value = ProcessDownloadState.DownloadComplete
            Timber.d("onSuccess:$fileId $path")
        }
    }

    private val handler = MultiDisplayBoardViewModelExceptionHandler(CoroutineExceptionHandler)

    /**
     * Each call launches its own long-running coroutine in viewModelScope, and all of them end
     * when the ViewModel is cleared.
     */
    init {
        observableDownload()
        registerObservableSocket()
        registerObservableFile()
    }

    private fun registerObservableSocket() {
        // Events are handled one at a time in this loop, so the one-second delay in the call
        // branch also holds back every later queue event.
        viewModelScope.launch {
            for (event in webSocketRepository.observeWebSocketEvent()) {
                when (event) {
                    is WebSocket.Event.OnConnectionOpened<*> -> {
                        _observableSocketHandle.value = SocketHandleState.Conneted
                        // Only the first open starts the ping loop; later opens find fetchedOnce
                        // already set.
                        pingSocket()
                    }

                    is WebSocket.Event.OnMessageReceived -> {
                        val message = (event.message as Message.Text).value
                        Timber.d("Event: $message")
                        // An invalid token closes the ads screen through EventBus and reports a
                        // failure; no queue parsing follows.
                        if (message == Socket.Event.TOKEN_INVALID) {
                            EventBus.getDefault().post(EventAds.Finish)
                            _observableSocketHandle.value =
                                SocketHandleState.Fail(Throwable(message))
                        } else {
                            // Log ping rec.
                            if (message.contains(Socket.PONG, ignoreCase = true)) {
                                // Round trip measured from the last ping batch: a ping stamped at
                                // 10,000 ms and a pong seen at 10,045 ms logs 45.
                                val total = System.currentTimeMillis() - currentTimePing
                                Timber.d("ping $total :ms")
                            }

                            // Messages are classified by case-insensitive substring match, checked
                            // in this order, so a text containing several event names takes the
                            // first matching branch.
                            if (message.contains(Socket.Event.CURRENT_QUEUE, ignoreCase = true)) {
                                // Display data in list
                                jsonToObject(
                                    message,
                                    CurrentQueueWrapper::class.java
                                )?.let {
                                    // Caps the list at DISPLAY_SHOW_ITEM_COUNT: with a cap of 5,
                                    // three queued entries give a bound of 3 and eight entries
                                    // give 5.
                                    val bound = min(DISPLAY_SHOW_ITEM_COUNT, it.currentQueue.size)
                                    // Only the shown entries are searched, so a last-called queue
                                    // beyond the cap is not flagged; the sublist is a view, so the
                                    // flag set below lands on the object in the emitted list.
                                    val filter = it.currentQueue.subList(
                                        0,
                                        bound
                                    ).firstOrNull { q -> q == lastCallQueue }
                                    filter?.isCallQueue = true
                                    _observableEventQueue.value =
                                        EventQueueState.CurrentQueue(it.currentQueue.subList(0, bound))
                                }

                            } else if (message.contains(Socket.Event.CALL_QUEUE, ignoreCase = true)) {
                                jsonToObject(message, Queue::class.java)?.let {
                                    // Drops calls that lack a queue or counter number or carry
                                    // another board's token.
                                    if (it.queueNo == null || it.counterNo == null
                                        || !webSocketRepository.isBoardToken(it.boardToken)
                                    )
                                        return@let
                                    // Boards whose monitor type is not "ads" close the ads screen
                                    // before the call is shown.
                                    if (preferences.login?.monitorType != "ads") {
                                        EventBus.getDefault().post(EventAds.Finish)
                                    }
                                    // Waits one second before the call is emitted and remembered.
                                    delay(1_000L)
                                    it.isCallQueue = true
                                    _observableEventQueue.postValue(EventQueueState.CallingQueue(it))
                                    // Keep last call
                                    lastCallQueue = it
                                }
                            } else if (message.contains(Socket.Event.ADS_FULL_SCREEN, ignoreCase = true)) {
                                jsonToObject(
                                    message,
                                    FullScreen::class.java
                                )
                            }
                        }
                    }

                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(event.throwable)
                        // The failure is reported, but the loop keeps reading later events from
                        // the same stream.
                        _observableSocketHandle.value = SocketHandleState.Fail(event.throwable)
                    }

                    else -> {}
                }
            }
        }
    }

    private fun registerObservableFile() {
        viewModelScope.launch {
            // Runs in its own coroutine, so a file message waiting on the download channel does
            // not hold up queue events.
            for (event in webSocketRepository.observeFile()) {
                when (event) {
                    is WebSocket.Event.OnConnectionOpened<*> -> {

                    }

                    is WebSocket.Event.OnMessageReceived -> {
                        val message = (event.message as Message.Text).value
                        Timber.d("ObservableFile: $message")

                        // Request ads file
                        if (message.contains(Socket.Event.ADS_FILE, ignoreCase = true) ||
                            message.contains(Socket.Event.SOUND_FILE, ignoreCase = true)
                        ) {
                            // Download all file
                            jsonToObject(
                                message,
                                FileDownloadWrapper::class.java
                            )?.let {
                                // May suspend until the consumer is ready for the next batch,
                                // holding back later file messages.
                                sendFileDownload(it)
                            }
                        } else if (!message.contains(Socket.Event.REQ_ADS_BANNER, ignoreCase = true)) {
                            // Every other message, except an ads-banner request, triggers a sound
                            // check.
                            requestSound()
                        }
                    }

                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(event.throwable)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Gets the sound resource list, reusing the first successful one, then asks for a download
     * wrapper for each SOUND file not yet known in cacheFileId and queues it.
     */
    private suspend fun requestSound() {
        val cacheSoundFileId = preferences.cacheFileId
        Timber.d("cacheSoundFileId: $cacheSoundFileId")

        // Request sound
        val res = withContext(Dispatchers.IO) {
            // Once a resource is stored, later calls wrap it in a local success response and skip
            // the network.
            soundFileResource?.run {
                Response.success(this)
            } ?: displayRepository.requestSound(token)
        }

        // A failed HTTP status or a code other than SUCCESS leaves soundFileResource unset, so the
        // next call asks the server again.
        if (!res.isSuccessful) return
        val soundResource = res.body()
        if (soundResource == null || soundResource.code != ResponseCode.SUCCESS) return

        soundFileResource = res.body()
        // Any id present as a key counts as known, whether it is marked false (started) or true
        // (finished), so it is not requested again.
        val cacheIds = cacheSoundFileId.keys

        // Download sound files that are not cached yet
        soundResource.lstFile.forEach {
            if (it.fileType != FileType.SOUND) return@forEach
            val downloadResponse: Response<FileDownloadWrapper> = when {
                // With no ids recorded at all, every sound file goes through the first request;
                // otherwise only ids missing from the keys use the second.
                cacheSoundFileId.isEmpty() -> {
                    Timber.d("download sound oly")
                    withContext(Dispatchers.IO) {
                        requestSoundDownload1(it)
                    }
                }

                cacheIds.indexOf(it.fileId) == -1 -> {
                    Timber.d("download sound ${it.fileId}")
                    withContext(Dispatchers.IO) {
                        requestSoundDownload2(it)
                    }
                }

                else -> return@forEach
            }
            // Unsuccessful download responses are dropped without queuing anything.
            if (downloadResponse.isSuccessful && soundResource.code == ResponseCode.SUCCESS) {
                downloadResponse.body()?.let { wrapper ->
                    sendFileDownload(wrapper)
                }
            }
        }
    }

    private suspend fun runDownloadFileManager(fileMaster: List<FileMaster>) {
        // Converts each FileMaster into a FileDownload whose zip parts are sorted by name, so the
        // parts load in name order.
        fileMaster.map {
            FileDownload(fileId = it.fileId, filename = it.fileName, sha256 = it.checksum,
                it.zipFilePaths.sortedBy { zipfile -> zipfile.name }
                    .map { model ->
                        Zip(
                            filename = model.name,
                            sha256 = model.checksum,
                            uri = Uri.parse(model.url)
                        )
                    }
            )
        }.forEach { fileDownload ->
            preferences.cacheFileId =
                preferences.cacheFileId.apply { put(fileDownload.fileId, false) }
            // The id is recorded as false before loading, so an interrupted load still leaves a
            // key that requestSound treats as known.
            LoadFileManager(context, fileDownload, progressDownloadListener).run {
                loadAndExtractFile()
            }
        }
    }

    /**
     * After delayFullScreen it shows ads only if the ads list is non-empty, all ads are downloaded
     * and no call is in progress; calling it again restarts the wait.
     */
    private fun countdownShowAds() {
        jobTicketDelay?.cancel()
        jobTicketDelay = viewModelScope.launch {
            delay(delayFullScreen)
            adsFileResource
                ?.takeIf { !it.lstFile.isNullOrEmpty() }
                ?.takeIf { downloadAdsComplete }
                ?.takeIf { !isCalling }?.let { it1 ->
                    _observableEventQueue.value = EventQueueState.AdsFullScreen(it1)
                }
        }
    }

    /**
     * Fetch data in detail board config.
     */
     fun requestConfigBoard(token:String, languageCode:String){
         viewModelScope.launch(handler) {
             requestConfigBoardCoroutine(token,languageCode)
         }
     }

    /**
     * Skips a batch whose fileMaster list equals one already pending, so a batch is queued at most
     * once while it stays in the pending list.
     */
    private suspend fun sendFileDownload(fileDownloadWrapper: FileDownloadWrapper) {
        // Find distinc in cacheDownload
        cacheFileDownloadData.indexOfFirst { it.fileMaster == fileDownloadWrapper.fileMaster }
            .takeIf { it != -1 }?.let {
                Timber.d("download: cacheFileDownloadData distinct file")

                return
            }

        // Store file download cache first, so the same batch arriving while this one waits below
        // is found above.
        cacheFileDownloadData += fileDownloadWrapper
        preferences.cacheFileDownload = cacheFileDownloadData
        // With the rendezvous channel this waits until the consumer loop asks for the next batch.
        channelDownload.send(fileDownloadWrapper)
        Timber.d("download: send file and cache data")

    }

    private fun observableDownload() {
        viewModelScope.launch(handler) {
            // Single consumer, so batches are handled strictly one after another;
            // currentFileDownloadWrapper is set before the first file starts so onSuccess can
            // match it.
            for (it in channelDownload) {
                currentFileDownloadWrapper = it
                runDownloadFileManager(it.fileMaster)
            }
        }

        // Sends batches persisted by an earlier run again; the in-memory list starts empty, so
        // each one passes the duplicate check and is added back.
        viewModelScope.launch(handler) {
            preferences.cacheFileDownload.forEach {
                Timber.d("download: send file form cache data")
                sendFileDownload(it)
            }
        }
    }


    private fun pingSocket() {
        // compareAndSet lets only one caller through, even if two opens race.
        if (fetchedOnce.compareAndSet(false, true)) {
            viewModelScope.launch(handler) {
                // Each tick sends a ping, a full-screen check and the ads file ids, then stamps
                // currentTimePing for the pong measurement.
                for (tick in tickerChannel) {
                    webSocketRepository.sendMessage(Socket.PING)

                    webSocketRepository.sendMessage(Socket.Check_Full_Screen)

                    // With no ads resource yet, an empty id list is sent.
                    val data = adsFileResource?.lstFile
                        ?.filter { x -> x.fileId != -99 }
                        ?.map { x -> x.fileId.toString() } ?: mutableListOf()
                    Timber.d("CHECKFILE|[${data.joinToString(",")}]")
                    webSocketRepository.sendCheckFileAds(data)
                    currentTimePing = System.currentTimeMillis()
                }
            }
        }
    }

    override fun onCleared() {
        // The ticker was not started in viewModelScope, so it has to be cancelled here or it would
        // keep producing ticks after the ViewModel is gone.
        tickerChannel.cancel()
        jobTicketDelay?.cancel()
        super.onCleared()
    }
}
