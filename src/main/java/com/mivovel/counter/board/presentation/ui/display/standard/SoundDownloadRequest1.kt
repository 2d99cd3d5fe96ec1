/*
 * Requests a download of the LstFile's fileId through the repository, using the view model's
 * token.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.LstFile

suspend fun DisplayBoardViewModel.requestSoundFile1(source: LstFile) =
    displayRepository.requestFileDownload(token, source.fileId)
