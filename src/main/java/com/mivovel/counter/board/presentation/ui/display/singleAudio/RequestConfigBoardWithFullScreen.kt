/*
 * Fetches the board config, publishes it, and copies its full-screen flag into preferences. Every
 * failure branch publishes null and leaves the preferences unchanged.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import com.mivovel.counter.board.data.model.ResponseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Like requestConfigBoard, but a successful config also copies configResponse.isfullScreen into
 * preferences. An unsuccessful HTTP response publishes null.
 */
suspend fun SingleAudioQueueDisplayViewModel.requestConfigBoardWithFullScreen(token: String, languageCode: String) {
    // Loading happens on Dispatchers.IO. Publishing and the preference write happen back on the
    // caller's context.
    val response = withContext(Dispatchers.IO) {
        displayRepository.loadBoardConfig(token, languageCode)
    }
    if (response.isSuccessful) {
        if (response.body()!=null) {
            // "0000" marks a successful board config response
            if (response.body()!!.code == ResponseCode.SUCCESS) {
                response.body()?.let {
                    _observableBoardConfig.value = it
                    // Changes the stored fullScreen object in place and then assigns it back, so
                    // that the preferences property setter is called with the updated object.
                    preferences.fullScreen = preferences.fullScreen.apply {
                        isFullScreen = it.configResponse.isfullScreen
                    }
                }
            } else {
                _observableBoardConfig.value = null
            }
        }else{
            _observableBoardConfig.value = null
        }
    } else {
        _observableBoardConfig.value = null
    }
}
