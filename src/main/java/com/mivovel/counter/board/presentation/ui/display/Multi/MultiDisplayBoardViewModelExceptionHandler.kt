/*
 * Logs every uncaught coroutine exception through Timber and does nothing more; it is stored in
 * the coroutine context under whatever key the caller passes.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import timber.log.Timber

class MultiDisplayBoardViewModelExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception)
    }
}
