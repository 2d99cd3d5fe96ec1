/*
 * Holds the queue calls behind a RecyclerView of ItemQueueView rows. addTopPosition pushes one
 * call: it drops any older row for the same counter or queue code, puts the new call first and
 * clears the highlight on the row below. addAllItems appends a batch, and addEmptyItem pads the
 * list with blank Queue rows. Each change to items is paired with the matching notify call, so the
 * view stays in step with the list.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import android.annotation.SuppressLint
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT14
import com.mivovel.counter.board.widget.ItemQueueView

import timber.log.Timber

/**
 * The newest call sits on top, and the list keeps at most 14 rows.
 */
@SuppressLint("NotifyDataSetChanged")
class MultiQueueListAdapter :
        RecyclerView.Adapter<MultiQueueListAdapter.QueueViewHolder>() {

    companion object {
        private const val FIRST_POSITION = 0
        private const val SECOND_POSITION = 1
    }

    private var items = mutableListOf<Queue>()

    fun addTopPosition(queue: Queue) {
        // The first call goes straight in at position 0, with no duplicate checks and no highlight
        // change.
        if (items.isEmpty()) {
            items.add(queue)
            notifyItemInserted(items.size - 1)
        } else {
            // A counter keeps only one row. For example, with items [A@3, B@5], a new call C@5
            // removes B and leaves [A@3].
            var findOldCounter = items.indexOfFirst { it.counterNo == queue.counterNo }
            if (findOldCounter != -1) {
                items.removeAt(findOldCounter)
                notifyItemRemoved(findOldCounter)
            }

            var findOldQueueInSame = items.indexOfFirst { it.queueCode == queue.queueCode }
            if (findOldQueueInSame != -1) {
                // the top item is refreshed with the new queue before it is removed
                if (findOldQueueInSame == FIRST_POSITION) {
                    items[FIRST_POSITION] = queue
                    notifyItemChanged(FIRST_POSITION)
                }
                items.removeAt(findOldQueueInSame)
                notifyItemRemoved(findOldQueueInSame)
            }
            // The new call goes first. The row now at index 1 was the previous top, so its calling
            // highlight is turned off.
            items.add(FIRST_POSITION, queue)
            notifyItemInserted(FIRST_POSITION)
            if (items.size > SECOND_POSITION) {
                items[SECOND_POSITION].isCallQueue = false
                notifyItemChanged(SECOND_POSITION)
            }
            checkLimitItem()
        }
    }

    /**
     * Appends the batch without duplicate checks, then trims the tail back to 14 rows.
     */
    fun addAllItems(queueList: List<Queue>) {
        items.addAll(queueList)
        notifyDataSetChanged()
        checkLimitItem()
    }

    private fun checkLimitItem() {
        // Removes rows from the end until 14 are left.
        while (items.size > DISPLAY_SHOW_ITEM_COUNT14) {
            Timber.d("item remove: [${items[items.size - 1].queueNo}]")
            val lastIndex = items.size - 1
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }
    }

    /**
     * Pads the list with default Queue rows up to 14 and notifies them as one range. For example,
     * 10 items gets 4 blanks inserted at positions 10 to 13.
     */
    fun addEmptyItem() {
        if (items.size < DISPLAY_SHOW_ITEM_COUNT14) {
            val countEmpty = DISPLAY_SHOW_ITEM_COUNT14 - items.size
            Timber.d("addEmptyItem $countEmpty")
            if (countEmpty >= 0)
                for (i in 0 until countEmpty) {
                    items.add(Queue())
                }
            notifyItemRangeInserted(items.size - countEmpty, countEmpty)
        }
    }

    fun update(queue: Queue) {
        // Rows are matched through Queue's equality, so which fields must agree depends on that
        // equals.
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

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): QueueViewHolder {
        return QueueViewHolder(
                ItemQueueView(parent.context)
        )
    }

    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        val queue = items[position]
        // A null number shows as empty text, and a counterNo of "-1" shows no counter.
        holder.view.setQueue(queue.queueNo ?: "", if (queue.counterNo == "-1") "" else queue.counterNo ?: "", queue.isCallQueue)
        holder.view.callingQueue(queue.isCallQueue)
    }

    fun clearQueue() {
        this.items.clear()
        notifyDataSetChanged()
    }

    class QueueViewHolder(val view: ItemQueueView) : RecyclerView.ViewHolder(view)
}
