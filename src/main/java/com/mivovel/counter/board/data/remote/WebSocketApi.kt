/*
 * Scarlet turns these into a channel of connection events and received messages, and a send of
 * plain text frames.
 */
package com.mivovel.counter.board.data.remote

import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.ws.Send
import kotlinx.coroutines.channels.ReceiveChannel

interface WebSocketApi {
    @Receive
    fun observeWebSocketEvent(): ReceiveChannel<WebSocket.Event>

    @Send
    fun sentMessage(message: String)
}
