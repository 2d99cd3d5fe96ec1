/*
 * Gson wrapper for the lstLanguage array that also extends ResponseCode, with an empty list by
 * default.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

@Deprecated("")
data class LanguageWrapper(
    @SerializedName("lstLanguage")
    var language: List<LanguageResponse> = emptyList()
): ResponseCode()
