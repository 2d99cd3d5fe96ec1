package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.presentation.ui.auth.AuthStatus
import com.mivovel.counter.board.util.LocalPreferences
import io.reactivex.Flowable

/**
 * The sign-in state, read from the stored login when subscribed to.
 */
class AuthStatusRepository {

    fun observeAuthStatus(): Flowable<AuthStatus> = Flowable.fromCallable {
        if (LocalPreferences().login != null) AuthStatus.LOGGED_IN else AuthStatus.LOGGED_OUT
    }
}
