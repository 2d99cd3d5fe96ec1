/*
 * String names for socket messages: PING and PONG for the keep-alive exchange, and the nested
 * Event object holding event names. CURRENT_QUEUE appears at both levels with the same value.
 */
package com.mivovel.counter.board.util

object Socket {

    const val PING = "PING"
    const val PONG = "PONG"
    const val CURRENT_QUEUE = "currentq"
    const val Check_Full_Screen = "checkfullscreen"

    object Event {
        const val CURRENT_QUEUE = "currentq"
        const val CALL_QUEUE = "callqueue"
        const val CLEAR_QUEUE = "clearq"
        const val TOKEN_INVALID = "invalidstaff"
        const val REQ_ADS_BANNER = "reqadsbanner"
        const val ADS_FILE = "getadsfiles"
        const val ADS_FULL_SCREEN = "adsfullscreen"
        const val SOUND_FILE = "getsoundfiles"

    }
}
