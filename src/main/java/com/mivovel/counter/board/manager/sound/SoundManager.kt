/*
 * Builds spoken announcements from short audio clips and plays them through one ExoPlayer instance
 * fed by a shared concatenating playlist. Callers create the player with initializePlayer. They
 * add clips with playSound for raw-resource URIs, or with playSoundWithQueue, which turns a
 * queue's format string into clip lookups among bundled raw resources and the extracted sound
 * folders. Clips play in the order they were added. The listener reports every state change
 * through callbackSound and empties the playlist when playback ends. cleanPlayer releases the
 * player and empties the list, after which initializePlayer can build a new one.
 */
package com.mivovel.counter.board.manager.sound

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.util.Sound
import com.mivovel.counter.board.util.SoundPrefixFile
import com.mivovel.counter.board.util.SoundSuffix
import com.mivovel.counter.board.util.Directory
import com.mivovel.counter.board.util.getRawId
import org.apache.commons.io.FileUtils
import timber.log.Timber
import java.io.File

class SoundManager(
    private val context: Context,
    private val callbackSound: (Int) -> Unit
) {
    /**
     * Created only by initializePlayer and reset to null by cleanPlayer; while it is null, clips
     * can still be queued but nothing plays.
     */
    private var _player: SimpleExoPlayer? = null
    /**
     * One playlist shared by every call and kept across player instances; it is cleared when
     * playback ends and in cleanPlayer.
     */
    private val concatenatingMediaSource = ConcatenatingMediaSource()
    /**
     * Root of the extracted sound folders; the !! makes construction throw when
     * getExternalFilesDir returns null because external storage is unavailable.
     */
    private val unzipDir = context.getExternalFilesDir(Directory.EXTRACT_FILE)!!
    /**
     * Repeated calls do nothing while a player exists, so the listener is added only once per
     * player.
     */
    fun initializePlayer() {
        if(_player==null){
            _player = ExoPlayerFactory.newSimpleInstance(
                context,
                DefaultRenderersFactory(context),
                DefaultTrackSelector(AdaptiveTrackSelection.Factory()),
                DefaultLoadControl()
            )
            _player?.addListener(playerListener)
            // The player is prepared on the shared source; sources added while it plays follow in
            // order.
            _player?.prepare(concatenatingMediaSource, true, false)
            _player?.playWhenReady = true
            _player?.volume = 1f
        }
    }

    private val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Timber.d("playbackState [$playbackState]")
            callbackSound(playbackState)
            // If the list were not cleared, re-preparing with the position reset would start again
            // at the first item and replay earlier clips before the new ones.
            if (playbackState == Player.STATE_ENDED) {
                concatenatingMediaSource.clear()
            }
        }
    }

    /**
     * Each URI must be a raw-resource URI, because it is opened with a RawResourceDataSource. A
     * missing resource makes open throw, so one bad URI stops the whole call before playSound
     * queues anything. An empty list returns an empty list.
     */
    private fun mutableProgressiveMediaSource(uris: List<Uri>): MutableList<ProgressiveMediaSource> {
        val mediaSources = ArrayList<ProgressiveMediaSource>(uris.size)
        uris.forEach { uri ->
            val dataSpec = DataSpec(uri)
            val rawResourceDataSource = RawResourceDataSource(context)
            // The factory hands back this single instance rather than creating a new data source.
            // Opening it checks the sound; it is closed again, as the player opens it itself.
            rawResourceDataSource.open(dataSpec)
            rawResourceDataSource.close()
            val rawResourceDataSourceFactory = object : DataSource.Factory {
                override fun createDataSource(): DataSource = rawResourceDataSource
            }
            val factory = ProgressiveMediaSource.Factory(rawResourceDataSourceFactory)
            mediaSources.add(factory.createMediaSource(uri))
        }
        return mediaSources
    }

    fun playSound(uris: List<Uri>) {
        val mutableProgressiveMediaSource = mutableProgressiveMediaSource(uris)
        mutableProgressiveMediaSource.forEach { source ->
            concatenatingMediaSource.addMediaSource(source)
        }
    }

    /**
     * Looks first for a bundled raw resource named soundName, with no extension. Only when
     * getRawId finds none does it look in directory for a regular file named soundName plus the
     * MP3 suffix. Returns null when neither exists, and callers then skip that clip. If the file
     * exists but open fails, the exception propagates.
     */
    private fun getSoundMediaSource(
        directory: String,
        soundName: String
    ): ProgressiveMediaSource? {
        val nameSound = "$soundName${Sound.MP3}"
        Timber.d("getSoundMediaSource: $directory/$nameSound")
        var mediaSource: ProgressiveMediaSource? = null
        val idSound = getRawId(soundName, R.raw::class.java)
        if (idSound == null) {
            val file = FileUtils.getFile(File(directory), nameSound)
            Timber.d("FileUtils: is file-> ${file.isFile}")
            if (file.isFile) {
                val uri = Uri.fromFile(file)
                val fileDataSource = FileDataSource()
                fileDataSource.open(DataSpec(uri))
                fileDataSource.close()
                val fileDataSourceFactory = object : DataSource.Factory {
                    override fun createDataSource(): DataSource = fileDataSource
                }
                val factory = ProgressiveMediaSource.Factory(fileDataSourceFactory)
                mediaSource = factory.createMediaSource(uri)
            }
        } else {
            val uri = RawResourceDataSource.buildRawResourceUri(idSound)
            val rawResourceDataSource = RawResourceDataSource(context)
            rawResourceDataSource.open(DataSpec(uri))
            rawResourceDataSource.close()
            val rawResourceDataSourceFactory = object : DataSource.Factory {
                override fun createDataSource(): DataSource = rawResourceDataSource
            }
            val factory = ProgressiveMediaSource.Factory(rawResourceDataSourceFactory)
            mediaSource = factory.createMediaSource(uri)
        }
        return mediaSource
    }

    /**
     * Queues nothing unless queueNo is non-null and formatSound contains the split marker. Keys
     * are handled in their order in the string, and a repeated key queues its clips again. A clip
     * that cannot be found is left out without any error.
     */
    fun playSoundWithQueue(queue: Queue) {
        // Each sound set is a folder named by soundParent under the extraction root, with text,
        // number and master subfolders inside it.
        val soundFile = File(unzipDir.absolutePath, queue.soundParent)
        val directorySound = soundFile.absolutePath
        var queueNo = queue.queueNo
        if (queueNo != null && queue.formatSound.contains(Sound.SPLIT)) {
            val formatSound = queue.formatSound.split(Sound.SPLIT)
            for (key in formatSound) {
                when (key) {
                    Sound.QUEUE_NO -> {
                        val directoryText = File(directorySound, Sound.Dir.TEXT).absolutePath
                        val directoryNumber = File(directorySound, Sound.Dir.NUMBER).absolutePath
                        // Case-insensitive prefix test; only these sets get the special forms of
                        // the SEVEN digit.
                        val isSoundJa = queue.soundParent.startsWith(
                            ignoreCase = true,
                            prefix = SoundPrefixFile.JAPANESE
                        )
                        // Starts true and becomes false once a SEVEN at index 0 or 1 has been
                        // read; from then on, any SEVEN at index 2 or later takes the BACK form.
                        var no7 = true
                        queueNo = queueNo.orEmpty().trim()
                        for ((index, value) in queueNo.withIndex()) {
                            // Letters and other non-digits each play the text-folder clip named
                            // soundParent, an underscore, then the character.
                            if (!value.isDigit()) {
                                val mediaSourceText = getSoundMediaSource(
                                    directoryText,
                                    "${queue.soundParent}_$value"
                                )
                                mediaSourceText?.let {
                                    concatenatingMediaSource.addMediaSource(it)
                                }
                            }
                            if (value.isDigit()) {
                                val el7 = value == SoundSuffix.JAPANESE.SEVEN
                                // Japanese "7" is read differently depending on its position
                                val folderNumber = if (el7 && isSoundJa) {
                                    // Worked cases: in "AB7" the seven is FRONT (index 2, a letter
                                    // before it, flag still true). In "127" it is BACK (a digit
                                    // before it). In "17" and "A7" it is FRONT, because index 1
                                    // takes the last branch. In "7A7" the first seven is FRONT and
                                    // the second is BACK, because the first cleared the flag.
                                    if (index == 0) {
                                        no7 = false
                                        "$value-${SoundSuffix.JAPANESE.FRONT}"
                                    } else if ((index - 1) > 0) {
                                        if (!queueNo[index - 1].isDigit() && no7) {
                                            "$value-${SoundSuffix.JAPANESE.FRONT}"
                                        } else {
                                            "$value-${SoundSuffix.JAPANESE.BACK}"
                                        }
                                    } else {
                                        no7 = false
                                        "$value-${SoundSuffix.JAPANESE.FRONT}"
                                    }
                                } else {
                                    "$value"
                                }
                                // Looks up the number-folder clip named soundParent, an
                                // underscore, then the digit or its suffixed SEVEN form.
                                val mediaSourceText = getSoundMediaSource(
                                    directoryNumber,
                                    "${queue.soundParent}_$folderNumber"
                                )
                                mediaSourceText?.let {
                                    concatenatingMediaSource.addMediaSource(it)
                                }
                            }
                        }
                    }
                    // counterNo is used whole as a single clip name, so a counter number with
                    // several characters needs its own clip and is not spelled out.
                    Sound.COUNTER_NO -> {
                        val directoryNumber = File(directorySound, Sound.Dir.NUMBER).absolutePath
                        val mediaSourceText =
                            getSoundMediaSource(
                                directoryNumber,
                                "${queue.soundParent}_${queue.counterNo}"
                            )
                        mediaSourceText?.let {
                            concatenatingMediaSource.addMediaSource(it)
                        }

                    }
                    else -> {
                        // Any other key is itself the clip name, with no soundParent prefix,
                        // looked up in the master folder.
                        val directoryMaster = File(directorySound, Sound.Dir.MASTER).absolutePath
                        val mediaSourceAudio =
                            getSoundMediaSource(
                                directoryMaster,
                                key
                            )
                        mediaSourceAudio?.let {
                            concatenatingMediaSource.addMediaSource(it)
                        }
                    }
                }

            }
            // An ended player stays ended when sources are added, so it is prepared again.
            if (_player?.playbackState == Player.STATE_ENDED) _player?.prepare(concatenatingMediaSource, true, false)
        }
    }

    /**
     * Because the playlist is emptied as well, a later initializePlayer starts with nothing
     * queued.
     */
    fun cleanPlayer() {
        _player?.release()
        _player = null
        concatenatingMediaSource.clear()
    }
}
