/*
 * Same download request as requestSoundFile1: the source's fileId with the view model's token.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.LstFile

suspend fun DisplayBoardViewModel.requestSoundFile2(source: LstFile) =
    displayRepository.requestFileDownload(token, source.fileId)
