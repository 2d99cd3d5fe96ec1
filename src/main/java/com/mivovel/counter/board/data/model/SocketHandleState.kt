/*
 * Closed set of socket outcomes: failure carrying its throwable, or connected.
 */
package com.mivovel.counter.board.data.model

sealed class SocketHandleState {
  data class Fail(val throwable: Throwable) : SocketHandleState()
  object Conneted : SocketHandleState()
}
