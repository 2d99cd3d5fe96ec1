/*
 * String keys that tag which login field failed; each value is a field name.
 */
package com.mivovel.counter.board.util

object Auth {
    const val USERNAME_FAIL = "login_name"
    const val PASSWORD_FAIL = "password"
    const val BOARD_TOKEN_FAIL = "board_token"
}
