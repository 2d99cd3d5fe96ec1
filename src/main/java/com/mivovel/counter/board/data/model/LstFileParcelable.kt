/*
 * Wraps a LstFile so it can cross Android Parcel boundaries, writing and reading its five fields
 * reflectively through InjectionUtil. writeToParcel and CREATOR.createFromParcel each start a
 * fresh IdentityCollection and pass it to the static write and read. Those two must agree on field
 * order: orderNo, pathSource, fileSource, fileType, fileId. The identity map lets an instance
 * already seen in the same pass be written as its key alone and restored as the same object.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `LstFile$$Parcelable`(private var lstFile: LstFile): Parcelable, ParcelWrapper<LstFile> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(lstFile, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        // Zero tells Android that the parcel holds no file descriptors.
        return 0
    }

    override fun getParcel(): LstFile {
        return lstFile
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`LstFile$$Parcelable`> =
            object : Parcelable.Creator<`LstFile$$Parcelable`> {
                override fun createFromParcel(source: Parcel): `LstFile$$Parcelable` {
                    return `LstFile$$Parcelable`(
                        read(source, IdentityCollection())
                    )
                }

                override fun newArray(size: Int): Array<`LstFile$$Parcelable`?> {
                    // Slots stay null until the framework fills them with unparcelled wrappers.
                    return arrayOfNulls<`LstFile$$Parcelable`>(size)
                }
            }

        @JvmStatic
        fun write(lstFile: LstFile, dest: Parcel, flags: Int, identityMap: IdentityCollection) {
            // getKey gives -1 for an object not yet recorded. Any other value means this LstFile
            // was already written in this pass, so only its key is sent, and read returns the
            // earlier instance for it.
            val mapKey = identityMap.getKey(lstFile)

            if (mapKey != -1) {
                dest.writeInt(mapKey)
                return
            }

            // On first sight the object is registered and its new key is written ahead of the
            // fields, because read takes that int first to choose between a lookup and a full
            // decode.
            val key = identityMap.put(lstFile)
            dest.writeInt(key)
            // This order must match the setField order in read exactly; swapping two strings here
            // would silently swap their values on the reading side.
            dest.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, LstFile::class.java, lstFile, "orderNo"))
            dest.writeString(InjectionUtil.getField(String::class.java, LstFile::class.java, lstFile, "pathSource"))
            dest.writeString(InjectionUtil.getField(String::class.java, LstFile::class.java, lstFile, "fileSource"))
            dest.writeString(InjectionUtil.getField(String::class.java, LstFile::class.java, lstFile, "fileType"))
            dest.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, LstFile::class.java, lstFile, "fileId"))
        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: IdentityCollection): LstFile {
            val id = parcel.readInt()

            if (identityMap.containsKey(id)) {
                // A reserved id holds no finished object yet, so a reference to it cannot be
                // resolved and decoding stops.
                if (identityMap.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue." + "  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityMap.get(id)
            }

            // The empty instance is stored under a reserved slot before its fields are read, then
            // filed under the parcel's id at the end, so later references with that id return this
            // same object.
            val reservation = identityMap.reserve()
            val lstFile = LstFile()
            identityMap.put(reservation, lstFile)

            InjectionUtil.setField(LstFile::class.java, lstFile, "orderNo", parcel.readInt())
            InjectionUtil.setField(LstFile::class.java, lstFile, "pathSource", parcel.readString())
            InjectionUtil.setField(LstFile::class.java, lstFile, "fileSource", parcel.readString())
            InjectionUtil.setField(LstFile::class.java, lstFile, "fileType", parcel.readString())
            InjectionUtil.setField(LstFile::class.java, lstFile, "fileId", parcel.readInt())

            identityMap.put(id, lstFile)
            return lstFile
        }
    }
}
