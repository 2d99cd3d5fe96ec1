/*
 * Drives a multi-channel board from sign-in through a call, an ad push, the long-press menu and a
 * rejected stored login. Each test that signs in uses test_channel14, which opens
 * MultiDisplayBoardFragment. The socket and file waits come before the service is asked to act, so
 * the board is listening when it does. BoardTest's tearDown closes the boards and shuts the
 * service down after each test.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import boardhost.Host
import com.mivovel.counter.board.presentation.ui.display.BoardTest
import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.display.Boards
import com.mivovel.counter.board.util.LocalPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class MultiDisplayBoardFragmentTest : BoardTest() {

    @Test
    fun callGoesOnTopWithItsSound() {
        val (activity, fragment) = Boards.signIn(service, "test_channel14")
        assertTrue(fragment is MultiDisplayBoardFragment)
        // The sound pack comes through the file socket (its PONG makes the board ask for sounds).
        assertTrue(Host.waitUntil { LocalPreferences().cacheFileId[201] == true })
        Boards.awaitSocket(fragment)
        // The observer is registered before the call so that it catches the CallingQueue event and
        // the sounds queued for it.
        val sounds = Boards.soundsOfNextCall(fragment)

        service.call("TEST-BOARD-CH14", "A12", "3")

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.queueList)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
        // The sounds and the top row are waited on together, since the queued sounds and the bound
        // row can be ready at different moments.
        assertTrue(Host.waitUntil { sounds() != null && row(0)?.findViewById<TextView>(R.id.tvQueueNumber)?.text.toString() == "A12" })
        // A12 at counter 3 is queued as the call file, the letter A, the digits 1 and 2 one by
        // one, the counter file and the digit 3, all from the en_female pack.
        assertEquals(listOf("en_female/master/call.mp3", "en_female/text/en_female_A.mp3", "en_female/number/en_female_1.mp3",
            "en_female/number/en_female_2.mp3", "en_female/master/counter.mp3", "en_female/number/en_female_3.mp3"),
            sounds())
        assertEquals("3", row(0)!!.findViewById<TextView>(R.id.tvCounterNo).text.toString())
        assertEquals(0xFFD50000.toInt(), row(0)!!.findViewById<CardView>(R.id.mcItemQueueParent).cardBackgroundColor.defaultColor)
        // After one call the list holds 14 rows.
        assertEquals(14, list.adapter!!.itemCount)
        assertEquals(listOf("Branch Test Branch 2", "Queue No.", "Counter"), Host.visibleText(activity).take(3))
    }

    @Test
    fun downloadsTheAdsTheBackEndSends() {
        val fragment = Boards.signIn(service, "test_channel14").second
        val unzip = fragment.requireContext().getExternalFilesDir("Unzip_File")!!
        // The ad file is pushed only after the sound pack is cached, so the file socket is already
        // delivering.
        assertTrue(Host.waitUntil { LocalPreferences().cacheFileId[201] == true })

        service.pushFile("TEST-BOARD-CH14", 101)

        // Both the cache flag for file 101 and the unzipped ad_1.mp4 must appear, because the flag
        // alone does not show that the file was written.
        assertTrue(Host.waitUntil { LocalPreferences().cacheFileId[101] == true && java.io.File(unzip, "ad_1.mp4").isFile })
    }

    @Test
    fun menuSwitchesLanguageAndLogsOut() {
        val fragment = Boards.signIn(service, "test_channel14").second
        val menu = fragment.requireView().findViewById<ImageView>(R.id.ivCharacter)

        Boards.pickLanguage(fragment, menu, "ไทย")
        // The queue heading changing to its Thai text shows that the language switch reached the
        // board's labels.
        assertTrue(Host.waitUntil { fragment.requireView().findViewById<TextView>(R.id.tvQueue1).text.toString() == "หมายเลขคิว" })
        Boards.logout(fragment, menu)
    }

    @Test
    fun invalidStaffLogsOut() {
        // A stored channel login with 14 channels and a staff token the service does not know must
        // end at the login screen.
        Boards.assertLoggedOutOnInvalidStaff(Boards.openWithStaleLogin(service, "channel", 14))
    }
}
