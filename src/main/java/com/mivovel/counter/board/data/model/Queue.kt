/*
 * Gson model of one queue event: maps snake_case JSON keys to mutable fields, extends
 * EventCommand, and defaults the counter number to "-1" and the queue number to an empty string.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

/**
 * Queue data model ที่ได้รับมาจาก ห้อง event
 */
data class Queue(
  @SerializedName("command") var command: String? = null,
  @SerializedName("queue_code") var queueCode: String? = null,
  @SerializedName("counter_no") var counterNo: String? = "-1",
  @SerializedName("queue_no") var queueNo: String? = "",
  @SerializedName("sound_folder") var soundParent: String = "",
  @SerializedName("format_sound") var formatSound: String = "",
  @SerializedName("board_token") var boardToken: String = ""
) : EventCommand() {
  /**
   * Declared outside the constructor, so it is left out of equals, hashCode, copy and toString.
   */
  var isCallQueue = false
}
