/*
 * Round-trips data models through Parceler wrappers and a real Parcel under Robolectric. It checks
 * that each model comes back equal, that repeated references in a list return as one shared
 * object, and that null lists stay null rather than turning empty.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelableTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Writes the wrapped model, then rewinds to position 0 so reading starts at the first byte
     * written. It reads the value back with this class's loader and unwraps it, and recycles the
     * parcel only after the value is out.
     */
    private fun <T> roundTrip(model: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(Parcels.wrap(model), 0)
        parcel.setDataPosition(0)
        return Parcels.unwrap<T>(parcel.readParcelable<Parcelable>(javaClass.classLoader)).also { parcel.recycle() }
    }

    @Test
    fun wrappersRoundTripThroughAParcel() {
        val zip = ZipFileModel(7, 1, "ad_1.zip", "http://127.0.0.1/files/zip/101/ad_1.zip", "ab12")
        val master = FileMaster(101, "ad_1.zip", "ab12", 1, true, 1, listOf(zip, zip))
        // Gson gives a FileMaster whose zip list is null; this is the third entry that the
        // download wrapper checks later.
        val noZips = Gson().fromJson("""{"file_id":201,"lstZipFile":null}""", FileMaster::class.java)
        val lstFile = LstFile(103, "banner_1.png", "banner", 2, "/sdcard/banner_1.png")
        val models = listOf(
            FileDownloadWrapper(listOf(master, master, noZips)), FileResourceResponse(listOf(lstFile, lstFile)),
            master, lstFile, zip, AdsLocalPath(listOf("/a/ad_1.mp4", "/a/ad_2.mp4"))
        )
        for (model in models) assertEquals(model, roundTrip(model))

        val wrapper = roundTrip(models[0] as FileDownloadWrapper)
        // The same master was listed twice, and after the trip it is still one object rather than
        // two equal copies; the same holds for its repeated zip.
        assertSame(wrapper.fileMaster[0], wrapper.fileMaster[1])
        assertSame(wrapper.fileMaster[0].zipFilePaths[0], wrapper.fileMaster[0].zipFilePaths[1])
        assertNull(wrapper.fileMaster[2].zipFilePaths)
        val files = roundTrip(models[1] as FileResourceResponse).lstFile
        assertSame(files[0], files[1])
        assertNull(roundTrip(Gson().fromJson("""{"paths":null}""", AdsLocalPath::class.java)).paths)
        assertNull(roundTrip(Gson().fromJson("""{"lstFile":null}""", FileResourceResponse::class.java)).lstFile)
    }
}
