/*
 * Japanese sound-name parts: front and back suffixes and the character '7'.
 */
package com.mivovel.counter.board.util

object SoundSuffix {
    object JAPANESE {
        const val FRONT = "front"
        const val BACK = "back"
        const val SEVEN = '7'
    }
}
