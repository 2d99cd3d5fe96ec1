/*
 * Coroutine exception handler that only logs each uncaught exception through Timber, registered
 * under whichever context key the caller passes in.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import timber.log.Timber

class DisplayBoardExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception)
    }
}
