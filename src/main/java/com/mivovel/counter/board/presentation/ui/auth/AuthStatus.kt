/*
 * Two-value enum marking whether a user is logged in or logged out.
 */
package com.mivovel.counter.board.presentation.ui.auth

enum class AuthStatus {
    LOGGED_IN,
    LOGGED_OUT
}
