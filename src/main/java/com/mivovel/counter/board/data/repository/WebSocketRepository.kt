/*
 * Routes board events from the board socket and file events from the file socket, sending messages
 * to one or both.
 */
package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.data.remote.ScarletClient
import com.tinder.scarlet.WebSocket
import kotlinx.coroutines.channels.ReceiveChannel

class WebSocketRepository(private val scarlet: ScarletClient) {

    fun isBoardToken(boardToken: String): Boolean {
        // Compares against the token currently in preferences, which may differ from the one the
        // board socket connected with.
        return boardToken == scarlet.boardToken
    }

    fun observeWebSocketEvent(): ReceiveChannel<WebSocket.Event> {
        return scarlet.webSocket.observeWebSocketEvent()
    }

    fun sendMessage(message: String, isPingFile: Boolean = true) {
        scarlet.webSocket.sentMessage(message)
        // By default the file socket also gets the message, building it on first use.
        if (isPingFile) {
            scarlet.socketFile.sentMessage(message)
        }
    }

    fun sendCheckFileAds(idAds: List<String>) {
        // Ids a and b give CHECKFILE|[a,b]; an empty list gives CHECKFILE|[].
        scarlet.socketFile.sentMessage("CHECKFILE|[" + idAds.joinToString(",") + "]")
    }

    fun observeFile(): ReceiveChannel<WebSocket.Event> {
        return scarlet.socketFile.observeWebSocketEvent()
    }
}
