/*
 * Sorts ZipFileModel items in ascending order of their no field, comparing them with
 * compareValues.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import com.mivovel.counter.board.data.model.ZipFileModel

import java.util.Comparator

class ZipFileNoComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        val firstNo = (o1 as ZipFileModel).no
        val secondNo = (o2 as ZipFileModel).no
        return compareValues(firstNo, secondNo)
    }
}
