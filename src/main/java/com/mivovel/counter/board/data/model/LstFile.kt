/*
 * One file entry from the server, with Gson keys for id, source, type and order. pathSource has no
 * key mapping, and Parceler analyzes the class so it can travel in a Parcel.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

import org.parceler.Parcel

@Parcel(analyze = [LstFile::class])
data class LstFile(
    @SerializedName("file_id")
    var fileId: Int = 0,
    @SerializedName("file_source")
    var fileSource: String = "",
    @SerializedName("file_type")
    var fileType: String = "",
    @SerializedName("order_no")
    var orderNo: Int = 0,
    var pathSource: String = ""
)
