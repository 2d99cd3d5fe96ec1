/*
 * Unzips the archive at the given path on the IO dispatcher and emits the extracted result, while
 * a path that is not an existing regular file emits nothing.
 */
package com.mivovel.counter.board.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 *  Method for extract flow
 */
suspend fun FlowCollector<java.io.File>.extractFile(
    loadFileManager: LoadFileManager,
    pathFileUnzip: String,
    sha256: String
) {
    val fileUnzip = java.io.File(pathFileUnzip)
    if (fileUnzip.isFile) {
        val result: java.io.File = withContext(Dispatchers.IO) {
            outputUnzipFile(loadFileManager, fileUnzip, sha256)
        }
        emit(result)
    }
}
