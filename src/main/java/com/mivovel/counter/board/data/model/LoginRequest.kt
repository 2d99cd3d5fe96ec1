/*
 * Login payload; with no SerializedName, the property names are the JSON keys.
 */
package com.mivovel.counter.board.data.model

class LoginRequest(

    var login_name: String? = null,
    var password: String? = null,
    var board_token: String? = null,
    var language_code: String? = null

)
