/*
 * Holds the queue rows shown on the board and binds each one to an ItemQueueView. New calls arrive
 * through addTopPosition, which drops older rows that match by counter number or queue code, puts
 * the new row at index 0 and takes the calling highlight off the row below it. The list is then
 * trimmed to DISPLAY_SHOW_ITEM_COUNT rows. addAllItems appends a batch and trims in the same way,
 * while addEmptyItem pads the list with blank Queue rows up to that count. update and removeItem
 * find a row by equality.
 */
package com.mivovel.counter.board.presentation.ui.display

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.widget.ItemQueueView

import timber.log.Timber

class QueueListAdapter : RecyclerView.Adapter<QueueListAdapter.QueueViewHolder>() {

    companion object {
        private const val FIRST_POSITION = 0
        private const val SECOND_POSITION = 1
    }

    /**
     * The notify calls after each change report positions in this list, so indexes must be read
     * from it after any earlier removal.
     */
    private var items = mutableListOf<Queue>()

    class QueueViewHolder(val view: ItemQueueView) : RecyclerView.ViewHolder(view) {}

    // Puts the queue on top, dropping earlier entries for the same counter or queue code.
    fun addTopPosition(queue: Queue) {
        if (items.isNotEmpty()) {
            // The counter match is removed first, so the queue-code search below runs on the
            // shortened list. Example: with [A(counter 1, code q1), B(counter 2, code q2)] and a
            // new call for counter 2 with code q3, B is removed, no code matches, and the result
            // is [new, A] with A's highlight cleared.
            var findDuplicate = items.indexOfFirst { it.counterNo == queue.counterNo }

            when (findDuplicate) {
                -1 -> {
                }
                else -> {
                    items.removeAt(findDuplicate)
                    notifyItemRemoved(findDuplicate)
                }
            }

            findDuplicate = items.indexOfFirst { it.queueCode == queue.queueCode }

            if (findDuplicate != -1) {
                if (findDuplicate == FIRST_POSITION) {
                    items[FIRST_POSITION] = queue
                    notifyItemChanged(FIRST_POSITION)
                }

                items.removeAt(findDuplicate)
                notifyItemRemoved(findDuplicate)
            }

            items.add(FIRST_POSITION, queue)
            notifyItemInserted(FIRST_POSITION)

            // Only the newest row keeps the calling highlight, so the row pushed down to position
            // 1, if any, loses it.
            if (items.size > SECOND_POSITION) {
                items[SECOND_POSITION].isCallQueue = false
                notifyItemChanged(SECOND_POSITION)
            }

            // Trimming happens after the insert, so the rows that are dropped are the oldest ones
            // at the bottom.
            checkLimitItem()
        } else {
            // A single row needs no duplicate check, highlight change or trim.
            items.add(queue)
            notifyItemInserted(items.size - 1)
        }
    }

    fun addAllItems(queueList: List<Queue>) {
        items.addAll(queueList)
        // The batch is appended after any existing rows. Any overflow is then removed from the end
        // by checkLimitItem.
        notifyDataSetChanged()
        checkLimitItem()
    }

    private fun checkLimitItem() {
        // Removes rows from the end until six are left.
        while (items.size > DISPLAY_SHOW_ITEM_COUNT) {
            Timber.d("item remove: [${items[items.size - 1].queueNo}]")
            val lastIndex = items.size - 1
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }
    }

    fun addEmptyItem() {
        if (items.size < DISPLAY_SHOW_ITEM_COUNT) {
            // Example: with a count of 6 and 4 rows, two blank Queue() rows are added.
            val diffItemSize = DISPLAY_SHOW_ITEM_COUNT - items.size
            Timber.d("addEmptyItem $diffItemSize")
            for (i in 0 until diffItemSize) {
                items.add(Queue())
            }
        }
    }

    fun update(queue: Queue) {
        // Matching uses equals, so the argument has to equal the stored row for anything to
        // happen.
        val index = items.indexOfFirst { it == queue }

        if (index != -1) {
            items[index] = queue
            notifyItemChanged(index)
        }
    }

    fun removeItem(queue: Queue) {
        val index = items.indexOfFirst { it == queue }

        if (index != -1) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        val view = ItemQueueView(parent.context)
        return QueueViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        val queue = items[position]
        // A counter number of "-1" or null is shown as an empty counter name.
        val counterName = if (queue.counterNo == "-1") "" else queue.counterNo.orEmpty()
        holder.view.setQueue(queue.queueNo ?: "", counterName, queue.isCallQueue)
        holder.view.callingQueue(queue.isCallQueue)
    }

    fun clearQueue() {
        this.items.clear()
    }

}
