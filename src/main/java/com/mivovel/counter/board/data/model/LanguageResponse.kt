/*
 * Gson maps one language entry here; every field has a default, so a missing key leaves an empty
 * string or zero.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

@Deprecated("")
data class LanguageResponse(
    @SerializedName("language_code")
    var code: String = "",
    @SerializedName("language_name")
    var localName: String = "",
    @SerializedName("order_no")
    var orderNo: Int = 0
)
