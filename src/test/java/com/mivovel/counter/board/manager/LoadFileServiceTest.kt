/*
 * Runs LoadFileService end to end against a local BoardService. The test signs in through the
 * app's ApiService and asks for three downloads. It marks one download as done and one as pending
 * in LocalPreferences, then starts the service with the other two. The main looper is pumped one
 * task at a time until the service stops itself, and the foreground notification's title is
 * sampled after each task. Afterwards the test checks the cached ids and the pending list, the
 * extracted files and the titles seen. It also checks that stopLoadFileService stops the service
 * only when ActivityManager reports it running.
 */
package com.mivovel.counter.board.manager

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.os.Looper
import boardservice.BoardService
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.RequestFileDownload
import com.mivovel.counter.board.data.remote.ApiService
import com.mivovel.counter.board.util.LocalPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadFileServiceTest {

    /**
     * Started in a field initializer, so each test instance gets its own server, which tearDown
     * shuts down.
     */
    private val service = BoardService().apply { start() }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        service.shutdown()
        stopKoin()
    }

    /**
     * Loads the service's Koin module so the ApiService the app resolves talks to it. It then
     * signs in as test_normal and requests each id's download with that token. A call with no body
     * fails on the !! operator.
     */
    private fun reqFileDownload(vararg ids: Int): List<FileDownloadWrapper> = runBlocking {
        loadKoinModules(service.koinModule())
        val api = GlobalContext.get().koin.get<ApiService>().api
        val account = service.accounts.first { it.loginName == "test_normal" }
        val token = api.login(LoginRequest(account.loginName, account.password, account.boardToken)).body()!!.token
        ids.map { api.requestFileDownload(token, RequestFileDownload(it)).body()!! }
    }

    @Test
    fun downloadsWhatIsNotDoneThenStops() {
        val (ad, banner, sound) = reqFileDownload(101, 103, 201)
        val preferences = LocalPreferences()
        // The banner is stored as a pending download and 201 as already loaded. The asserts below
        // expect the first to be fetched and the second skipped, so its en_female pack is never
        // extracted.
        preferences.cacheFileDownload = listOf(banner)
        preferences.cacheFileId = hashMapOf(201 to true)

        app.startLoadFileService(FileDownloadWrapper(ad.fileMaster + sound.fileMaster))
        // Started as ActivityThread does, without the controller's idling, so the loop below sees each step
        val intent = shadowOf(app).nextStartedService
        val loadFileService = Robolectric.buildService(LoadFileService::class.java, intent).get()
        loadFileService.onCreate()
        loadFileService.onStartCommand(intent, 0, 1)
        val titles = HashSet<String>()
        fun title() = "${shadowOf(loadFileService).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE)}"
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 60_000
        // Each pass runs a single main-looper task and records the title, and the short sleep lets
        // background work post its next step. The loop gives up after 60 seconds, and the
        // assertion below then fails.
        while (!shadowOf(loadFileService).isStoppedBySelf && System.currentTimeMillis() < end) {
            looper.runOneTask()
            titles += title()
            Thread.sleep(2)
        }
        assertTrue(shadowOf(loadFileService).isStoppedBySelf)

        assertEquals(mapOf(101 to true, 103 to true, 201 to true), preferences.cacheFileId)
        assertEquals(emptyList<FileDownloadWrapper>(), preferences.cacheFileDownload)
        val unzipped = app.getExternalFilesDir("Unzip_File")!!
        assertTrue(File(unzipped, "ad_1.mp4").isFile && File(unzipped, "banner_1.png").isFile)
        assertFalse(File(unzipped, "en_female").exists())
        val loading = app.getString(R.string.display_txt_loading_data)
        // At least one sampled title must read the loading text, a percentage, and then (0/1
        // files).
        assertTrue("$titles", titles.any { Regex("$loading \\d+%\\(0/1 files\\)").matches(it) })
        assertEquals(app.getString(R.string.txt_loading_complete), title())

        // With no running service listed, stopLoadFileService sends no stop. Once ActivityManager
        // lists LoadFileService, the same call stops it.
        app.stopLoadFileService()
        assertNull(shadowOf(app).nextStoppedService)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            this.service = ComponentName(app, LoadFileService::class.java)
        }))
        app.stopLoadFileService()
        assertEquals(ComponentName(app, LoadFileService::class.java), shadowOf(app).nextStoppedService.component)
    }
}
