/*
 * Fetches one ads file: invoking it inside a coroutine scope asks the view model's display
 * repository for the file, using the view model's token and the file's id.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.LstFile

import kotlinx.coroutines.CoroutineScope

class DisplayBoardAdsFileDownload(private val source: LstFile, private val body: FileResourceResponse, private val viewModel: DisplayBoardViewModel) {
    suspend operator fun CoroutineScope.invoke() =
        viewModel.displayRepository.requestFileDownload(viewModel.token, source.fileId)
}
