/*
 * Gson-mapped, Parceler-annotated description of one zip entry; every field has a default, so
 * ZipFileModel() works with no arguments, as the Parcelable reader needs.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

import org.parceler.Parcel

@Parcel(analyze = [ZipFileModel::class])
data class ZipFileModel(
  @SerializedName("zip_id") var id: Int = 0,
  @SerializedName("zip_no") var no: Int = 0,
  @SerializedName("zip_name") var name: String = "",
  @SerializedName("zip_url") var url: String = "",
  @SerializedName("zip_checksum") var checksum: String = ""
)
