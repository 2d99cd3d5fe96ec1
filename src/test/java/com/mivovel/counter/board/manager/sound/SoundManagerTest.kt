/*
 * Has SoundManager queue the sounds for a call, then reads back the playlist it built by
 * reflection on its private concatenatingMediaSource. Each item is named by its folder and its
 * file name without extension. A test can then compare the whole call (master words, queue
 * characters and counter) against the format string it passes.
 */
package com.mivovel.counter.board.manager.sound

import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.mivovel.counter.board.data.model.Queue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SoundManagerTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /** The sounds a call queues, each as "folder/name", with the stand-in's packs extracted. */
    private fun queued(queueNo: String, pack: String, format: String = "call|queue_no|counter|counter_no"): List<String> {
        val app = RuntimeEnvironment.getApplication()
        // Overwrites the Unzip_File copies with the packs under stubs/backend/data/files/sound
        // before each call.
        File("stubs/backend/data/files/sound").copyRecursively(app.getExternalFilesDir("Unzip_File")!!, true)
        val sound = SoundManager(app) {}
        sound.playSoundWithQueue(Queue(queueCode = queueNo, queueNo = queueNo, counterNo = "3", soundParent = pack, formatSound = format))
        val source = SoundManager::class.java.getDeclaredField("concatenatingMediaSource").apply { isAccessible = true }.get(sound) as ConcatenatingMediaSource
        return (0 until source.size).map { i ->
            File(source.getMediaSource(i).mediaItem.playbackProperties!!.uri.path!!).let { it.parentFile!!.name + "/" + it.nameWithoutExtension }
        }
    }

    @Test
    fun formatSoundGivesMasterWordsTheQueueCharactersAndTheCounter() {
        // With format call|queue_no|counter|counter_no, queue A12 and counter 3, the sounds are:
        // call from master, A from text, 1 and 2 from number, counter from master, then 3.
        assertEquals(listOf("master/call", "text/en_female_A", "number/en_female_1", "number/en_female_2", "master/counter", "number/en_female_3"),
            queued("A12", "en_female"))
    }

    @Test
    fun aJapanesePackReadsSevenFrontOrBack() {
        val counter = "number/ja_female_3"
        // In the ja_female pack a 7 after a letter takes its front sound and a 7 after a digit
        // takes its back sound, as A77, AB7 and 107 show. In en_female a 7 has a single sound.
        assertEquals(listOf("text/ja_female_A", "number/ja_female_7-front", "number/ja_female_7-back", counter), queued("A77", "ja_female", "queue_no|counter_no"))
        assertEquals(listOf("text/ja_female_A", "text/ja_female_B", "number/ja_female_7-front", counter), queued("AB7", "ja_female", "queue_no|counter_no"))
        assertEquals(listOf("number/ja_female_1", "number/ja_female_0", "number/ja_female_7-back", counter), queued("107", "ja_female", "queue_no|counter_no"))
        assertEquals(listOf("number/en_female_7", "number/en_female_3"), queued("7", "en_female", "queue_no|counter_no"))
    }

    @Test
    fun missingSoundsAreSkippedAndAFormatWithoutBarsQueuesNothing() {
        // The # has no sound file and is dropped, which leaves 1 and the counter. A format of
        // queue_no alone, with no bar, queues nothing.
        assertEquals(listOf("number/en_female_1", "number/en_female_3"), queued("#1", "en_female", "queue_no|counter_no"))
        assertEquals(emptyList<String>(), queued("A1", "en_female", "queue_no"))
    }
}
