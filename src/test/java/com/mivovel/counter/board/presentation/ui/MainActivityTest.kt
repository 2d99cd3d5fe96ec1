/*
 * Checks that MainActivity picks its board fragment from the stored login's monitor type and
 * channel count. It also checks that back needs two presses within two seconds to finish the
 * activity. Each board case stores a login, creates the activity and reads the fragment in
 * contentContainer.
 */
package com.mivovel.counter.board.presentation.ui

import android.os.Looper
import boardservice.BoardService
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.presentation.ui.display.Boards
import com.mivovel.counter.board.presentation.ui.display.Multi.MultiDisplayBoardFragment
import com.mivovel.counter.board.presentation.ui.display.single.SingleQueueDisplayFragment
import com.mivovel.counter.board.presentation.ui.display.singleAudio.SingleAudioQueueDisplayFragment
import com.mivovel.counter.board.presentation.ui.display.standard.DisplayBoardFragment
import com.mivovel.counter.board.util.LocalPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A local BoardService for each test instance, shut down after each test together with
     * Boards.close.
     */
    private val service = BoardService().apply { start() }

    @After
    fun tearDown() {
        Boards.close()
        service.shutdown()
        stopKoin()
    }

    @Test
    fun curveTypesGetTheirPlainBoardAndUnknownTypesTheStandard() {
        // The same channel_curve type gives different boards: 14 channels give the multi board and
        // 4 give the single-audio one. The unknown type lobby falls back to the standard board.
        for ((type, channels, board) in listOf(
            Triple("normal_curve", 0, DisplayBoardFragment::class.java),
            Triple("stock_curve", 0, SingleQueueDisplayFragment::class.java),
            Triple("channel_curve", 14, MultiDisplayBoardFragment::class.java),
            Triple("channel_curve", 4, SingleAudioQueueDisplayFragment::class.java),
            Triple("lobby", 0, DisplayBoardFragment::class.java)
        )) {
            LocalPreferences().login = LoginResponse("t", "board", "", "here", type, channels)
            val controller = Robolectric.buildActivity(MainActivity::class.java).create()
            // Runs pending fragment transactions so the board added during create can be found.
            controller.get().supportFragmentManager.executePendingTransactions()
            assertEquals(type, board, controller.get().supportFragmentManager.findFragmentById(R.id.contentContainer)!!.javaClass)
            controller.destroy()
        }
    }

    @Test
    fun backExitsOnlyOnASecondPressWithinTwoSeconds() {
        val activity = Boards.signIn(service, "test_stock").first

        activity.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // 2.1 s pass, so the next press counts as a first press again and does not finish. The
        // press after it falls within the window and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
