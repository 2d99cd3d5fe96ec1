package com.mivovel.counter.board.manager

import com.mivovel.counter.board.util.UnknownSHA256Exception
import com.mivovel.counter.board.util.getSha256
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor
import org.apache.commons.io.FilenameUtils
import timber.log.Timber

/**
 *  Extracts the archive into the unzip directory while reporting progress.
 *  A single-entry archive is renamed after the download and its checksum verified;
 *  otherwise the unzip directory itself is returned.
 */
internal fun outputUnzipFile(
    loadFileManager: LoadFileManager,
    fileUnzip: File,
    sha256: String
): File {
    val zFile = ZipFile(fileUnzip)
    // With isRunInThread, extractAll returns at once and the monitor below reports progress.
    zFile.isRunInThread = true
    zFile.extractAll(loadFileManager.unzipDir.absolutePath)

    val progressMonitor = zFile.progressMonitor
    var filename: String? = null
    // Loops until extraction finishes; the last file name seen is used for a single-entry archive.
    while (progressMonitor.state != ProgressMonitor.State.READY) {
        filename = progressMonitor.fileName
        loadFileManager.progressListener.onProgress(progressMonitor.percentDone, -1, -1)
    }
    // An archive that finished before the first check is read from the monitor, which keeps the
    // last file name once it is ready.
    filename = filename ?: progressMonitor.fileName
    Timber.d("fileHeaders: ${zFile.fileHeaders.map { it.fileName }}")

    // Several entries return the whole directory, unchecked.
    val resultFile = if (zFile.fileHeaders.size > 1) {
        loadFileManager.unzipDir
    } else {
        val extFilename = FilenameUtils.getExtension(filename)
        var outFile = java.io.File(filename!!)
        // The entry is renamed to the download's filename plus its own extension.
        if (extFilename.isNotEmpty()) {
            val fileWithExt = java.io.File(
                loadFileManager.unzipDir.absolutePath,
                "${loadFileManager.fileDownload.filename}.$extFilename"
            )
            if (outFile.exists()) outFile.renameTo(fileWithExt)
            outFile = fileWithExt
        }
        if (loadFileManager.checkSha256(outFile, sha256)) {
            outFile
        } else {
            throw UnknownSHA256Exception("Download fail checksum not match! SHA256:${getSha256(outFile)}")
        }
    }
    // Reached only on success; a checksum mismatch throws first and keeps the download.
    loadFileManager.deleteFileDownload()
    return resultFile
}
