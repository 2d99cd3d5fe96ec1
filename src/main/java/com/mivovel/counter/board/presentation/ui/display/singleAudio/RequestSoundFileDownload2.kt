/*
 * Asks the repository to download a file by its fileId, using the view model's token.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import com.mivovel.counter.board.data.model.LstFile

suspend fun SingleAudioQueueDisplayViewModel.requestSoundFileDownload2(fileInfo: LstFile) = displayRepository.requestFileDownload(
    token, fileInfo.fileId
)
