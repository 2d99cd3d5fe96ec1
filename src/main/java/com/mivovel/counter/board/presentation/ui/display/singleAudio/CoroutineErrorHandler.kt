/*
 * Logs any exception that reaches this coroutine handler through Timber and sets the view model's
 * board config to null, so observers see the same null that a rejected config request publishes.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import timber.log.Timber

/**
 * The caller supplies the context key.
 */
class CoroutineErrorHandler(key: CoroutineContext.Key<*>, private val viewModel: SingleAudioQueueDisplayViewModel)
    : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception)
        viewModel._observableBoardConfig.value = null
    }
}
