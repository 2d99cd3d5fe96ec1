/*
 * Parcel-annotated holder for a list of local path strings, empty by default.
 */
package com.mivovel.counter.board.data.model

import org.parceler.Parcel

@Parcel
data class AdsLocalPath(
    var paths: List<String> = emptyList()
)
