/*
 * Sorts values by ZipFileModel.no; every compared value must be a ZipFileModel, or the cast
 * throws.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import com.mivovel.counter.board.data.model.ZipFileModel

class ZipFileNoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ZipFileModel).no, (b as ZipFileModel).no)
}
