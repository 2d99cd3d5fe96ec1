/*
 * Closed set of download states, so a when over it needs no else branch: BeforeDownload carries
 * the load type, Process carries process, current and total, and Done carries a nullable resource
 * and a reset flag.
 */
package com.mivovel.counter.board.data.state

import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.manager.LoadFileManager

sealed class ProcessDownloadState {
    class BeforeDownload(
        val loadFileType: LoadFileManager.LoadFileType
    ) : ProcessDownloadState()

    class Process(
        val process: Int,
        val current: Int,
        val total: Int
    ) : ProcessDownloadState()

    class Done(
        val fileResource: FileResourceResponse?,
        val isReset: Boolean
    ) : ProcessDownloadState()

    object DownloadComplete : ProcessDownloadState()
}
