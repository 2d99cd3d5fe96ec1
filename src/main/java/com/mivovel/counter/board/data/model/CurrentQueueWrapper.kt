/*
 * Event payload listing the current queues from "lstCurrentQ", with an empty list as default.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

data class CurrentQueueWrapper(

    @SerializedName("lstCurrentQ")
    var currentQueue: List<Queue> = emptyList()
): EventCommand()
