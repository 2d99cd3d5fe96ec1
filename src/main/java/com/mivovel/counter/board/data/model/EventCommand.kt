/*
 * Base payload carrying the "event_command" string, empty by default, which subclasses extend with
 * their data.
 */
package com.mivovel.counter.board.data.model

import com.google.gson.annotations.SerializedName

open class EventCommand(
    @SerializedName(value = "event_command")
    var eventCommand:String = ""
)
