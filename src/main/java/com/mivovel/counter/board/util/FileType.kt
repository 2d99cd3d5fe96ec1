/*
 * String tags for the three file kinds: ads, banners and sounds.
 */
package com.mivovel.counter.board.util

object FileType {
    const val ADS = "ads"
    const val BANNER = "banner"
    const val SOUND = "sound"
}
