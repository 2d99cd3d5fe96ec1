/*
 * Login reply that Gson reads, mapping snake_case keys to camelCase through SerializedName and
 * extending ResponseCode; amountChannel is an Int, so an absent key reads as zero.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

class LoginResponse (

        var token: String,
        var name: String,
        @SerializedName("incorrect_field")
        var incorrectField: String,
        var location: String,
        @SerializedName("monitor_type")
        var monitorType: String,
        @SerializedName("amount_channel")
        var amountChannel: Int = 0

): ResponseCode()
