/*
 * Writes a FileMaster into an Android Parcel and rebuilds it, reading and setting each field by
 * reflection through InjectionUtil. write and read must handle the fields in exactly the same
 * order: fileName, orderNo, fileTotal, checksum, the zip list, fileId, then status. One
 * IdentityCollection is shared through a whole write or read, including the nested
 * ZipFileModel$$Parcelable calls. An instance met again is then stored as just its id. CREATOR is
 * the entry point Android uses to turn a parcel back into this wrapper.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Wraps a FileMaster so it can be placed in a Bundle or Intent; getParcel hands back the same
 * instance.
 */
class `FileMaster$$Parcelable`(fileMaster: FileMaster) : Parcelable, ParcelWrapper<FileMaster> {
    override fun getParcel(): FileMaster = fileMaster

    private val fileMaster: FileMaster = fileMaster

    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        // A fresh IdentityCollection per top-level write keeps ids local to this one parcel.
        write(fileMaster, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<`FileMaster$$Parcelable`> {
            // Starts a new IdentityCollection, matching the fresh one used by writeToParcel, so
            // ids from the parcel resolve only against this read.
            override fun createFromParcel(parcel: android.os.Parcel): `FileMaster$$Parcelable` = `FileMaster$$Parcelable`(read(parcel, IdentityCollection()))

            override fun newArray(size: Int): Array<`FileMaster$$Parcelable`?> = arrayOfNulls(size)
        }



        @JvmStatic
        fun write(entity: FileMaster, parcel: android.os.Parcel, flags: Int, identity: IdentityCollection) {
            // A key other than -1 means this instance was already written in this pass.
            var id = identity.getKey(entity)
            if (id != -1) {
                // Only the id is written, and read later returns the instance it already built for
                // that id.
                parcel.writeInt(id)
                return
            }

            // The new id goes out before the fields so the reader can register the entity under
            // it.
            id = identity.put(entity)
            parcel.writeInt(id)
            parcel.writeString(InjectionUtil.getField(String::class.java, FileMaster::class.java, entity, "fileName"))
            parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, FileMaster::class.java, entity, "orderNo"))
            parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, FileMaster::class.java, entity, "fileTotal"))
            parcel.writeString(InjectionUtil.getField(String::class.java, FileMaster::class.java, entity, "checksum"))
            // A null list is stored as -1; otherwise the count comes first, then each element,
            // e.g. two zips give 2 followed by two ZipFileModel records.
            if (InjectionUtil.getField(InjectionUtil.GenericType<List<ZipFileModel>>(), FileMaster::class.java, entity, "zipFilePaths") == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(InjectionUtil.getField(InjectionUtil.GenericType<List<ZipFileModel>>(), FileMaster::class.java, entity, "zipFilePaths").size)
                for (e in InjectionUtil.getField(InjectionUtil.GenericType<List<ZipFileModel>>(), FileMaster::class.java, entity, "zipFilePaths")) {
                    `ZipFileModel$$Parcelable`.write(e, parcel, flags, identity)
                }
            }
            parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, FileMaster::class.java, entity, "fileId"))
            // The Boolean is stored as 1 or 0; read turns it back by comparing with 1.
            parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, FileMaster::class.java, entity, "status")) 1 else 0)
        }

        @JvmStatic
        fun read(parcel: android.os.Parcel, identity: IdentityCollection): FileMaster {
            val id = parcel.readInt()
            if (identity.containsKey(id)) {
                // A known id that is still only reserved belongs to an instance whose reading has
                // not finished, so reading stops with an exception.
                if (identity.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    // Returning the earlier instance keeps shared references shared after reading.
                    return identity.get(id) as FileMaster
                }
            }

            val reservation = identity.reserve()
            // Starts from the constructor defaults; every field is then overwritten from the
            // parcel.
            val entity = FileMaster()
            identity.put(reservation, entity)
            // These reads must follow the exact order used in write, or every later value is
            // misread.
            InjectionUtil.setField(FileMaster::class.java, entity, "fileName", parcel.readString())
            InjectionUtil.setField(FileMaster::class.java, entity, "orderNo", parcel.readInt())
            InjectionUtil.setField(FileMaster::class.java, entity, "fileTotal", parcel.readInt())
            InjectionUtil.setField(FileMaster::class.java, entity, "checksum", parcel.readString())

            // A negative size marks a null list
            val listSize1 = parcel.readInt()
            // Example: -1 gives null, 0 gives an empty list, 3 gives three nested reads.
            val list1 = if (listSize1 < 0) null else ArrayList<ZipFileModel>(listSize1)
            if (list1 != null) {
                for (i in 0 until listSize1) {
                    list1.add(`ZipFileModel$$Parcelable`.read(parcel, identity))
                }
            }

            InjectionUtil.setField(FileMaster::class.java, entity, "zipFilePaths", list1)
            InjectionUtil.setField(FileMaster::class.java, entity, "fileId", parcel.readInt())
            InjectionUtil.setField(FileMaster::class.java, entity, "status", parcel.readInt() == 1)
            // Registers the entity under the parcel's own id so later back-references resolve to
            // it.
            identity.put(id, entity)
            return entity
        }

    }
}
