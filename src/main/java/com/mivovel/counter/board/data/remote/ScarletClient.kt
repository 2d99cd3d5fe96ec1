/*
 * Opens two Scarlet WebSocket connections to the board service, one for board monitor events and
 * one for file downloads, each authenticated by staff and board tokens in the URL query. The board
 * socket is built in init, so its tokens are read once when the client is constructed. The file
 * socket is built on first access to socketFile and reads the tokens at that moment. Both use
 * coroutine channels, exponential backoff and the application's foreground state to decide when to
 * connect.
 */
package com.mivovel.counter.board.data.remote

import android.app.Application
import com.mivovel.counter.board.presentation.ui.auth.LoggedInLifecycle
import com.mivovel.counter.board.util.LocalPreferences
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.lifecycle.android.AndroidLifecycle
import com.tinder.scarlet.retry.ExponentialWithJitterBackoffStrategy
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory
import com.tinder.streamadapter.coroutines.CoroutinesStreamAdapterFactory
import okhttp3.OkHttpClient
import timber.log.Timber

class ScarletClient(
    private val application: Application,
    private val client: OkHttpClient,
    private val loggedInLifecycle: LoggedInLifecycle
) {
    /**
     * The boardToken getter also reads this on every call, unlike the value captured once in the
     * board socket URL.
     */
    private val localPref = LocalPreferences()

    /* Web Socket Board Monitor on scarlet client */
    var webSocket: WebSocketApi

    init {
        Timber.tag("lifecycle").d("created web socket api")
        val wsUrl = "wss://api.board-service.example/CS_BoardMonitorWS/params?" +
                "staff_token=${localPref.login?.token}&" +
                "board_token=$boardToken"

        webSocket = Scarlet.Builder()
            .webSocketFactory(
                client.newWebSocketFactory(
                    wsUrl
                )
            )
            .addStreamAdapterFactory(CoroutinesStreamAdapterFactory())
            .backoffStrategy(ExponentialWithJitterBackoffStrategy(1000, 5000))
            .lifecycle(AndroidLifecycle.ofApplicationForeground(application))
            .build()
            .create()
    }

    /* Web Socket file manager on scarlet client */
    val socketFile: WebSocketApi by lazy {
        val preferences = LocalPreferences()
        val wsUrl = "wss://api.board-service.example/CS_DownloadFilesWS/params?" +
                "staff_token=${preferences.login?.token}&" +
                "board_token=${preferences.boardToken ?: "unknown"}"
        Scarlet.Builder()
            .webSocketFactory(
                client.newWebSocketFactory(
                    wsUrl
                )
            )
            .addStreamAdapterFactory(CoroutinesStreamAdapterFactory())
            .backoffStrategy(ExponentialWithJitterBackoffStrategy(1000, 5000))
            .lifecycle(AndroidLifecycle.ofApplicationForeground(application))
            .build()
            .create()
    }

    val boardToken: String
        get(){
            return localPref.boardToken ?: "unknown"
        }
}
