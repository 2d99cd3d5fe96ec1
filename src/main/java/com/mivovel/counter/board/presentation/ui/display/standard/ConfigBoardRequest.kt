package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.ResponseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A failed HTTP response, or a successful one with an empty body or a code other than "0000", sets
 * the board config to null.
 */
suspend fun DisplayBoardViewModel.requestConfigBoardData(token: String, languageCode: String) {
    val response =
        withContext(Dispatchers.IO) { displayRepository.loadBoardConfig(token, languageCode) }
    if (response.isSuccessful) {
        response.body()?.apply {
            if (this.code == ResponseCode.SUCCESS) {
                response.body()?.let {
                    _observableBoardConfig.value = it
                    // The fullScreen object is read, changed and assigned back so the preference
                    // setter gets the updated value.
                    val fullScreenObject = preferences.fullScreen
                    fullScreenObject.isFullScreen = it.configResponse.isfullScreen
                    preferences.fullScreen = fullScreenObject
                }
            } else {
                _observableBoardConfig.value = null
            }
        } ?: kotlin.run {
            _observableBoardConfig.value = null
        }
    } else {
        _observableBoardConfig.value = null
    }
}
