/*
 * Keeps the board's queue rows for a RecyclerView, with the latest call on top. addTopPosition
 * drops older rows that share the new call's counter or queue code, inserts it at index 0 and
 * clears the calling flag on the row below it. addAllItems appends a batch. Both then trim the
 * list through checkLimitItem, and addEmptyItem can pad it with blank rows. Each change to items
 * is followed by the matching notify call so the view stays in step.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.widget.ItemQueueView

import timber.log.Timber

class QueueListAdapter : RecyclerView.Adapter<QueueListAdapter.QueueViewHolder>() {

    private val items = mutableListOf<Queue>()

    fun addTopPosition(queue: Queue) {
        if (items.isEmpty()) {
            items.add(queue)
            notifyItemInserted(items.size - 1)
        } else {
            // If counter number is same, then remove the existing entry
            val index = items.indexOfFirst { it.counterNo == queue.counterNo }
            // For example, with [A on counter 3, B on counter 5], a new C on counter 5 removes B,
            // and C then goes on top to give [C, A].
            if (index != -1) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
            // If queue code is same, then remove the existing entry
            val indexId = items.indexOfFirst { it.queueCode == queue.queueCode }
            // This search runs on the list already shrunk by the counter removal, so indexId
            // refers to current positions.
            if (indexId != -1) {
                // If first one is same
                if (indexId == FIRST_POSITION) {
                    // The row is still removed just below, so the new queue appears only through
                    // the insert at the top.
                    items[FIRST_POSITION] = queue
                    notifyItemChanged(FIRST_POSITION)
                }
                items.removeAt(indexId)
                notifyItemRemoved(indexId)
            }
            // Add the latest queue to the top of the list
            items.add(FIRST_POSITION, queue)
            notifyItemInserted(FIRST_POSITION)
            // Previous top item, if any, is no longer being called
            if (items.size > SECOND_POSITION) {
                items[SECOND_POSITION].isCallQueue = false
                notifyItemChanged(SECOND_POSITION)
            }
        }
        checkLimitItem()
    }

    /**
     * Rows are appended after any existing ones without checking for duplicates.
     */
    fun addAllItems(queueList: List<Queue>) {
        items.addAll(queueList)
        notifyDataSetChanged()
        checkLimitItem()
    }

    /**
     * Drops rows from the end, the oldest since new calls go on top, until six are left.
     */
    private fun checkLimitItem() {
        while (items.size > DISPLAY_SHOW_ITEM_COUNT) {
            Timber.d("item remove: [" + items[items.size - 1].queueNo + "]")
            val lastIndex = items.size - 1
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }
    }

    /**
     * Pads to six rows with blank Queue() entries, for example 2 items gives 4 blanks.
     */
    fun addEmptyItem() {
        if (items.size < DISPLAY_SHOW_ITEM_COUNT) {
            val countEmpty = DISPLAY_SHOW_ITEM_COUNT - items.size
            Timber.d("addEmptyItem $countEmpty")
            // This is always true here, since the outer check makes countEmpty positive.
            if (countEmpty >= 0) {
                for (i in 0 until countEmpty) {
                    items.add(Queue())
                }
                // The range starts at the old size; 2 rows padded with 4 blanks gives start 2 and
                // count 4.
                notifyItemRangeInserted(items.size - countEmpty, countEmpty)
            }
        }
    }

    fun update(queue: Queue) {
        // A match depends on Queue's equality, not on counter or queue code.
        val indexId = items.indexOfFirst { it == queue }
        if (indexId != -1) {
            items[indexId] = queue
            notifyItemChanged(indexId)
        }
    }

    fun removeItem(queue: Queue) {
        val indexId = items.indexOfFirst { it == queue }
        if (indexId != -1) {
            items.removeAt(indexId)
            notifyItemRemoved(indexId)
        }
    }

    class QueueViewHolder(val view: ItemQueueView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        val view = ItemQueueView(parent.context)
        return QueueViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        items[position].apply {
            // A null number shows as blank, and a counter of "-1" is shown as blank too.
            holder.view.setQueue(
                queue = this.queueNo ?: "", counterNo = (if (this.counterNo == "-1") "" else this.counterNo) ?: "", anim = this.isCallQueue)
            holder.view.callingQueue(this.isCallQueue)
        }
    }

    fun clearQueue() {
        items.clear()
        notifyDataSetChanged()
    }

    companion object {
        private const val FIRST_POSITION = 0
        private const val SECOND_POSITION = 1
    }

}
