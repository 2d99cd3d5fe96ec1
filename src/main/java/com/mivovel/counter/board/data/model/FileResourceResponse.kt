/*
 * Holds the lstFile list read from JSON key lstFile, empty by default, parcelable through
 * Parceler.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel(analyze = [FileResourceResponse::class])
data class FileResourceResponse(
        @SerializedName("lstFile") var lstFile: List<LstFile> = listOf()
) : ResponseCode()
