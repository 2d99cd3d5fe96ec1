/*
 * Carries a full-screen command from JSON; when count_time is absent, delay keeps the
 * TICKER_DELAY_FULL_SCREEN default.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName
import com.mivovel.counter.board.util.TICKER_DELAY_FULL_SCREEN

data class FullScreen (
        @SerializedName("command")
        var command: String ="",
        @SerializedName("is_full_screen")
        var isFullScreen: Boolean = false,
        @SerializedName("count_time")
        var delay:Long = TICKER_DELAY_FULL_SCREEN
)
