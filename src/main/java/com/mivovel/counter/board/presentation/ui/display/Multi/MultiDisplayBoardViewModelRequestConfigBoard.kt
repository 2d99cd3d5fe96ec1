/*
 * Loads the board config on the IO dispatcher, then publishes it to _observableBoardConfig back on
 * the caller's context. It is published only when the HTTP call succeeds and the body's code is
 * ResponseCode.SUCCESS. In that case the config's full-screen flag is also copied into
 * preferences; every other outcome publishes null.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import com.mivovel.counter.board.data.model.ResponseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun MultiDisplayBoardViewModel.requestConfigBoardCoroutine(
        token: String,
        langCode: String) {

    val response = withContext(Dispatchers.IO) {
        displayRepository.loadBoardConfig(token, langCode)
    }

    // A failed HTTP response publishes null, as other codes and an empty body do.
    if (response.isSuccessful) {
        response.body()?.let {
            if (it.code == ResponseCode.SUCCESS) {
                response.body()?.let { boardConfig ->
                    _observableBoardConfig.value = boardConfig
                    // The fullScreen object is read, changed and then assigned back, so the
                    // preferences setter receives the updated flag.
                    val mFullScreen = preferences.fullScreen
                    mFullScreen.isFullScreen = boardConfig.configResponse.isfullScreen
                    preferences.fullScreen = mFullScreen
                }
            } else {
                _observableBoardConfig.value = null
            }
        } ?: let {
            _observableBoardConfig.value = null
        }
    } else {
        _observableBoardConfig.value = null
    }
}
