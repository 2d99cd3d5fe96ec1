/*
 * Drives LoadFileManager against a MockWebServer that serves zip archives built in memory, and
 * checks what lands in the Unzip_File folder. A listener records the folder reported on success
 * and the message of each retry. Each test enqueues the server's answers in order and then runs
 * one load of pack.zip to completion under a timeout. The checksums handed to the manager decide
 * whether it extracts, fetches again or throws.
 */
package com.mivovel.counter.board.manager

import android.net.Uri
import com.mivovel.counter.board.data.model.FileDownload
import com.mivovel.counter.board.data.model.Zip
import com.mivovel.counter.board.util.UnknownSHA256Exception
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LoadFileManagerTest {

    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val unzip = app.getExternalFilesDir("Unzip_File")!!
    private val attempts = mutableListOf<String?>()
    private var extracted: String? = null

    private val listener = object : LoadFileManager.ProgressListener {
        override fun setup(loadFileType: LoadFileManager.LoadFileType) {}
        override fun onProgress(process: Int, current: Int, total: Int) {}
        override fun onSuccess(fileId: Int, path: String) { extracted = path }
        override fun onAttempt(message: String?, attempt: Long) { attempts += message }
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopKoin()
    }

    /**
     * Packs the given name and text pairs, in order, into an in-memory zip.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    /** Loads pack.zip whose sha256 is [good]'s (the package's too, unless [pack]) while the server answers with [served] in turn. */
    private fun load(good: ByteArray, vararg served: ByteArray, pack: String? = null) {
        served.forEach { server.enqueue(MockResponse().setBody(Buffer().write(it))) }
        // Lower-case hex SHA-256, the same form getSha256 gives.
        val sha = MessageDigest.getInstance("SHA-256").digest(good).joinToString("") { "%02x".format(it) }
        val uri = Uri.parse(server.url("/files/zip/1/pack.zip").toString())
        // The zip's own checksum is always the good one; only the package checksum can be replaced
        // through pack. The timeout ends a load that keeps refetching, so the test does not hang.
        runBlocking { withTimeout(15_000) { LoadFileManager(app, FileDownload(1, "pack.zip", pack ?: sha, listOf(Zip("pack.zip", sha, uri))), listener).loadAndExtractFile() } }
    }

    @Test
    fun aPackIsExtractedInsideTheTargetFolderOnlyAndItsZipRemoved() {
        // The second entry's path climbs out of the target folder. After the load nothing exists
        // beside that folder, and the downloaded zip is gone from Download_File.
        val pack = zip("pack/a.txt" to "A", "../outside.txt" to "X")
        load(pack, pack)

        assertEquals(unzip.absolutePath, extracted)
        assertEquals("A", File(unzip, "pack/a.txt").readText())
        assertFalse(File(unzip.parentFile, "outside.txt").exists())
        assertFalse(File(app.getExternalFilesDir("Download_File"), "pack.zip").exists())
    }

    @Test
    fun aZipWhoseChecksumDiffersIsFetchedAgainAndNotExtracted() {
        val pack = zip("ad.mp4" to "video")
        // The first answer has other bytes, so its checksum fails. One attempt is reported with
        // the zip's name, a second request gets the good bytes, and those are what is extracted.
        load(pack, zip("ad.mp4" to "broken"), pack)

        assertEquals(listOf("pack.zip"), attempts)
        assertEquals(2, server.requestCount)
        assertEquals("video", File(unzip, "ad.mp4").readText())
    }

    @Test
    fun aZipThatMissesThePackageChecksumFailsAtOnceAndIsNotExtracted() {
        val pack = zip("ad.mp4" to "video")

        // With a package checksum that no served zip matches, load throws UnknownSHA256Exception,
        // no success is reported and nothing is extracted.
        assertThrows(UnknownSHA256Exception::class.java) { load(pack, pack, pack = "0".repeat(64)) }
        assertEquals(null, extracted)
        assertFalse(File(unzip, "ad.mp4").exists())
    }
}
