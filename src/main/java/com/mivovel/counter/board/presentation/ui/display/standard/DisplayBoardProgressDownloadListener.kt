/*
 * Turns LoadFileManager download callbacks into ProcessDownloadState updates on the view model and
 * records finished files. Setup and success set the state value directly, while progress posts it
 * instead. A success first fills in the matching file's path, then reports Done once every ADS
 * file has a path, then marks the file as cached and drops a finished wrapper from the download
 * queue.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager

import com.mivovel.counter.board.util.FileType
import java.io.File
import timber.log.Timber

class DisplayBoardProgressDownloadListener(private val viewModel: DisplayBoardViewModel) : LoadFileManager.ProgressListener {
    override fun setup(loadFileType: LoadFileManager.LoadFileType) {
        Timber.d("setup:$loadFileType")
        viewModel._observableProcessDownloadState.value = ProcessDownloadState.BeforeDownload(loadFileType)
    }

    override fun onAttempt(message: String?, attempt: Long) {

    }

    override fun onProgress(process: Int, current: Int, total: Int) {
        viewModel._observableProcessDownloadState.postValue(ProcessDownloadState.Process(process, current, total))
    }

    override fun onSuccess(fileId: Int, path: String) {
        // Ads completion is reported once: after downloadAdsComplete becomes true, later successes
        // skip this block and only update the cache and state below.
        if (!viewModel.downloadAdsComplete) {
            viewModel.adsFileResource?.let { body ->
                val indexFile = body.lstFile.indexOfFirst { e -> e.fileId == fileId }
                // A fileId not found in lstFile leaves the list unchanged. A folder path (from
                // LoadFileManager) points at its file named after fileSource.
                if (indexFile != -1) body.lstFile[indexFile].pathSource = File(path).listFiles()
                    ?.firstOrNull { f -> f.name.contains(body.lstFile[indexFile].fileSource, true) }?.absolutePath ?: path
            }
            // Done fires only when no ADS entry still has an empty pathSource; for example, three
            // ADS files with one still empty give a count of 1 and no Done.
            viewModel.adsFileResource?.let { body ->
                val isSuccess =
                    body.lstFile.filter { e -> e.fileType == FileType.ADS }.count { e -> e.pathSource == "" } == 0
                val count = body.lstFile.filter { e -> e.fileType == FileType.ADS }.count { e -> e.pathSource == "" }
                Timber.d("isSuccess:$isSuccess  count:$count ${body.lstFile.filter { e -> e.fileType == FileType.ADS }
                    .map { f -> f.pathSource }}")
                if (isSuccess) {
                    viewModel.downloadAdsComplete = true
                    viewModel._observableProcessDownloadState.value = ProcessDownloadState.Done(body, viewModel.isReset)
                    // isReset is handed to Done and then cleared, so a later completion does not
                    // carry it again.
                    viewModel.isReset = false
                }
            }
        }
        // The cached-id map is read, changed and assigned back through the preferences setter, so
        // the new entry is stored and not just changed in memory.
        viewModel.currentFileDownloadWrapper?.let { fileWrapper ->
            val cacheFileId = viewModel.preferences.cacheFileId
            cacheFileId[fileId] = true
            viewModel.preferences.cacheFileId = cacheFileId
            // The wrapper's files load in order: after its last one the finished wrapper leaves
            // the queue and the remaining queue is persisted.
            if (fileWrapper.fileMaster.lastOrNull()?.fileId == fileId) {
                viewModel.cacheFileDownloadData.remove(fileWrapper)
                viewModel.preferences.cacheFileDownload = viewModel.cacheFileDownloadData
            }
        }
        // DownloadComplete follows every success, after any Done above, so for the last ads file
        // observers see Done first.
        viewModel._observableProcessDownloadState.value = ProcessDownloadState.DownloadComplete
        Timber.d("onSuccess:$fileId $path")
    }
}
