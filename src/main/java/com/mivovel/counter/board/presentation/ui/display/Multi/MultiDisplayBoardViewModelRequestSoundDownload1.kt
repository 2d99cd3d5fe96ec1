/*
 * Requests a download of the file's fileId with the view model's token, returning the repository
 * result.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import com.mivovel.counter.board.data.model.LstFile

public suspend fun MultiDisplayBoardViewModel.requestSoundDownload1(file: LstFile) =
    displayRepository.requestFileDownload(this.token, file.fileId)
