/*
 * Runs the single-audio board end to end in Robolectric with an xlarge landscape configuration. A
 * board signed in as test_channel4 is checked for the called queue, its counter and the ordered
 * sound files of the call. It is then checked for its language menu and logout, and finally for
 * being logged out when its staff login is stale.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import android.view.View
import android.widget.ImageView
import android.widget.TextView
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
class SingleAudioQueueDisplayFragmentTest : BoardTest() {

    @Test
    fun showsTheCallAndQueuesItsSound() {
        val fragment = Boards.signIn(service, "test_channel4").second
        assertTrue(fragment is SingleAudioQueueDisplayFragment)
        val view = fragment.requireView()
        assertTrue(Host.waitUntil { LocalPreferences().cacheFileId[202] == true })
        // The service pushes a call only to board sockets that are already open, so a call made
        // before the socket is up would never reach the board.
        Boards.awaitSocket(fragment)
        val sounds = Boards.soundsOfNextCall(fragment)

        service.call("TEST-BOARD-CH4", "K17", "2")

        assertTrue(Host.waitUntil { sounds() != null })
        assertEquals("K17", view.findViewById<TextView>(R.id.tvQueueNumber).text.toString())
        assertEquals("2", view.findViewById<TextView>(R.id.tvNo).text.toString())
        // Worked order for K17 at counter 2: the letter K, the digit 1, the last digit 7 in its
        // back form, the counter clip, the counter number 2, then the call clip.
        assertEquals(listOf("ja_female/text/ja_female_K.mp3", "ja_female/number/ja_female_1.mp3", "ja_female/number/ja_female_7-back.mp3",
            "ja_female/master/counter.mp3", "ja_female/number/ja_female_2.mp3", "ja_female/master/call.mp3"),
            sounds())
        assertEquals("Branch Test Branch 3", view.findViewById<TextView>(R.id.tvTitleStatusBar).text.toString())
    }

    @Test
    fun bothMenusSwitchLanguageAndLogOut() {
        val fragment = Boards.signIn(service, "test_channel4").second
        val view = fragment.requireView()

        Boards.pickLanguage(fragment, view.findViewById<View>(R.id.vgDateTime), "ไทย")
        assertTrue(Host.waitUntil { view.findViewById<TextView>(R.id.tvTitleQueue).text.toString() == "คิว" })
        Boards.logout(fragment, view.findViewById<ImageView>(R.id.ivCharacter))
    }

    @Test
    fun invalidStaffLogsOut() {
        Boards.assertLoggedOutOnInvalidStaff(Boards.openWithStaleLogin(service, "channel", 4))
    }
}
