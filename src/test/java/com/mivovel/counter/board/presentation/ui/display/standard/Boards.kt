package com.mivovel.counter.board.presentation.ui.display.standard

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import boardhost.Host
import boardservice.BoardService
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.presentation.ui.display.Boards
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val NORMAL = "TEST-BOARD-NORMAL"

/** Signs in as test_normal on the stand-in and returns the standard board once its socket is connected. */
fun openBoard(service: BoardService): DisplayBoardFragment {
    val board = Boards.signIn(service, "test_normal").second as DisplayBoardFragment
    assertTrue(waitFor { board.viewModel.observableSocketHandle.value == SocketHandleState.Conneted })
    return board
}

/** The rows of the queue list as "queue/counter". */
fun DisplayBoardFragment.rows(): List<String> {
    val list = requireView().findViewById<RecyclerView>(R.id.queueList)
    return (0 until list.adapter!!.itemCount).map { i ->
        val row = list.findViewHolderForAdapterPosition(i)?.itemView ?: return@map "?"
        row.findViewById<TextView>(R.id.tvQueueNumber).text.toString() + "/" + row.findViewById<TextView>(R.id.tvCounterNo).text
    }
}

/** The ExoPlayer an AdsPlayerView shows. */
fun playerOf(view: android.view.View): Player? = view.findViewById<PlayerView>(R.id.ads_Player).player

/** Runs the app until [done] holds; a minute at most, as a loaded machine may be slow. */
fun waitFor(done: () -> Boolean) = Host.waitUntil(60_000, done)

/** Moves the main looper's clock on by [ms]. */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
