/*
 * Emits a local copy of the file a URI names, reusing the copy in the download directory when
 * loadFileManager.checkSha256 accepts it and otherwise fetching it with the manager's HTTP client.
 * The blocking call and the body write run on the IO dispatcher, and a fresh download that fails
 * the check throws UnknownSHA256Exception.
 */
package com.mivovel.counter.board.manager

import android.net.Uri
import com.mivovel.counter.board.util.UnknownSHA256Exception
import com.mivovel.counter.board.util.getSha256
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.ResponseBody
import okio.buffer
import okio.sink

/***
 *  Method for download flow
 */
internal suspend fun FlowCollector<java.io.File>.downloadFile(
    loadFileManager: LoadFileManager,
    uri: Uri,
    sha256: String
) {
    // The target is named by the URI's last path segment, so a URI without one throws
    // NullPointerException here.
    val fileDownload =
        java.io.File("${loadFileManager.downloadDir.absolutePath}/${uri.lastPathSegment!!}")
    if (loadFileManager.checkSha256(fileDownload, sha256)) {
        emit(fileDownload)
    } else {
        val request = Request.Builder()
            .url(uri.toString())
            .build()
        val response = withContext(Dispatchers.IO) {
            loadFileManager.client.newCall(request).execute()
        }

        val body: ResponseBody? = response.body
        // An unsuccessful response or missing body emits nothing and throws nothing; its
        // connection is released.
        if (response.isSuccessful && body != null) {
            val file = withContext(Dispatchers.IO) {
                saveResponseBody(fileDownload, body)
            }
            if (loadFileManager.checkSha256(fileDownload, sha256)) {
                emit(file)
            } else {
                throw UnknownSHA256Exception("Download fail checksum not match! SHA256:${getSha256(fileDownload)}")
            }
        } else {
            response.close()
        }
    }
}

/**
 * Overwrites the file with the whole body and closes the sink afterwards.
 */
private fun saveResponseBody(file: java.io.File, body: ResponseBody): java.io.File {
    file.sink().buffer().use { sink -> sink.writeAll(body.source()) }
    return file
}
