/*
 * Response body carrying the board configuration under the "detail" key and extending
 * ResponseCode.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

class BoardConfigWrapper(
    @SerializedName("detail")
    var configResponse:BoardConfigResponse
):ResponseCode()
