/*
 * Checks the standard board's ads against the board service. The first test covers the ads and a
 * sound pack being downloaded, extracted and played in turn, with the ProcessDownloadState events
 * posted on the EventBus, and then the ad list being reordered, extended and emptied. The second
 * follows the full-screen countdown and the ad's place travelling through the activity's intent
 * and result. The third checks that the ads are muted for a call. Time is moved on with the main
 * looper's clock.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.mivovel.counter.board.presentation.ui.display.BoardTest
import com.mivovel.counter.board.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager.LoadFileType
import com.mivovel.counter.board.presentation.ui.ads.AdsFullScreenActivity
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.widget.AdsPlayerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DisplayBoardAdsTest : BoardTest() {

    /**
     * Subscribers in the default thread mode run on the posting thread, so this list is filled
     * from whatever thread posts while the test thread reads it; a copy-on-write list lets both go
     * on without locks.
     */
    private val states = CopyOnWriteArrayList<ProcessDownloadState>()

    @Subscribe
    fun onState(state: ProcessDownloadState) {
        states += state
    }

    /**
     * Runs after every test, also those that never registered; greenrobot EventBus only logs a
     * warning then.
     */
    @After
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    /** The ad index, window and position that an intent carries between the board and the full-screen ads. */
    private fun Intent.place(): List<Number> = listOf(
        getIntExtra(AdsFullScreenActivity.EXTRA_INDEX_ADS, -1), getIntExtra(AdsFullScreenActivity.EXTRA_CURRENT_WINDOWS, -1),
        getLongExtra(AdsFullScreenActivity.EXTRA_PLAY_BACK_POSITION, -1)
    )

    /**
     * Gives null when the view has no player or no current item, and null never equals the file's
     * path, so the result is false.
     */
    private fun File.played(player: View) = playerOf(player)?.currentMediaItem?.playbackProperties?.uri?.path == path

    @Test
    fun adsAreDownloadedExtractedAndPlayedInTurn() {
        EventBus.getDefault().register(this)
        val board = openBoard(service)
        val ads = board.requireView().findViewById<AdsPlayerView>(R.id.adsPlayer)
        val unzip = board.requireContext().getExternalFilesDir("Unzip_File")!!
        val ad1 = File(unzip, "ad_1.mp4")

        // All three must hold together: ad_1 is the current item, the en_female pack is extracted,
        // and the progress panel is hidden.
        assertTrue(waitFor { ad1.played(ads) && File(unzip, "en_female").isDirectory && ads.findViewById<LinearLayout>(R.id.parentProcess).visibility == View.GONE })
        // The extracted bytes equal the source file the service zipped, so zipping and extracting
        // left the ad intact.
        assertArrayEquals(File("stubs/backend/data/files/ads/ad_1.mp4").readBytes(), ad1.readBytes())
        assertTrue(states.any { it is ProcessDownloadState.BeforeDownload && it.loadFileType == LoadFileType.DOWNLOAD_FILE })
        assertTrue(states.any { it is ProcessDownloadState.Process })
        assertTrue(states.any { it is ProcessDownloadState.BeforeDownload && it.loadFileType == LoadFileType.EXTRACT_FILE })
        assertTrue(states.any { it is ProcessDownloadState.DownloadComplete })

        val banner = ads.findViewById<ImageView>(R.id.bannerView)
        assertTrue(waitFor { banner.visibility == View.VISIBLE })
        assertTrue(playerOf(ads)!!.playbackState == Player.STATE_ENDED && ad1.played(ads))
        // Within ten seconds of looper time the banner goes again, with ad_1 still the loaded
        // item.
        idle(10_000)
        assertTrue(banner.visibility == View.GONE && ad1.played(ads))

        states.clear()
        service.setAds(NORMAL, listOf(103, 101))
        assertTrue(waitFor { states.any { it is ProcessDownloadState.Done } && banner.visibility == View.VISIBLE })
        // Worked order: ids [103, 101] are sent with order_no 1 and 2, and the board keeps that
        // order rather than sorting by id.
        assertEquals(listOf(103, 101), states.filterIsInstance<ProcessDownloadState.Done>().last().fileResource!!.lstFile.map { it.fileId })
        // Both ids are in the board's starting list, so a new order alone starts no download or
        // extraction.
        assertTrue(states.none { it is ProcessDownloadState.BeforeDownload })

        service.pushFile(NORMAL, 102)
        service.pushFile(NORMAL, 202)
        assertTrue(waitFor { File(unzip, "ad_2.mp4").isFile && File(unzip, "ja_female/number/ja_female_7-front.mp3").isFile })

        // no ads left: the player is cleared, and the old one released
        val old = playerOf(ads) as SimpleExoPlayer
        service.setAds(NORMAL, emptyList())
        // Compared by identity, so a new player and no player both count; the old player's
        // playback thread ends once it is released.
        assertTrue(waitFor { playerOf(ads) !== old && !old.playbackLooper.thread.isAlive })
    }

    @Test
    fun fullScreenAdsOpenAfterTheCountdownAndHandTheAdBack() {
        val board = openBoard(service)
        val ads = board.requireView().findViewById<AdsPlayerView>(R.id.adsPlayer)
        val unzip = board.requireContext().getExternalFilesDir("Unzip_File")!!
        val main = shadowOf(board.requireActivity())
        assertTrue(waitFor { File(unzip, "ad_1.mp4").played(ads) && File(unzip, "en_female").isDirectory })

        // Drains the activities already recorded as started, so the later checks see only new
        // ones; count() makes the lazy sequence run until it gives null.
        generateSequence { main.nextStartedActivityForResult }.count()
        // The ads keep turning after the handover here, as the board isn't stopped: its place is read as it is handed over.
        var handedOver: List<Number>? = null
        board.viewModel.observableEventQueue.observeForever {
            if (it is EventQueueState.AdsFullScreen) handedOver = listOf(ads.indexCountAds, ads.currentWindow, ads.playbackPosition)
        }
        // Sets is_full_screen in the account's config and pushes adsfullscreen, with the account's
        // count_time, to the board sockets.
        service.fullScreen(NORMAL, true)
        assertTrue(waitFor { LocalPreferences().fullScreen.isFullScreen })
        // Together with the next idle this bounds the countdown: nothing is started after 19 s of
        // looper time, and the activity is started by 20.5 s.
        idle(19_000)
        assertNull(main.peekNextStartedActivityForResult())
        idle(1_500)
        val opened = main.nextStartedActivityForResult.intent
        assertEquals(handedOver, opened.place())
        assertEquals(listOf(101, 103), Parcels.unwrap<FileResourceResponse>(opened.getParcelableExtra(AdsFullScreenActivity.EXTRA_FILE_RESOURCE)).lstFile.map { it.fileId })
        // Robolectric only records the start, so the full-screen activity is built here from the
        // same intent.
        val fullScreen = Robolectric.buildActivity(AdsFullScreenActivity::class.java, opened).setup()
        val full = fullScreen.get()
        assertTrue(File(unzip, "ad_1.mp4").played(full.findViewById(R.id.adsPlayer)))

        // Overwrites the board's place, so the check after receiveResult shows that the board took
        // its place from the result instead of keeping its own.
        ads.indexCountAds = 1; ads.currentWindow = 2; ads.playbackPosition = 3
        service.call(NORMAL, "A001", "1")
        assertTrue(waitFor { full.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(full).resultCode)
        fullScreen.pause().stop().destroy()
        val result = shadowOf(full).resultIntent
        // Robolectric does not pass a finished activity's result back to its starter, so the
        // result is delivered here by hand.
        main.receiveResult(opened, Activity.RESULT_OK, result)
        assertEquals(result.place(), listOf(ads.indexCountAds, ads.currentWindow, ads.playbackPosition))

        assertTrue(waitFor { board.viewModel.isCalling })
        assertTrue(waitFor { !board.viewModel.isCalling })
        idle(20_500)
        val again = Robolectric.buildActivity(AdsFullScreenActivity::class.java, main.nextStartedActivityForResult.intent).setup()
        service.fullScreen(NORMAL, false)
        assertTrue(waitFor { again.get().isFinishing })
        again.pause().stop().destroy()
    }

    @Test
    fun aCallPlaysItsSoundWithTheAdsMuted() {
        val board = openBoard(service)
        val ads = board.requireView().findViewById<AdsPlayerView>(R.id.adsPlayer)
        val unzip = board.requireContext().getExternalFilesDir("Unzip_File")!!
        assertTrue(waitFor { File(unzip, "en_female/number/en_female_3.mp3").isFile && playerOf(ads)?.volume == 0.5f })

        service.call(NORMAL, "B12", "3")

        // The ads drop to volume 0 while the call plays and return to 0.5 once it ends.
        assertTrue(waitFor { board.viewModel.isCalling && playerOf(ads)!!.volume == 0f })
        assertTrue(waitFor { !board.viewModel.isCalling && playerOf(ads)!!.volume == 0.5f })
    }
}
