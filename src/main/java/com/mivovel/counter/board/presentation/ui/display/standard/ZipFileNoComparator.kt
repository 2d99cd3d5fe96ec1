/*
 * Orders values by their ZipFileModel no; each value is cast, so any other value throws.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.ZipFileModel

class ZipFileNoComparator<T : Any?> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ZipFileModel).no, (b as ZipFileModel).no)

}
