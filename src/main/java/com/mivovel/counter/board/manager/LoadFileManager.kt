/*
 * Downloads every archive listed in a FileDownload through OkHttp, checks each one's SHA-256, then
 * unpacks the first .zip into the extract directory and reports progress through ProgressListener.
 * loadAndExtractFile runs the steps in order: executeFile for each entry in list order, then
 * extractFile once. A network interceptor wraps each response body so that every read feeds
 * progressDownloadListener, which offsets the percentage by currentDownload. Network failures and
 * checksum mismatches during download are retried with no attempt limit after a three-second
 * pause.
 */
package com.mivovel.counter.board.manager

import android.content.Context
import android.net.Uri
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.util.Directory
import com.mivovel.counter.board.util.UnknownSHA256Exception
import com.mivovel.counter.board.util.getSha256
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import okio.sink
import timber.log.Timber

@Suppress("BlockingMethodInNonBlockingContext")
class LoadFileManager(
    context: Context,
    internal val fileDownload: FileDownload,
    internal val progressListener: ProgressListener
) {

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so construction
     * throws in that case.
     */
    internal val downloadDir = context.getExternalFilesDir(Directory.DOWNLOAD_FILE)!!
    internal val unzipDir = context.getExternalFilesDir(Directory.EXTRACT_FILE)!!

    private val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    /**
     * Every call made through this client gets its body wrapped, so progress is counted on the
     * bytes as they are read from the network.
     */
    internal val client = OkHttpClient.Builder()
        .addInterceptor(logging)
        .addNetworkInterceptor { chain ->
            val originalResponse = chain.proceed(chain.request())
            originalResponse.newBuilder()
                .body(ProgressResponseBody(originalResponse.body!!, progressDownloadListener))
                .build()
        }.build()

    /**
     * Count of downloads that passed their checksum, used as a 100-point offset so overall
     * progress runs from 0 to zip.size*100; the second file (value 1) at 40% reports 140.
     */
    private var currentDownload: Int = 0
    private val handler = CoroutineExceptionHandler { _, exception ->
        Timber.e(exception)
    }

    interface ProgressListener {
        fun setup(loadFileType: LoadFileType)
        fun onProgress(process: Int, current: Int, total: Int)
        fun onSuccess(fileId: Int, path: String)
        fun onAttempt(message: String?, attempt: Long)
    }

    private class ProgressResponseBody(
        private val responseBody: ResponseBody,
        val progressListener: ProgressListener
    ) : ResponseBody() {

        override fun contentLength(): Long = responseBody.contentLength()
        override fun contentType(): MediaType? = responseBody.contentType()

        override fun source(): BufferedSource = source(responseBody.source()).buffer()

        private fun source(source: Source): Source = object : ForwardingSource(source) {
            private var totalBytesRead = 0L

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // Called on every read, including the final one that returns -1 with done true;
                // the contentLength passed on may be -1 when the server sends no length.
                progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                return bytesRead

            }
        }

        interface ProgressListener {
            fun update(bytesRead: Long, contentLength: Long, done: Boolean)
            fun successfully(pathFile: String)
        }

    }

    private val progressDownloadListener = object : ProgressResponseBody.ProgressListener {
        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
            // An unknown length skips reporting entirely; a known one, such as 500 of 2000 bytes,
            // gives 25 before the offset is added.
            if (contentLength != -1L) {
                val total = fileDownload.zip.size
                val process = (100 * bytesRead / contentLength).toInt()
                progressListener.onProgress(process + (currentDownload * 100), currentDownload, total)
            }
        }

        // The path is ignored. This runs only after a checksum passes, so a retried file keeps its
        // offset while its byte count restarts from zero.
        override fun successfully(pathFile: String) {
            currentDownload++
        }
    }

    /**
     * The extract phase uses the archive checksum fileDownload.sha256, not the per-entry ones. If
     * no entry's last path segment ends with .zip, nothing is extracted and onSuccess is never
     * called.
     */
    suspend fun loadAndExtractFile() {
        Timber.d("start Download")
        progressListener.setup(LoadFileType.DOWNLOAD_FILE)
        progressListener.onProgress(0, 0, fileDownload.zip.size)
        fileDownload.zip.forEach {
            Timber.d(it.toString())
            executeFile(it.uri, it.sha256)
        }
        Timber.d("end Download")

        progressListener.setup(LoadFileType.EXTRACT_FILE)
        progressListener.onProgress(0, -1, -1)
        fileDownload.zip.firstOrNull { f -> f.uri.lastPathSegment?.takeIf { s -> s.endsWith(".zip") } != null }
            ?.let { z ->
                val pathFileUnzip = "${downloadDir.path}/${z.uri.lastPathSegment}"
                extractFile(pathFileUnzip, fileDownload.sha256)
            }
    }

    @Throws
    internal fun checkSha256(file: File, checksum: String): Boolean {
        return if (file.isFile) {
            (getSha256(file).toUpperCase() == checksum.toUpperCase()).also { b ->
                if (!b) file.delete()
            }
        } else {
            false
        }
    }

    /**
     * The flow is cold, so each retry reruns the whole block: a new request is made and the same
     * output file is written again.
     */
    private suspend fun executeFile(uri: Uri, sha256: String) = flow {
        val request = Request.Builder().url(uri.toString()).build()
        val body = client.newCall(request).execute().body!!
        val outputFile = File("${downloadDir.path}/${uri.lastPathSegment}")
        val file = withContext(Dispatchers.IO) {
            // Okio's file sink overwrites rather than appends, and writeAll pulls through
            // ProgressResponseBody, which drives the progress updates.
            outputFile.sink().buffer().use { sink ->
                sink.writeAll(body.source())
                outputFile
            }
        }
        // A mismatching checksum is retried by checkCauseRetry.
        if (!checkSha256(file, sha256)) throw UnknownSHA256Exception(file.name)
        emit(file)
    }
        .retryWhen { cause, attempt -> checkCauseRetry(cause, attempt) }
        .collect { file ->
            progressDownloadListener.successfully(file.absolutePath)
        }

    private suspend fun extractFile(pathFileUnzip: String, sha256: String) = flow {
        val zipFile = File(pathFileUnzip)
        if (!checkSha256(zipFile, sha256)) throw UnknownSHA256Exception(zipFile.name)
        withContext(Dispatchers.IO) {
            ZipFile(zipFile).use { zip ->
                val rootPath = unzipDir.canonicalPath + File.separator
                zip.entries().asSequence().forEach { entry ->
                    val target = File(unzipDir, entry.name)
                    // Entries that would land outside the target directory are skipped.
                    if (!target.canonicalPath.startsWith(rootPath)) return@forEach
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        }
                    }
                }
            }
        }
        // Downloaded archives are removed only after every entry has been written, and the extract
        // directory is what onSuccess receives.
        deleteFileDownload()
        emit(unzipDir)
    }
        // A mismatch here has deleted the zip, so it is thrown, not retried.
        .retryWhen { cause, attempt -> cause !is UnknownSHA256Exception && checkCauseRetry(cause, attempt) }
        .collect { file ->
            progressListener.onSuccess(fileDownload.fileId, file.absolutePath)
        }

    /**
     * A file is deleted when its name appears, ignoring case, inside some entry's filename; other
     * files in the directory are kept.
     */
    internal fun deleteFileDownload() {
        downloadDir.listFiles()?.forEach { file ->
            fileDownload.zip.firstOrNull { it.filename.contains(file.name, true) }?.let { file.delete() }
        }
    }

    /**
     * onAttempt is reported for every failure, even one that is not retried. Returning false lets
     * the exception escape collect to the caller.
     */
    private suspend fun checkCauseRetry(cause: Throwable, attempt: Long): Boolean {
        progressListener.onAttempt(cause.message, attempt)
        val retry = (cause is UnknownHostException) || (cause is InterruptedIOException) || (cause is SocketException) || (cause is UnknownSHA256Exception)
        if (retry) delay(3_000L)
        return retry
    }

    enum class LoadFileType {
        DOWNLOAD_FILE, EXTRACT_FILE
    }
}
