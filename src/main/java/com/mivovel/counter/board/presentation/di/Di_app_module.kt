/*
 * Koin module that wires the app's objects. An app-wide LoggedInLifecycle sits at the root, while
 * authentication and each of the four board variants live in their own named scope. Each board
 * scope declares its own ScarletClient, WebSocketRepository and DisplayRepository. A screen must
 * open the matching scope before it resolves its view model, and closing that scope releases those
 * instances together.
 */
package com.mivovel.counter.board.presentation.di

import com.mivovel.counter.board.data.remote.ScarletClient
import com.mivovel.counter.board.data.repository.AuthRepository
import com.mivovel.counter.board.data.repository.AuthStatusRepository
import com.mivovel.counter.board.data.repository.DisplayRepository
import com.mivovel.counter.board.data.repository.WebSocketRepository
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationViewModel
import com.mivovel.counter.board.presentation.ui.auth.LoggedInLifecycle
import com.mivovel.counter.board.presentation.ui.display.Multi.MultiDisplayBoardViewModel
import com.mivovel.counter.board.presentation.ui.display.single.SingleQueueDisplayViewModel
import com.mivovel.counter.board.presentation.ui.display.singleAudio.SingleAudioQueueDisplayViewModel
import com.mivovel.counter.board.presentation.ui.display.standard.DisplayBoardViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule: Module = module {

    // A single is built once on its first request and kept for the application's lifetime, outside
    // every scope.
    single {
        LoggedInLifecycle(
            authStatusRepository = get<AuthStatusRepository>()
        )
    }

    // Scoped definitions exist once for each open scope instance, so resolving them needs an open
    // AUTH_SCOPE.
    scope(named("AUTH_SCOPE")) {
        // Repositories
        scoped { AuthRepository(get()) }

        // View Models
        viewModel { AuthenticationViewModel(androidApplication(), get<AuthRepository>()) }
    }

    // The three board types are declared again in every board scope, so two board scopes open at
    // the same time hold separate clients and repositories.
    scope(named("BOARD_SCOPE")) {
        // Connection
        scoped { ScarletClient(androidApplication(), get(), get()) }

        // Repositories
        scoped { WebSocketRepository(get()) }
        // Each get() resolves by the constructor's parameter type, looking in this scope first and
        // then in the root definitions.
        scoped { DisplayRepository(get()) }

        // View Models
        viewModel { (code : String) -> DisplayBoardViewModel(
            application = androidApplication(),
            token = code,
            displayRepository = get(),
            webSocketRepository = get()
        ) }
    }

    // The view model here destructures a String, so callers must pass the token as the first
    // injection parameter, for example parametersOf(code).
    scope(named("MULTI_BOARD_SCOPE")) {
        // Connection
        scoped { ScarletClient(androidApplication(), get(), get()) }

        // Repositories
        scoped { WebSocketRepository(get()) }
        scoped { DisplayRepository(get()) }

        // View Models
        viewModel { (code : String) -> MultiDisplayBoardViewModel(
            application = androidApplication(),
            token = code,
            displayRepository = get(),
            webSocketRepository = get()
        ) }
    }

    // Unlike the other board scopes, this scope's view model takes no injected parameter.
    scope(named("SINGLE_BOARD_SCOPE")) {
        // Connection
        scoped { ScarletClient(androidApplication(), get(), get()) }

        // Repositories
        scoped { WebSocketRepository(get()) }
        scoped { DisplayRepository(get()) }

        // View Models
        viewModel { SingleQueueDisplayViewModel(
            application = androidApplication(),
            displayRepository = get(),
            socket = get()
        ) }
    }

    // Like the standard and multi scopes, this scope's view model needs the token passed as an
    // injection parameter.
    scope(named("SINGLE_AUDIO_BOARD_SCOPE")) {
        // Connection
        scoped { ScarletClient(androidApplication(), get(), get()) }

        // Repositories
        scoped { WebSocketRepository(get()) }
        scoped { DisplayRepository(get()) }

        // View Models
        viewModel { (code : String) -> SingleAudioQueueDisplayViewModel(
            application = androidApplication(),
            token = code,
            displayRepository = get(),
            socket = get()
        ) }
    }
}
