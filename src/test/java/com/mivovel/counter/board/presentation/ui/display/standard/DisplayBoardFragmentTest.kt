/*
 * Checks the standard board's screen against the board service. The first test covers calls made
 * before and after sign-in filling the six-row queue list newest first, row colours, config texts,
 * images, clock, version and date. The second checks that expired staff sessions sign the board
 * out to the authentication screen. The third checks that the long-press menu switches to Thai and
 * logs out.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextClock
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.board.presentation.ui.display.BoardTest
import com.mivovel.counter.board.presentation.ui.display.Boards
import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import com.mivovel.counter.board.presentation.ui.dialog.LanguageDialog
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.widget.DateTimeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

@RunWith(RobolectricTestRunner::class)
class DisplayBoardFragmentTest : BoardTest() {

    /**
     * A getter, so each test reads the application Robolectric made for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi") // the start's TV screen, where all six rows must fit
    fun queuesCallsAndConfigShowOnTheBoard() {
        // The service keeps calls made before sign-in and sends them as currentq when the board
        // socket opens, so the board shows them at once.
        service.call(NORMAL, "A001", "1")
        service.call(NORMAL, "A002", "2")
        val board = openBoard(service)
        val view = board.requireView()

        // Worked example: A001 and then A002 are each put first, giving A002/2 above A001/1, and
        // four blank rows pad the list to six.
        assertTrue(waitFor { board.rows() == listOf("A002/2", "A001/1", "/", "/", "/", "/") })
        (3..7).forEach { service.call(NORMAL, "A00$it", "$it") }
        // Seven calls into six rows: A007 down to A002 stay, and A001, the oldest, drops.
        assertTrue(waitFor { board.rows() == (7 downTo 2).map { "A00$it/$it" } })
        val list = view.findViewById<RecyclerView>(R.id.queueList)
        fun card(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<CardView>(R.id.mcItemQueueParent).cardBackgroundColor.defaultColor
        // The newest row takes the calling colour, and the row below it stays white.
        assertEquals(Color.parseColor("#D50000"), card(0))
        assertEquals(Color.parseColor("#FFFFFF"), card(1))

        assertEquals("Branch Test Branch 1", view.findViewById<TextView>(R.id.tvTitleStatusBar).text.toString())
        assertEquals("Queue", view.findViewById<TextView>(R.id.tvQueue).text.toString())
        assertEquals("Counter", view.findViewById<TextView>(R.id.tvCounter).text.toString())
        assertEquals(Color.WHITE, view.findViewById<TextView>(R.id.tvQueue).currentTextColor)
        assertTrue(waitFor {
            view.findViewById<ImageView>(R.id.ivDisplayLogo).drawable != null && view.findViewById<ImageView>(R.id.ivBackgroundBoard).drawable != null
        })

        val date = view.findViewById<DateTimeView>(R.id.dateTimeView)
        val tvDate = date.findViewById<TextView>(R.id.tvDate)
        assertEquals("HH:mm:ss", date.findViewById<TextClock>(R.id.tvClockTime).format24Hour)
        assertEquals("V 1.1.1(1)", date.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Blanked first, so the check below shows that the time-tick broadcast rewrote the date.
        tvDate.text = ""
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        // Runs what the broadcast queued on the main looper without moving its clock.
        idle(0)
        assertEquals(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(LocalDate.now(ZoneId.systemDefault())), tvDate.text.toString())
    }

    @Test
    fun anInvalidStaffTokenSignsTheBoardOut() {
        val board = openBoard(service)
        val activity = board.requireActivity()

        // The service forgets every staff token and closes the board sockets; a board connecting
        // again with its old token is answered with invalidstaff on open.
        service.expireSessions()

        assertTrue(waitFor { activity.isFinishing })
        assertEquals("invalidstaff", ShadowToast.getTextOfLatestToast())
        assertNull(LocalPreferences().login)
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMenuSwitchesLanguageAndLogsOut() {
        val board = openBoard(service)
        val view = board.requireView()
        // idle(0) lets the dialog's fragment transaction run before the dialog is looked up by its
        // tag.
        fun openMenu(): LanguageDialog {
            view.findViewById<DateTimeView>(R.id.dateTimeView).findViewById<ImageView>(R.id.ivCharacter).performLongClick()
            idle(0)
            return board.childFragmentManager.findFragmentByTag("LanguageDialog") as LanguageDialog
        }

        val languages = openMenu().dialog!!.findViewById<RecyclerView>(R.id.recyclerViewLanguage)
        assertTrue(waitFor { languages.childCount == 2 })
        (0 until 2).map { languages.getChildAt(it).findViewById<TextView>(R.id.tvLanguage) }.first { it.text == "ไทย" }.performClick()
        assertTrue(waitFor { view.findViewById<TextView>(R.id.tvQueue).text.toString() == "คิว" })
        val loading = ShadowDialog.getLatestDialog()
        // The latest dialog is the loading dialog, a bare ProgressBar, and it is already dismissed
        // once the texts have switched.
        assertTrue(loading.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ProgressBar && !loading.isShowing)
        assertEquals("ช่อง", view.findViewById<TextView>(R.id.tvCounter).text.toString())
        assertEquals("th", LocalPreferences().languageCode)
        // The title's prefix follows the language, where English gives Branch Test Branch 1.
        assertEquals("สาขา Test Branch 1", view.findViewById<TextView>(R.id.tvTitleStatusBar).text.toString())

        Boards.logout(board, view.findViewById<DateTimeView>(R.id.dateTimeView).findViewById(R.id.ivCharacter))
    }
}
