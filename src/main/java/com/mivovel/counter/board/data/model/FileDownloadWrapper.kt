/*
 * Holds the fileMaster list read from JSON key lstMasterFile, made parcelable through Parceler.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel(analyze = [FileDownloadWrapper::class])
data class FileDownloadWrapper
    (
    @SerializedName("lstMasterFile") var fileMaster: List<FileMaster> =   listOf()
) : ResponseCode()
