/*
 * Holds the string tag that identifies ad media; only mp4 is defined.
 */
package com.mivovel.counter.board.util

object AdsType {
    const val MP4 = "mp4"
}
