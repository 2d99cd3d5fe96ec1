/*
 * Runs a queue display board. It listens on two socket event streams, turns queue, call and
 * full-screen-ad messages into LiveData states for the UI, and queues ad and sound file downloads.
 * Socket text is matched by event name and parsed from JSON. Queue updates go to
 * observableEventQueue and connection results go to observableSocketHandle. Once the socket first
 * opens, a ticker loop pings the server and reports which ad files are held. Downloads pass
 * through a rendezvous channel drained by one loop, so wrappers are handled one at a time; queued
 * wrappers are also persisted and replayed on the next start.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ticker
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import timber.log.Timber

class DisplayBoardViewModel(
    application: Application,
    internal val token: String,
    internal val displayRepository: DisplayRepository,
    private val webSocketRepository: WebSocketRepository
) : AndroidViewModel(application) {

    internal val preferences = LocalPreferences()
    private val context: Context = application
    /**
     * Setting this to false restarts the full-screen ad countdown. Setting it to true does not
     * cancel a pending countdown, but the countdown re-checks isCalling when it fires and shows
     * nothing while a call is on screen.
     */
    var isCalling = false
        set(value) {
            if (!value) {
                countdownShowAds()
            }
            field = value
        }

    /**
     * Carries the current queue list, a single called queue, or a request to show full-screen ads.
     */
    private val _observableEventQueue = MutableLiveData<EventQueueState>()
    val observableEventQueue: LiveData<EventQueueState> get() = _observableEventQueue

    private val _observableSocketHandle = MutableLiveData<SocketHandleState>()
    val observableSocketHandle: LiveData<SocketHandleState> get() = _observableSocketHandle

    internal val _observableProcessDownloadState = MutableLiveData<ProcessDownloadState>()
    val observableProcessDownloadState: LiveData<ProcessDownloadState> get() = _observableProcessDownloadState
    internal val _observableBoardConfig = MutableLiveData<BoardConfigWrapper>()

    /**
     * Holds whether the last ADS_FULL_SCREEN message had full screen on, so the countdown starts
     * only when full screen switches from off to on.
     */
    private var isCheckFull: Boolean = false
    /**
     * Ensures only one ping loop starts, even when the socket reopens several times.
     */
    private val fetchedOnce = AtomicBoolean(false)
    /**
     * Ticks every TICKER_DELAY ms, with the first tick at once. It is not tied to viewModelScope,
     * which is why onCleared cancels it.
     */
    private val tickerChannel = ticker(delayMillis = TICKER_DELAY, initialDelayMillis = 0)
    /**
     * Set after each ping round, so the PONG log shows the elapsed time since then.
     */
    private var currentTimePing = 0L
    /**
     * Once a successful sound list is stored here, requestSound reuses it instead of asking the
     * repository again.
     */
    private var soundFileResource: FileResourceResponse? = null
    /**
     * Kept so a later CURRENT_QUEUE list can mark the entry that was last called.
     */
    private var lastCallQueue: Queue? = null
    /**
     * One of the conditions countdownShowAds needs before it shows full-screen ads.
     */
    internal var downloadAdsComplete = false
    internal var adsFileResource: FileResourceResponse? = null
    /**
     * Starts at TICKER_DELAY_FULL_SCREEN and is replaced by the delay from each ADS_FULL_SCREEN
     * message.
     */
    private var delayFullScreen = TICKER_DELAY_FULL_SCREEN
    private var jobAdsBanner: Job? = null
    private var jobTicketDelay: Job? = null
    internal var isReset = false
    /**
     * Unbuffered, so each send waits until the download loop takes the wrapper, which happens only
     * after the previous wrapper has finished.
     */
    private val channelDownload = Channel<FileDownloadWrapper>()
    internal val dirExtractFile: File = context.getExternalFilesDir(Directory.EXTRACT_FILE)!!
    /**
     * In-memory list of wrappers already queued, mirrored to preferences so they can be replayed
     * after a restart.
     */
    internal val cacheFileDownloadData = mutableListOf<FileDownloadWrapper>()
    val observableBoardConfig: LiveData<BoardConfigWrapper> = _observableBoardConfig
    /**
     * Set by the download loop just before each wrapper is processed.
     */
    internal var currentFileDownloadWrapper: FileDownloadWrapper? = null

    /**
     * Handles one event at a time in a single coroutine, so any suspension inside a branch delays
     * every later event.
     */
    private fun registerObservableSocket() {
        viewModelScope.launch {
            for (event in webSocketRepository.observeWebSocketEvent()) {
                when (event) {
                    is WebSocket.Event.OnMessageReceived -> {
                        val text = (event.message as Message.Text).value
                        Timber.d("Event: $text")
                        // An invalid token closes the ads and reports a socket failure; none of
                        // the queue branches run.
                        if (text == Socket.Event.TOKEN_INVALID) {
                            EventBus.getDefault().post(EventAds.Finish)
                            _observableSocketHandle.value = SocketHandleState.Fail(Throwable(text))
                        } else {
                            if (text.contains(Socket.PONG, true)) {
                                Timber.d("ping ${System.currentTimeMillis() - currentTimePing} :ms")
                            }
                            when {
                                text.contains(Socket.Event.CURRENT_QUEUE, true) -> {
                                    jsonToObject(text, CurrentQueueWrapper::class.java)?.run {
                                        // Shows at most DISPLAY_SHOW_ITEM_COUNT entries. For
                                        // example, with a limit of 5, a queue of 8 keeps the first
                                        // 5 and a queue of 3 keeps all 3.
                                        val currentQueue = this.currentQueue.subList(0, min(DISPLAY_SHOW_ITEM_COUNT, this.currentQueue.size))
                                        // Marks the first shown entry equal to the last called
                                        // queue, so the call stays highlighted in the refreshed
                                        // list.
                                        val queueCalling = currentQueue.find { it == lastCallQueue }
                                        queueCalling?.isCallQueue = true
                                        _observableEventQueue.value = EventQueueState.CurrentQueue(currentQueue)
                                    }
                                }
                                text.contains(Socket.Event.CALL_QUEUE, true) -> {
                                    jsonToObject(text, Queue::class.java)?.run {
                                        // Calls are handled only when they have both a queue and a
                                        // counter number and are addressed to this board's token.
                                        if (queueNo != null && counterNo != null && webSocketRepository.isBoardToken(this.boardToken)) {
                                            val monitorType = preferences.login?.monitorType
                                            // Unless the login's monitor type is "ads", a call
                                            // closes any ads on screen.
                                            if (monitorType != "ads") {
                                                EventBus.getDefault().post(EventAds.Finish)
                                            }
                                            // This pause also holds back every later socket event
                                            // for one second, because the loop waits here.
                                            delay(1000)
                                            isCallQueue = true
                                            _observableEventQueue.postValue(EventQueueState.CallingQueue(this))
                                            // Stored after posting, so the next CURRENT_QUEUE
                                            // message marks this call.
                                            lastCallQueue = this
                                        }
                                    }
                                }
                                text.contains(Socket.Event.ADS_FULL_SCREEN, true) -> {
                                    jsonToObject(text, FullScreen::class.java)?.run {
                                        delayFullScreen = this.delay
                                        // Saved to preferences so the full-screen setting outlasts
                                        // this instance.
                                        LocalPreferences().fullScreen = this
                                        if (isFullScreen) {
                                            // Repeated "on" messages do not restart a countdown
                                            // that is already running.
                                            if (!isCheckFull) {
                                                isCheckFull = true
                                                countdownShowAds()
                                            }
                                        } else {
                                            // Turning full screen off clears the flag, so the next
                                            // "on" starts a fresh countdown.
                                            isCheckFull = false
                                            EventBus.getDefault().post(EventAds.Finish)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(event.throwable)
                        _observableSocketHandle.value = SocketHandleState.Fail(event.throwable)
                    }
                    is WebSocket.Event.OnConnectionOpened<*> -> {
                        _observableSocketHandle.value = SocketHandleState.Conneted
                        // Starts the ping loop; it takes effect only on the first open.
                        pingSocket()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun registerObservableFile() {
        viewModelScope.launch {
            for (event in webSocketRepository.observeFile()) {
                when (event) {
                    is WebSocket.Event.OnMessageReceived -> {
                        val text = (event.message as Message.Text).value
                        Timber.d("ObservableFile: $text")
                        when {
                            // Ad and sound file messages share one path: both are parsed as a
                            // FileDownloadWrapper and queued.
                            text.contains(Socket.Event.ADS_FILE, true) || text.contains(Socket.Event.SOUND_FILE, true) -> {
                                jsonToObject(text, FileDownloadWrapper::class.java)?.run {
                                    sendFileDownload(this)
                                }
                            }
                            text.contains(Socket.Event.REQ_ADS_BANNER, true) -> {
                                // A server request for banners always runs a reset request.
                                requestAdsBanner(true)
                            }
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
     * Each tick sends a ping, a full-screen check and the list of ad file ids held. Failures go to
     * handler.
     */
    private fun pingSocket() {
        if (fetchedOnce.compareAndSet(false, true)) {
            viewModelScope.launch(handler) {
                for (event in tickerChannel) {
                    webSocketRepository.sendMessage(Socket.PING)
                    webSocketRepository.sendMessage(Socket.Check_Full_Screen)
                    // Entries with fileId -99 are left out. With no ad resource yet, an empty list
                    // is sent.
                    val lstFile = adsFileResource?.lstFile?.filter { it.fileId != -99 }?.map { it.fileId.toString() } ?: mutableListOf()
                    Timber.d("CHECKFILE|[${lstFile.joinToString(",")}]")
                    webSocketRepository.sendCheckFileAds(lstFile)
                    currentTimePing = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Cancels any pending countdown so only the latest one can fire.
     */
    private fun countdownShowAds() {
        jobTicketDelay?.cancel()
        jobTicketDelay = viewModelScope.launch {
            delay(delayFullScreen)
            val wrapper = adsFileResource
            // After the delay, ads show only if the ad list exists and is not empty, downloads are
            // complete and no call is showing.
            if (wrapper != null && wrapper.lstFile.isNotEmpty() && downloadAdsComplete && !isCalling) {
                _observableEventQueue.value = EventQueueState.AdsFullScreen(wrapper)
            }
        }
    }

    fun requestConfigBoard(token: String, languageCode: String) {
        viewModelScope.launch(handler) {
            requestConfigBoardData(token, languageCode)
        }
    }

    /**
     * Cancels an earlier banner request, so only the latest one keeps running; isReset is stored
     * for that request to read.
     */
    fun requestAdsBanner(isReset: Boolean) {
        Timber.d("requestAdsBanner: $isReset")
        this.isReset = isReset
        jobAdsBanner?.cancel()
        jobAdsBanner = viewModelScope.launch(handler) {
            AdsBannerRequest(this@DisplayBoardViewModel, isReset).requestAdsBanner()
        }
    }

    /**
     * Gets the sound list, cached or from the repository on the IO dispatcher, and queues
     * downloads for sound files not yet known.
     */
    internal suspend fun requestSound() {
        val cacheSoundFileId = preferences.cacheFileId
        Timber.d("cacheSoundFileId: $cacheSoundFileId")
        val response = withContext(Dispatchers.IO) {
            val data = soundFileResource
            if (data != null) Response.success(data)
            else {
                displayRepository.requestSound(token)
            }
        }
        if (response.isSuccessful) {
            with(response.body()) {
                if (this != null && this.code == ResponseCode.SUCCESS) {
                    soundFileResource = response.body()
                    val soundFileIds = cacheSoundFileId.keys
                    lstFile.forEach {
                        if (it.fileType == FileType.SOUND) {
                            when {
                                // With no cached ids at all, every sound file in the list is
                                // requested through requestSoundFile1.
                                cacheSoundFileId.isEmpty() -> {
                                    Timber.d("download sound oly")
                                    val responseSound = withContext(Dispatchers.IO) {
                                        requestSoundFile1(it)
                                    }
                                    when {
                                        responseSound.isSuccessful && code == ResponseCode.SUCCESS -> responseSound.body()?.also { sendFileDownload(it) }
                                    }
                                }
                                // Otherwise only ids missing from the cache keys are requested.
                                // For example, with key 3 cached and sound files 3 and 7, only 7
                                // is requested. A key counts as known even while its value is
                                // still false.
                                soundFileIds.indexOf(it.fileId) == -1 -> {
                                    Timber.d("download sound ${it.fileId}")
                                    val responseSound = withContext(Dispatchers.IO) {
                                        requestSoundFile2(it)
                                    }
                                    when {
                                        responseSound.isSuccessful && code == ResponseCode.SUCCESS -> responseSound.body()?.also { sendFileDownload(it) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts every FileMaster first, then downloads and extracts each file one after another.
     */
    private suspend fun runDownloadFileManager(fileMasters: List<FileMaster>) {
        fileMasters.map {
            // Parts are sorted by name as strings, so "part10" comes before "part2".
            val zip = it.zipFilePaths.sortedBy { zipFile -> zipFile.name }.map {
                Zip(
                    it.name,
                    it.checksum,
                    Uri.parse(it.url)
                )
            }
            FileDownload(it.fileId, it.fileName, it.checksum, zip)
        }.forEach {
            // Reads, updates and writes back the whole map, so earlier ids stay recorded. Each id
            // is stored as false before its download starts.
            val cache = preferences.cacheFileId
            cache[it.fileId] = false
            preferences.cacheFileId = cache
            val loadFileManager = LoadFileManager(context, it, progressDownloadListener)
            loadFileManager.loadAndExtractFile()
        }
    }

    /**
     * Wrappers whose fileMaster matches one already in the list are dropped, so each file set is
     * queued once per instance.
     */
    internal suspend fun sendFileDownload(value: FileDownloadWrapper) {
        val distinct = cacheFileDownloadData.indexOfFirst { it.fileMaster == value.fileMaster }
        if (distinct == -1) {
            // Recorded before the send, so the same wrapper arriving while this one waits is
            // found above.
            cacheFileDownloadData.add(value)
            preferences.cacheFileDownload = cacheFileDownloadData
            // Suspends until the download loop receives this wrapper.
            channelDownload.send(value)
            Timber.d("download: send file and cache data")
        } else {
            Timber.d("download: cacheFileDownloadData distinct file")
        }
    }

    /**
     * The first coroutine is the only consumer of channelDownload. The second replays wrappers
     * persisted by a previous run through the same duplicate check.
     */
    private fun observableDownload() {
        viewModelScope.launch(handler) {
            for (wrapper in channelDownload) {
                currentFileDownloadWrapper = wrapper
                runDownloadFileManager(wrapper.fileMaster)
            }
        }
        viewModelScope.launch(handler) {
            preferences.cacheFileDownload.run {
                forEach {
                    Timber.d("download: send file form cache data")
                    sendFileDownload(it)
                }
            }
        }
    }

    internal val progressDownloadListener = DisplayBoardProgressDownloadListener(this)

    /**
     * Passed to the launches of the ping loop, the download loops, config and banner requests; the
     * socket loops and the countdown are launched without it.
     */
    private val handler = DisplayBoardExceptionHandler(CoroutineExceptionHandler)

    /**
     * Properties and init blocks run in declaration order. This block must stay after handler and
     * progressDownloadListener, or the launches here would see them still unset.
     */
    init {
        observableDownload()
        registerObservableSocket()
        registerObservableFile()
    }

    override fun onCleared() {
        // The ticker runs outside viewModelScope, so it is cancelled here. Coroutines launched in
        // viewModelScope end when the scope is cancelled.
        tickerChannel.cancel()
        jobTicketDelay?.cancel()
        super.onCleared()
    }

}
