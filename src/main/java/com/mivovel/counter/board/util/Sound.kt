/*
 * Strings used with sound files: the .mp3 extension, a separator, two keys and three folder names.
 */
package com.mivovel.counter.board.util

object Sound {
    const val MP3 = ".mp3"
    const val SPLIT = "|"
    const val QUEUE_NO = "queue_no"
    const val COUNTER_NO = "counter_no"


    object Dir {
        const val NUMBER = "number"
        const val TEXT = "text"
        const val MASTER = "master"
    }
}
