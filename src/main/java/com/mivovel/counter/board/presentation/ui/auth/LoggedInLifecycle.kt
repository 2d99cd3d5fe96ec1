/*
 * Turns login status into a Scarlet lifecycle: each status the repository emits becomes Started or
 * Stopped and is fed into a registry, which answers every Lifecycle call through delegation.
 */
package com.mivovel.counter.board.presentation.ui.auth

import com.mivovel.counter.board.data.repository.AuthStatusRepository
import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.lifecycle.LifecycleRegistry

class LoggedInLifecycle private constructor(authStatusRepository: AuthStatusRepository,
                                            private val lifecycleRegistry: LifecycleRegistry) : Lifecycle by lifecycleRegistry {

    init {
        authStatusRepository
            .observeAuthStatus()
            .map {
                when (it) {
                    AuthStatus.LOGGED_IN -> Lifecycle.State.Started
                    AuthStatus.LOGGED_OUT -> Lifecycle.State.Stopped.WithReason()
                }
            }
            .subscribe(lifecycleRegistry)
    }

    /**
     * This public constructor creates a fresh registry, so each instance owns its own lifecycle
     * state.
     */
    constructor(authStatusRepository: AuthStatusRepository) : this(authStatusRepository, LifecycleRegistry())
}
