/*
 * A sealed set of login screen states: a loading flag, a successful response, a failure with an
 * optional cause, and an app-restart signal.
 */
package com.mivovel.counter.board.presentation.ui.auth

import com.mivovel.counter.board.data.model.LoginResponse

sealed class LoginState {

    class LoginLoading(var isLoading : Boolean) : LoginState()

    class LoginSuccess(val response : LoginResponse) : LoginState()

    class Fail(val throwable : Throwable?) : LoginState()

    object RestartApp : LoginState()

}
