/*
 * Drives a single-queue display screen by turning a websocket event stream into LiveData states
 * and by loading the board configuration through the display repository. Construction starts the
 * socket loop, which publishes connection state, the visible slice of the current queue and
 * individual call events. The first opened connection also starts a periodic ping loop fed by a
 * shared ticker channel. A called queue is remembered so that a later current-queue list can flag
 * the matching entry, while board configuration requests run on their own on the IO dispatcher.
 */
package com.mivovel.counter.board.presentation.ui.display.single

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.CurrentQueueWrapper
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.data.model.ResponseCode
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.data.repository.DisplayRepository
import com.mivovel.counter.board.data.repository.WebSocketRepository
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.util.Socket
import com.mivovel.counter.board.util.TICKER_DELAY
import com.mivovel.counter.board.util.jsonToObject
import com.tinder.scarlet.Message
import com.tinder.scarlet.WebSocket

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ticker

import timber.log.Timber

class SingleQueueDisplayViewModel(
    application: Application,
    private val displayRepository: DisplayRepository,
    private val socket: WebSocketRepository
) : AndroidViewModel(application) {

    /**
     * Mutable backing holders; only the read-only LiveData views below are exposed, so values
     * change only from inside this class.
     */
    private val _observableSocketHandle = MutableLiveData<SocketHandleState>()
    private val _observableEventQueue = MutableLiveData<EventQueueState>()
    private val _observableBoardConfig = MutableLiveData<BoardConfigWrapper>()

    val observableEventQueue: LiveData<EventQueueState>
        get() = _observableEventQueue

    val observableSocketHandle: LiveData<SocketHandleState>
        get() = _observableSocketHandle


    val observableBoardConfig: LiveData<BoardConfigWrapper>
        get() = _observableBoardConfig

    /**
     * Handle of the socket-reading loop, kept so a rerun of runSocket or onCleared can cancel it.
     */
    private var jobSocket: Job? = null
    /**
     * Time the last ping was sent, used to log the round trip when a pong arrives.
     */
    private var currentTimePing = 0L

    /**
     * Emits at once and then every TICKER_DELAY milliseconds; it is created with the view model
     * and drained by the ping loop.
     */
    private val tickerChannel = ticker(delayMillis = TICKER_DELAY, initialDelayMillis = 0)
    /**
     * Guard that keeps reconnects from starting a second ping loop.
     */
    private val fetchedOnce = AtomicBoolean(false)
    /**
     * Last queue accepted from a call event, compared against the entries of later current-queue
     * lists.
     */
    private var lastCallQueue:Queue? = null

    /**
     * Logs any failure in coroutines launched with it and publishes null as the board config.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        Timber.e(exception)
        _observableBoardConfig.value = null
    }

    init {
        runSocket()
    }

    private fun runSocket() {
        Timber.tag("lifecycle").d("run socket")
        // Cancels any earlier loop so that only one collector reads the event channel.
        jobSocket?.cancel()
        jobSocket = viewModelScope.launch {
            // Runs until the channel closes or the job is cancelled; events are handled one at a
            // time in arrival order.
            for (event in socket.observeWebSocketEvent()) {
                when (event) {
                    is WebSocket.Event.OnConnectionOpened<*> -> {
                        _observableSocketHandle.value = SocketHandleState.Conneted
                        pingSocket()
                    }
                    is WebSocket.Event.OnConnectionFailed -> {
                        Timber.e(event.throwable)
                        _observableSocketHandle.value = SocketHandleState.Fail(event.throwable)
                    }
                    is WebSocket.Event.OnMessageReceived -> {
                        val value = (event.message as Message.Text).value
                        Timber.d("Event: $value")
                        // An invalid-token message is reported as a connection failure whose
                        // message is the received text.
                        if (value == Socket.Event.TOKEN_INVALID) {
                            _observableSocketHandle.value = SocketHandleState.Fail(Throwable(value))
                        } else {
                            // Pong messages only log the time since the last ping, for example a
                            // ping sent at 1000 ms and a pong at 1040 ms logs 40 ms.
                            if (value.contains(Socket.PONG,true)) {
                                Timber.d("ping ${System.currentTimeMillis() - currentTimePing } :ms")
                            }
                            when {
                                value.contains(Socket.Event.CURRENT_QUEUE,true) -> {
                                    val current = jsonToObject(value, CurrentQueueWrapper::class.java)
                                    current?.apply {
                                        // Only the first six queues are shown
                                        val shownQueue = currentQueue.subList(0, minOf(DISPLAY_SHOW_ITEM_COUNT,currentQueue.size))
                                        // Only the first entry equal to lastCallQueue is flagged;
                                        // nothing is flagged before any call or when no entry
                                        // matches.
                                        shownQueue.find {
                                            it == lastCallQueue
                                        }?.isCallQueue = true
                                        _observableEventQueue.value = EventQueueState.CurrentQueue(shownQueue)
                                    }
                                }
                                value.contains(Socket.Event.CALL_QUEUE,true) -> {
                                    val queue = jsonToObject(value, Queue::class.java)
                                    queue?.apply {
                                        // A call is accepted only with both numbers present and a
                                        // token the socket repository recognises as this board's.
                                        if(this.queueNo != null && this.counterNo != null && socket.isBoardToken(boardToken)){
                                            // Suspends the whole socket loop for a second, so
                                            // events arriving meanwhile wait until the call is
                                            // published.
                                            delay(1000)
                                            queue.isCallQueue = true
                                            _observableEventQueue.postValue(EventQueueState.CallingQueue(queue))
                                            // Stored after publishing so the next current-queue
                                            // list can flag the same queue.
                                            lastCallQueue = this
                                        }
                                    }
                                }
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
        // compareAndSet lets only the first caller start the loop until onCleared resets the flag.
        if (fetchedOnce.compareAndSet(false, true)) {
            viewModelScope.launch(handler) {
                for (event in tickerChannel) {
                    socket.sendMessage(Socket.PING, false)
                    // The time is taken after the send, so the logged round trip excludes the send
                    // call itself.
                    currentTimePing = System.currentTimeMillis()
                }
            }
        }
    }
    /**
     * The repository call runs on the IO dispatcher and the result is published back on the
     * scope's main dispatcher; failures go to handler.
     */
    fun requestConfigBoard(token:String,languageCode:String) {
        viewModelScope.launch(handler) {
            val resultBoardConfig = withContext(Dispatchers.IO) {
                displayRepository.loadBoardConfig(token,languageCode)
            }
            // Only a body with code "0000" is published; an unsuccessful HTTP response, any other
            // code or an empty body publishes null, which leaves the shown config unchanged.
            if (resultBoardConfig.isSuccessful) {
                resultBoardConfig.body()?.apply {
                    if(this.code ==ResponseCode.SUCCESS){
                        resultBoardConfig.body()?.apply {
                            _observableBoardConfig.value = this
                        }
                    }else{
                        _observableBoardConfig.value = null
                    }
                }?:apply {
                    _observableBoardConfig.value = null
                }
            } else {
                _observableBoardConfig.value = null
            }
        }
    }


    override fun onCleared() {
        // Cancelling the ticker ends the ping loop's iteration, and the socket job is cancelled
        // before the base cleanup runs.
        tickerChannel.cancel()
        fetchedOnce.set(false)
        jobSocket?.cancel()
        super.onCleared()
    }
}
