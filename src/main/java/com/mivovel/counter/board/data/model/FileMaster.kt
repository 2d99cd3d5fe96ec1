/*
 * Describes one file record read by Gson from snake_case JSON keys and passed between Android
 * components through Parceler. Every field has a default, so a no-argument constructor exists for
 * both libraries. status has no SerializedName, so Gson matches the key status.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel(analyze = [FileMaster::class])
data class FileMaster(
        @SerializedName("file_id")
        var fileId:Int=0,
        @SerializedName("file_name")
        var fileName:String="",
        @SerializedName("file_checksum")
        var checksum:String="",
        @SerializedName("order_no")
        var orderNo:Int=0,
        var status:Boolean=false,
        @SerializedName("file_total")
        var fileTotal:Int=0,
        @SerializedName("lstZipFile")
        var zipFilePaths:List<ZipFileModel> = emptyList()
)
