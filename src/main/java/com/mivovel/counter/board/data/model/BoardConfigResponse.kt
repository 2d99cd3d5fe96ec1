/*
 * Holds the board's display settings as parsed from JSON by Gson: image references, colour strings
 * for header, queue and counter labels and backgrounds in normal and active states, a full-screen
 * flag, a location and label texts. Every parameter has a default, so Kotlin provides a
 * no-argument constructor and keys missing from the JSON keep the values given here.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

/**
 * Colours are hex strings such as "#D50000". location has no SerializedName, so its JSON key is
 * the field name itself.
 */
class BoardConfigResponse(

    @SerializedName("logo_img")
    var logo: String = "",

    @SerializedName("bg_img")
    var backgroundImage: String = "",

    @SerializedName("lbl_head_color")
    var labelHeadColor: String = "#ffffff",

    @SerializedName("lbl_queue_color")
    var labelQueueColor: String = "#212121",

    @SerializedName("bg_queue_color")
    var backgroundQueueColor: String = "#EEEEEE",

    @SerializedName("bg_active_queue_color")
    var backgroundActiveQueueColor: String = "#EEEEEE",

    @SerializedName("bg_counter_color")
    var backgroundCounterColor: String = "#ffffff",

    @SerializedName("bg_active_counter_color")
    var backgroundActiveCounterColor: String = "#D50000",

    @SerializedName("lbl_active_queue_color")
    var labelActiveQueueColor: String = "#212121",

    @SerializedName("lbl_counter_color")
    var labelCounterColor: String = "#212121",

    @SerializedName("lbl_active_counter_color")
    var labelActiveCounterColor: String = "#ffffff",

    @SerializedName("is_full_screen")
    var isfullScreen: Boolean = false,

    var location: String = "",

    @SerializedName("lbl_counter_text")
    var counterText: String = "",

    @SerializedName("lbl_queue_text")
    var queueText: String = "",

    @SerializedName("img_banner")
    var imgBanner: String = ""

    )
