/*
 * Loads the board config for a token and language and publishes the body when its code equals
 * ResponseCode.SUCCESS. A null body or any other code publishes null instead.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import com.mivovel.counter.board.data.model.ResponseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SingleAudioQueueDisplayViewModel.requestConfigBoard(token: String, languageCode: String) {
    // Only the repository call runs on Dispatchers.IO. The value assignments below run after
    // control returns to the caller's context.
    val response = withContext(Dispatchers.IO) {
        displayRepository.loadBoardConfig(token, languageCode)
    }
    if (response.isSuccessful) {
        if (response.body()!=null) {
            // "0000" marks a successful board config response
            if (response.body()!!.code == ResponseCode.SUCCESS) {
                response.body()?.let {
                    _observableBoardConfig.value = it
                }
            } else {
                _observableBoardConfig.value = null
            }
        }else{
            _observableBoardConfig.value = null
        }
    }
}
