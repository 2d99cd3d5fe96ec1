/*
 * Runs a queue display board with audio: it listens on a web socket for queue lists and queue
 * calls, publishes them through LiveData, and keeps the board's sound and ads files downloaded.
 * init starts three loops: the download consumer together with a replay of wrappers saved in
 * preferences, the socket event loop, and the file event loop. File requests from the file socket,
 * from requestSound and from the replay all pass through sendFileDownload, which drops duplicates,
 * saves the wrapper and hands it to a channel that is drained one wrapper at a time.
 * progressDownloadListener reports each finished file back, updating the saved progress and the
 * download state the screen observes.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.CurrentQueueWrapper
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileMaster
import com.mivovel.counter.board.data.model.FileResourceResponse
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
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ticker
import retrofit2.Response
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * token is used by requestSound for the sound list, and socket carries both the queue events and
 * the file events.
 */
class SingleAudioQueueDisplayViewModel(
    application: Application, internal val token: String,
    internal val displayRepository: DisplayRepository,
    private val socket: WebSocketRepository
) : AndroidViewModel(application) {

    /**
     * Sent along with ProcessDownloadState.Done and cleared right after, so it applies to one Done
     * only.
     */
    private var isReset = false
    internal val preferences = LocalPreferences()
    var isCalling = false
    private var currentTimePing: Long = 0
    /**
     * Ticks every TICKER_DELAY with no initial delay, so the first ping goes out as soon as
     * pingSocket starts reading it.
     */
    private val tickerChannel = ticker(TICKER_DELAY, 0)
    /**
     * The application context outlives any screen, so LoadFileManager can keep it for the whole
     * life of this view model.
     */
    private val context: Context = application
    /**
     * Ensures only one ping loop runs, even though OnConnectionOpened arrives again on every
     * reconnect.
     */
    private val fetchedOnce = AtomicBoolean(false)

    /**
     * The last called queue, kept so that the same entry is flagged again in later current-queue
     * lists.
     */
    private var lastCallQueue: Queue? = null
    private val _observableSocketHandle = MutableLiveData<SocketHandleState>()
    private val _observableEventQueue = MutableLiveData<EventQueueState>()
    internal val _observableBoardConfig = MutableLiveData<BoardConfigWrapper>()
    private val _observableProcessDownloadState = MutableLiveData<ProcessDownloadState>()
    private var delayFullScreen = TICKER_DELAY_FULL_SCREEN
    val observableEventQueue: LiveData<EventQueueState>
        get() = _observableEventQueue
    private var jobAdsBanner: Job? = null
    private var jobSocket: Job? = null
    val observableSocketHandle: LiveData<SocketHandleState>
        get() = _observableSocketHandle

    val observableBoardConfig: LiveData<BoardConfigWrapper>
        get() = _observableBoardConfig

    val observableProcessDownloadState: LiveData<ProcessDownloadState>
        get() = _observableProcessDownloadState

    private val progressDownloadListener: LoadFileManager.ProgressListener =
        object : LoadFileManager.ProgressListener {
            override fun setup(loadFileType: LoadFileManager.LoadFileType) {
                Timber.d("setup:${loadFileType}")
                // Set with value rather than postValue, so setup is expected on the main thread;
                // onProgress below uses postValue and can be called from any thread.
                _observableProcessDownloadState.value =
                    ProcessDownloadState.BeforeDownload(loadFileType)
            }

            override fun onAttempt(message: String?, attempt: Long) {
            }

            override fun onProgress(process: Int, current: Int, total: Int) {
                _observableProcessDownloadState.postValue(
                    ProcessDownloadState.Process(
                        process, current, total
                    )
                )
            }

            override fun onSuccess(fileId: Int, path: String) {
                // Until every ADS file has a local path, each success fills in pathSource for the
                // matching fileId and then checks whether any ADS file still has an empty path.
                if (!downloadAdsComplete) {
                    adsFileResource?.lstFile?.let {
                        val index = it.indexOfFirst { it.fileId == fileId }
                        if (index != -1) {
                            it[index].pathSource = path
                        }
                    }
                    adsFileResource?.let { fileResourceResponse ->

                        val adsFile =
                            fileResourceResponse.lstFile?.filter { it.fileType == FileType.ADS } ?: listOf()
                        // For example, three ADS files with paths "a", "", "b" give count 1, so
                        // Done waits for the next success.
                        val count = adsFile.count { it.pathSource == "" }
                        val isSuccess = count == 0
                        Timber.d("isSuccess:${isSuccess}  count:$count ${adsFile.map { it.pathSource }}")
                        if (isSuccess) {
                            downloadAdsComplete = true
                            _observableProcessDownloadState.value =
                                ProcessDownloadState.Done(fileResourceResponse, isReset)
                            isReset = false
                        }
                    }
                }
                // On success, this file is marked done. The active wrapper's files load in order, so
                // after its last one the wrapper is removed from the persisted list, and it is not
                // replayed after a restart.
                currentFileDownloadWrapper?.let {
                    val cacheFileId = preferences.cacheFileId
                    cacheFileId[fileId] = true
                    preferences.cacheFileId = cacheFileId
                    if (it.fileMaster.lastOrNull()?.fileId == fileId) {
                        cacheFileDownloadData.remove(it)
                        preferences.cacheFileDownload = cacheFileDownloadData
                    }
                }

                // Published after every file, so observers see DownloadComplete even when Done was
                // not reached.
                _observableProcessDownloadState.value = ProcessDownloadState.DownloadComplete
                Timber.d("onSuccess:${fileId} ${path}")
            }
        }

    private val handler = CoroutineErrorHandler(CoroutineExceptionHandler, this)

    private fun runSocket() {
        Timber.tag("lifecycle").d("run socket")
        // Cancelling the previous job first keeps two loops from handling the same events and
        // publishing each queue twice.
        jobSocket?.cancel()
        jobSocket = viewModelScope.launch {
            for (event in socket.observeWebSocketEvent()) {
                when (event) {
                    is WebSocket.Event.OnConnectionOpened<*> -> {
                        _observableSocketHandle.value = SocketHandleState.Conneted
                        // Only the first open starts pinging, because pingSocket is guarded by
                        // fetchedOnce.
                        pingSocket()
                    }

                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(event.throwable)
                        _observableSocketHandle.value = SocketHandleState.Fail(event.throwable)
                    }

                    is WebSocket.Event.OnMessageReceived -> {
                        val message = (event.message as Message.Text).value
                        Timber.d("Event: $message")
                        // An invalid token is compared for exact equality, and continue skips all
                        // the other message checks.
                        if (message == Socket.Event.TOKEN_INVALID) {
                            _observableSocketHandle.value =
                                SocketHandleState.Fail(Throwable(message))
                            continue
                        }
                        // The PONG check does not continue, so a message matching it is still
                        // tested against the queue events below.
                        if (message.contains(Socket.PONG, true)) {
                            Timber.d("ping ${(System.currentTimeMillis() - currentTimePing)} :ms")
                        }
                        if (message.contains(Socket.Event.CURRENT_QUEUE, true)) {

                            val currentQueueWrapper =
                                message.jsonToObject<CurrentQueueWrapper>(CurrentQueueWrapper::class.java)
                            currentQueueWrapper?.let {
                                // With a show count of 4 and 6 queues received, only the first 4
                                // are published; with 2 queues, both are published.
                                val minSize = minOf(DISPLAY_SHOW_ITEM_COUNT, currentQueueWrapper.currentQueue.size)
                                //List<Queue>.subList ที่รับค่าได้ตลาด  inclusive, exclusive
                                val slicedList = currentQueueWrapper.currentQueue.subList(0, minSize)
                                // Equality with lastCallQueue restores the calling flag on a fresh
                                // list; while no call has been seen, lastCallQueue is null and no
                                // entry matches.
                                val callQueue = slicedList.firstOrNull {
                                    it == lastCallQueue
                                }
                                callQueue?.isCallQueue = true
                                _observableEventQueue.value = EventQueueState.CurrentQueue(
                                    slicedList
                                )
                            }

                        } else if (message.contains(Socket.Event.CALL_QUEUE, true)) {
                            val queue = message.jsonToObject(Queue::class.java)
                            if (queue != null) {
                                // A call without a queue number or a counter number, or one meant
                                // for another board token, is ignored.
                                if (queue.queueNo == null || queue.counterNo == null || !socket.isBoardToken(
                                        queue.boardToken
                                    )
                                ) {
                                    continue
                                }
                                // This delay suspends the whole event loop, so any events arriving
                                // during that second are handled only after the call is published.
                                delay(1000)
                                queue.isCallQueue = true
                                _observableEventQueue.postValue(EventQueueState.CallingQueue(queue))

                                lastCallQueue = queue

                            }
                        }
                    }

                    else -> {
                        Timber.e(event.toString())
                    }
                }
            }
        }
    }

    private fun pingSocket() {
        if (fetchedOnce.compareAndSet(false, true)) {
            viewModelScope.launch(handler) {
                for (tick in tickerChannel) {
                    socket.sendMessage(Socket.PING)
                    // Every tick also reports which ads file ids the board holds, leaving out any
                    // id equal to -99; until adsFileResource is set, the list sent is empty.
                    val fileIds = adsFileResource?.lstFile?.filter {
                        it.fileId != -99
                    }?.map {
                        it.fileId.toString()
                    } ?: arrayListOf()
                    Timber.d("CHECKFILE|[${fileIds.joinToString(",")}]")
                    socket.sendCheckFileAds(fileIds)
                    // Stamped after the ping is sent, and the PONG branch of runSocket subtracts
                    // it to log the round trip.
                    currentTimePing = System.currentTimeMillis()
                }
            }
        }
    }


    /**
     * Config and sound loading run as separate coroutines. Each one's failure is logged by
     * handler, which then publishes a null config.
     */
    fun requestConfigBoard(token: String, languageCode: String) {
        // The two launches run independently, so a failed config request does not stop the sound
        // download, and the reverse also holds.
        viewModelScope.launch(handler) {
            requestConfigBoardWithFullScreen(token, languageCode)
        }
        viewModelScope.launch(handler) {
            requestSound()
        }
    }


    private fun registerObservableFile() {
        viewModelScope.launch {
            for (event in socket.observeFile()) {
                when (event) {
                    is WebSocket.Event.OnMessageReceived -> {
                        val message = (event.message as Message.Text).value
                        Timber.d("ObservableFile: $message")
                        // Ads and sound file messages are parsed into a FileDownloadWrapper; a
                        // message that does not parse is dropped.
                        if (message.contains(Socket.Event.ADS_FILE, true) || message.contains(
                                Socket.Event.SOUND_FILE, true
                            )
                        ) {
                            val wrapper = message.jsonToObject(FileDownloadWrapper::class.java)
                            if (wrapper != null) {
                                sendFileDownload(wrapper)
                            }
                        } else if (message.contains(Socket.Event.REQ_ADS_BANNER, true)) {
                            // Ads banner requests are not handled here
                        }
                    }

                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(event.throwable)
                    }

                    else -> {
                    }
                }

            }
        }
    }

    suspend fun requestSound() {
        //get old data
        val cacheSoundFileId = preferences.cacheFileId
        Timber.d("cacheSoundFileId: ${cacheSoundFileId}")

        // Reuse the cached sound list when it was already loaded
        val resultGetSoundFiles = withContext(Dispatchers.IO) {
            // Once a list has loaded successfully, later calls reuse it and make no repository
            // request.
            soundFileResource?.let {
                return@withContext Response.success(it)
            }
            return@withContext displayRepository.requestSound(token)
        }
        if (resultGetSoundFiles.isSuccessful) {
            val rs = resultGetSoundFiles.body()
            if (rs?.code == ResponseCode.SUCCESS) {
                soundFileResource = resultGetSoundFiles.body()
                val cacheKey = cacheSoundFileId.keys

                //download only
                rs.lstFile?.forEach { file ->
                    if (file.fileType == FileType.SOUND) {
                        // With an empty cache, every SOUND file is requested through
                        // requestSoundFileDownload1; return@forEach moves on to the next file and
                        // does not end the loop.
                        if (cacheSoundFileId.isEmpty()) {
                            Timber.d("download sound oly")
                            val resultDownloadOnly = withContext(Dispatchers.IO) {
                                requestSoundFileDownload1(file)
                            }
                            if (resultDownloadOnly.isSuccessful && rs.code == ResponseCode.SUCCESS) {
                                resultDownloadOnly.body()?.let {
                                    sendFileDownload(it)
                                }
                            }
                            return@forEach
                        }
                        //download add
                        if (file.fileId !in cacheKey) {
                            Timber.d("download sound ${file.fileId}")
                            val resultDownloadSound = withContext(Dispatchers.IO) {
                                requestSoundFileDownload2(file)
                            }
                            if (resultDownloadSound.isSuccessful && rs.code == ResponseCode.SUCCESS) {
                                resultDownloadSound.body()?.let {
                                    // sendFileDownload suspends until the download loop takes the
                                    // wrapper, so this loop moves at the pace of earlier
                                    // downloads.
                                    sendFileDownload(it)
                                }
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Set when every ADS file in adsFileResource has a local path; after that, onSuccess stops
     * checking ads files.
     */
    private var downloadAdsComplete = false
    /**
     * The wrapper whose files are loading now; onSuccess uses it to decide when that wrapper is
     * finished.
     */
    private var currentFileDownloadWrapper: FileDownloadWrapper? = null
    suspend fun runDownloadFileManager(
        fileMaster: List<FileMaster>
    ) {
        val fileMasterReady = fileMaster.map { master ->
            val zipFile = master.zipFilePaths.sortedBy { it.name }.map {
                Zip(
                    it.name,
                    sha256 = it.checksum,
                    Uri.parse(it.url),

                    )
            }
            FileDownload(
                master.fileId, master.fileName, sha256 = master.checksum, zip = zipFile
            )
        }
        // Files load one after another because each loadAndExtractFile call is awaited before the
        // next FileDownload starts, which is the order onSuccess relies on when it checks the last
        // file.
        fileMasterReady.forEach {
            val cacheFileId = preferences.cacheFileId
            // Marking the file false before it loads records it as started; onSuccess flips it to
            // true.
            cacheFileId[it.fileId] = false
            preferences.cacheFileId = cacheFileId
            val loadFileManager = LoadFileManager(
                context, it, progressDownloadListener
            )
            loadFileManager.loadAndExtractFile()
        }
    }


    /**
     * Created with no capacity, so each send waits until the loop in observableDownload is ready
     * to take the next wrapper.
     */
    private val channelDownload = Channel<FileDownloadWrapper>()
    private val dirExtractFile = context.getExternalFilesDir(Directory.EXTRACT_FILE)!!

    /**
     * The wrappers queued or loading, mirrored into preferences.cacheFileDownload whenever it
     * changes.
     */
    private val cacheFileDownloadData = mutableListOf<FileDownloadWrapper>()
    private var adsFileResource: FileResourceResponse? = null
    private var soundFileResource: FileResourceResponse? = null

    /**
     * Kotlin runs property initializers and init blocks in source order, so the channel, lists and
     * handler declared above are already set when these loops start using them.
     */
    init {
        observableDownload()
        runSocket()
        registerObservableFile()
    }

    private fun observableDownload() {
        // A single consumer works through the wrappers in arrival order; the next wrapper is taken
        // only after runDownloadFileManager returns for the current one.
        viewModelScope.launch(handler) {
            for (wrapper in channelDownload) {
                currentFileDownloadWrapper = wrapper
                runDownloadFileManager(
                    wrapper.fileMaster
                )
            }

        }
        viewModelScope.launch(handler) {
            // The list in memory starts empty here, so each saved wrapper passes the duplicate
            // check and is queued again, one send at a time.
            preferences.cacheFileDownload.forEach {
                Timber.d("download: send file form cache data")
                sendFileDownload(it)
            }
        }
    }

    suspend fun sendFileDownload(fileDownloadWrapper: FileDownloadWrapper) {
        // Wrappers are compared by their fileMaster lists with ==, element by element, so a resent
        // wrapper with the same files is treated as a duplicate.
        val index =
            cacheFileDownloadData.indexOfFirst { it.fileMaster == fileDownloadWrapper.fileMaster }
        if (index != -1) {
            Timber.d("download: cacheFileDownloadData distinct file")
        } else {
            // The wrapper is recorded before hand-off, so one arriving while it waits is dropped
            // above, and is persisted, so a wrapper still listed at the next launch is queued
            // again by observableDownload.
            cacheFileDownloadData.add(fileDownloadWrapper)
            preferences.cacheFileDownload = cacheFileDownloadData
            channelDownload.send(fileDownloadWrapper)
            Timber.d("download: send file and cache data")
        }
    }

    override fun onCleared() {
        // Stopping the ticker ends the ping loop, and the socket job is cancelled here as well.
        tickerChannel.cancel()
        fetchedOnce.set(false)
        jobSocket?.cancel()
        super.onCleared()
    }

}
