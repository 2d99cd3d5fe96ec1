/*
 * Describes one language entry from JSON, with code, display name, link and version, each
 * defaulting when its key is missing.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

data class Lang (
        @SerializedName("language_code")
        var languageCode:String ="",
        @SerializedName("language_name")
        var languageName:String ="",
        @SerializedName("link")
        var link:String = "",
        @SerializedName("version")
        var version:String = ""
)
