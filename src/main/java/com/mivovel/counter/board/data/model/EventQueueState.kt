/*
 * Queue screen states, each tagged with an id: 0 for queue lists and calls, -1 for empty, -2 for
 * full-screen ads.
 */
package com.mivovel.counter.board.data.model

sealed class EventQueueState(var id: Int) {
    data class CurrentQueue(val currentQueue: List<Queue>) : EventQueueState(0)
    data class CallingQueue(val queue: Queue) : EventQueueState(0)
    object Empty : EventQueueState(-1)
    class AdsFullScreen(val fileResource: FileResourceResponse ): EventQueueState(-2)
}
