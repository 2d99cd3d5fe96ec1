/*
 * Holds a message with a Long timestamp, both mutable and required when constructed.
 */
package com.mivovel.counter.board.data.model

class PingState(

        var message: String,
        var timestamp: Long

)
