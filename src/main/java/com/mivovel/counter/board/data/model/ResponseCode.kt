/*
 * Open base holding return_code and return_message, both empty by default, plus a SUCCESS code
 * constant.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

open class ResponseCode(
  @SerializedName("return_code") var code: String = "",
  @SerializedName("return_message") var message: String = ""
) {
  companion object {
    const val SUCCESS = "0000"
  }
}
