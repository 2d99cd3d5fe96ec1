/*
 * Extends ExoPlayer's ConcatenatingMediaSource so each source added through it carries a string
 * tag, kept in a parallel list whose positions mirror the playlist.
 */
package com.mivovel.counter.board.manager.sound

import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource

class PlayListMediaSource: ConcatenatingMediaSource() {
    /**
     * Index i holds the tag of playlist entry i, so the playlist should only be changed through
     * these methods.
     */
    private val _tags: MutableList<String> = mutableListOf()

    fun addMediaSource(tag: String, mediaSource: MediaSource){
        _tags.add(tag)
        addMediaSource(mediaSource)
    }

    /**
     * Removes every entry with this tag; an unknown tag removes nothing. For tags [a, b, a],
     * removing a deletes index 2, then 0.
     */
    fun removeMediaSource(tag: String){
        // Remove from the back so the remaining indices stay valid
        _tags.mapIndexed{ index, _tag -> if(tag == _tag) index else -1 }.filter{ it != -1 }.reversed().forEach {
            removeMediaSource(it)
            _tags.removeAt(it)
        }
    }

    fun clearMediaSource(){
        clear()
        _tags.clear()
    }
}
