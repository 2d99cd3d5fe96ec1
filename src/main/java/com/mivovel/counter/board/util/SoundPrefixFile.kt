/*
 * Filename prefix marking Japanese sound files.
 */
package com.mivovel.counter.board.util

object SoundPrefixFile {
    const val JAPANESE = "ja_"
}
