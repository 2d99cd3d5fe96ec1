/*
 * Wraps the JSON lang array as Lang entries, an empty list by default.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

data class LanguageDisplay (
        @SerializedName("lang")
        var lang:List<Lang> = listOf()
)
