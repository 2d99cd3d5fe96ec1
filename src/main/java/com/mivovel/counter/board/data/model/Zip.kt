/*
 * Immutable record pairing a file name and sha256 string with a Uri.
 */
package com.mivovel.counter.board.data.model

import android.net.Uri

data class Zip(val filename: String, val sha256: String, val uri: Uri)
