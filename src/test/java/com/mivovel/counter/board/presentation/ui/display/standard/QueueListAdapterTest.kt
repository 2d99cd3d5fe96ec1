/*
 * Unit-tests QueueListAdapter without a board. Rows are read by creating and binding a fresh view
 * holder for each position on a throwaway parent, and a hidden left space marks the calling layout
 * with "*". The tests cover replacement on a new call, padding to six rows with the drop that a
 * call causes, and the calling row's colour.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.Space
import android.widget.TextView
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.util.LocalPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QueueListAdapterTest {

    private val adapter = QueueListAdapter()

    @Before
    fun setUp() {
        LocalPreferences().login = LoginResponse("token", "board", "", "branch", "normal")
    }

    @After
    fun tearDown() {
        // Koin keeps one global context in the JVM, so it is stopped after each test.
        stopKoin()
    }

    private fun call(no: String, counter: String) = Queue(queueCode = no, queueNo = no, counterNo = counter).apply { isCallQueue = true }

    /** Each row as "queue/counter", with "*" when it shows as calling. */
    private fun rows(): List<String> {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) }.view
            row.findViewById<TextView>(R.id.tvQueueNumber).text.toString() + "/" + row.findViewById<TextView>(R.id.tvCounterNo).text +
                if (row.findViewById<Space>(R.id.spaceLeft).visibility == View.GONE) "*" else ""
        }
    }

    @Test
    fun aCallGoesOnTopAndReplacesTheSameCounterOrQueue() {
        // A1 at counter 9, then A1 at counter 1: it is the same queue, so one row remains, on
        // counter 1 and calling.
        adapter.addTopPosition(call("A1", "9"))
        adapter.addTopPosition(call("A1", "1"))
        assertEquals(listOf("A1/1*"), rows())

        adapter.addTopPosition(call("A2", "2"))
        assertEquals(listOf("A2/2*", "A1/1"), rows())

        // A3 at counter 1 takes the place of A1, which had the same counter; only the top row
        // shows as calling.
        adapter.addTopPosition(call("A3", "1"))
        assertEquals(listOf("A3/1*", "A2/2"), rows())

        adapter.addTopPosition(call("A2", "4"))
        assertEquals(listOf("A2/4*", "A3/1"), rows())
    }

    @Test
    fun theListIsPaddedToSixRowsAndACallDropsTheOldest() {
        adapter.addAllItems(listOf(Queue(queueCode = "A1", queueNo = "A1", counterNo = "1"), Queue(queueCode = "A2", queueNo = "A2", counterNo = "2")))
        adapter.addEmptyItem()
        assertEquals(listOf("A1/1", "A2/2", "/", "/", "/", "/"), rows())

        (3..7).forEach { adapter.addTopPosition(call("A$it", "$it")) }
        // Worked example: each call goes on top and the last row goes, so five calls remove the
        // four blanks and then A2, which leaves A1 below A3.
        assertEquals(listOf("A7/7*", "A6/6", "A5/5", "A4/4", "A3/3", "A1/1"), rows())
    }

    @Test
    fun onlyTheCallingRowTakesTheCallingColour() {
        adapter.addTopPosition(call("A1", "1"))
        adapter.addTopPosition(call("A2", "2"))
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val shown = (0..1).map { i -> adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) }.view }

        val colours = shown.map { (it.findViewById<View>(R.id.parentQueue).background as GradientDrawable).color!!.defaultColor }
        // The calling row on top is white and the row below it gray_200, read from each row's
        // GradientDrawable background.
        assertEquals(listOf(R.color.color_white, R.color.color_gray_200).map { parent.context.getColor(it) }, colours)
    }
}
