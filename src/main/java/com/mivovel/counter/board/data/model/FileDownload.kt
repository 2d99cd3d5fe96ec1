/*
 * Holds one downloadable file's id, name, sha256 string and its list of Zip entries.
 */
package com.mivovel.counter.board.data.model

data class  FileDownload(
        val fileId:Int,
        val filename:String,
        val sha256:String,
        val zip:List<Zip>
)
