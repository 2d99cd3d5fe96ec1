/*
 * Koin hands out one shared AuthStatusRepository instance to every consumer.
 */
package com.mivovel.counter.board.data.di

import com.mivovel.counter.board.data.repository.AuthStatusRepository
import org.koin.dsl.module

val repoModule = module {
    single { AuthStatusRepository() }
}
