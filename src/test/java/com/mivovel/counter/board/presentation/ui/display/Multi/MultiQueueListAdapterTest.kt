/*
 * Checks how MultiQueueListAdapter orders, marks and pads its rows. It binds them by hand through
 * onCreateViewHolder and onBindViewHolder, and in one test through a RecyclerView laid out on a
 * tall canvas. The tests show that a call goes to the top and removes any row that shares its
 * counter or its queue code. Only the newest call stays marked, and addEmptyItem pads the list
 * with blank rows up to fourteen. Before each test, setUp stores a login naming a channel board
 * with 14 channels, the same count the padding reaches.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
class MultiQueueListAdapterTest {

    private val adapter = MultiQueueListAdapter()

    @Before
    fun setUp() {
        LocalPreferences().login = LoginResponse("t", "board", "", "here", "channel", 14)
    }

    @After
    fun tearDown() {
        // Koin's global context is stopped after each test so that none carries into the next.
        stopKoin()
    }

    /** Each row as the board shows it: "queue/counter", with "*" when it is marked as calling. */
    private fun rows(): List<String> {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) }
            val text = { id: Int -> holder.view.findViewById<TextView>(id).text.toString() }
            // A blank row binds empty texts and reads as "/".
            text(R.id.tvQueueNumber) + "/" + text(R.id.tvCounterNo) + if (adapter.isCalling(i)) "*" else ""
        }
    }

    /**
     * The calling mark is read from the adapter's private items list by reflection, since the row
     * texts do not show it.
     */
    private fun MultiQueueListAdapter.isCalling(i: Int) = javaClass.getDeclaredField("items")
        .apply { isAccessible = true }.get(this).let { (it as List<*>)[i] as Queue }.isCallQueue

    /**
     * Builds a calling Queue whose code and number are both the given code, flagged with
     * isCallQueue.
     */
    private fun call(code: String, counter: String) = Queue(queueCode = code, queueNo = code, counterNo = counter).apply { isCallQueue = true }

    @Test
    fun aCallTakesTheTopOnceAndUnmarksTheRowItPushesDown() {
        adapter.addAllItems(listOf(Queue(queueCode = "A1", queueNo = "A1", counterNo = "1"), Queue(queueCode = "A2", queueNo = "A2", counterNo = "2")))

        // A3 at counter 1 replaces A1, which held counter 1, so the list stays at two rows.
        adapter.addTopPosition(call("A3", "1"))
        assertEquals(listOf("A3/1*", "A2/2"), rows())
        // A2 at counter 4 removes the older A2 row, so code A2 appears only once, and A3 loses its
        // mark.
        adapter.addTopPosition(call("A2", "4"))
        assertEquals(listOf("A2/4*", "A3/1"), rows())
    }

    @Test
    fun blankRowsPadTheListToFourteenAndACallKeepsItThere() {
        adapter.addAllItems(listOf(Queue(queueCode = "A1", queueNo = "A1", counterNo = "1")))
        // One row plus thirteen blanks makes fourteen.
        adapter.addEmptyItem()
        assertEquals(listOf("A1/1") + List(13) { "/" }, rows())

        // The call at counter 2 matches no row, so it pushes A1 down and one blank drops off,
        // which keeps the list at fourteen.
        adapter.addTopPosition(call("A2", "2"))
        assertEquals(listOf("A2/2*", "A1/1") + List(12) { "/" }, rows())
    }

    @Test
    fun aListOnScreenShowsTheRowsAsTheyChange() {
        val app = RuntimeEnvironment.getApplication()
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            adapter = this@MultiQueueListAdapterTest.adapter
            itemAnimator = null // rows leaving would stay on screen while they animate
        }
        fun shown(): List<String> {
            // The list is measured and laid out 100,000 pixels tall so that all fourteen rows
            // become children at once.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 100_000)
            return (0 until list.childCount).map { i ->
                list.getChildAt(i).let { it.findViewById<TextView>(R.id.tvQueueNumber).text.toString() + "/" + it.findViewById<TextView>(R.id.tvCounterNo).text }
            }
        }
        adapter.addAllItems(listOf(Queue(queueCode = "A1", queueNo = "A1", counterNo = "1"), Queue(queueCode = "A2", queueNo = "A2", counterNo = "2")))
        adapter.addEmptyItem()
        assertEquals(listOf("A1/1", "A2/2") + List(12) { "/" }, shown())

        // the call replaces both rows, and one blank row pads the list again
        adapter.addTopPosition(call("A2", "1"))
        adapter.addEmptyItem()
        assertEquals(listOf("A2/1") + List(13) { "/" }, shown())

        // an ads board clears the list and pads it
        adapter.clearQueue()
        adapter.addEmptyItem()
        assertEquals(List(14) { "/" }, shown())
    }
}
