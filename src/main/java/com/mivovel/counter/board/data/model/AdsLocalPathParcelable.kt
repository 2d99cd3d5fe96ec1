/*
 * Wraps an AdsLocalPath so it can travel through an Android Parcel, writing and reading its paths
 * list. writeToParcel and the CREATOR each start with a fresh IdentityCollection and delegate to
 * the static write and read. Those two must stay mirror images: an int id, then either -1 for a
 * null list or a count followed by that many strings. The identity collection lets an instance
 * that appears again be written once and later referenced by its id alone.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `AdsLocalPath$$Parcelable`(private var adsLocalPath: AdsLocalPath) : Parcelable,

    ParcelWrapper<AdsLocalPath> {
    override fun getParcel(): AdsLocalPath {
        return adsLocalPath
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(adsLocalPath, parcel, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`AdsLocalPath$$Parcelable`> =
            object : Parcelable.Creator<`AdsLocalPath$$Parcelable`> {
                override fun createFromParcel(parcel: Parcel): `AdsLocalPath$$Parcelable`? {
                    return `AdsLocalPath$$Parcelable`(read(parcel, IdentityCollection()))
                }

                override fun newArray(size: Int): Array<`AdsLocalPath$$Parcelable`?> {
                    return arrayOfNulls(size)
                }
            }

        @JvmStatic
        fun write(
            `object`: AdsLocalPath,
            parcel: Parcel,
            flags: Int,
            identity: IdentityCollection
        ) {
            // An instance already written in this pass is emitted as its id only, with no list
            // data after it.
            val existingId = identity.getKey(`object`)
            if (existingId != -1) {
                parcel.writeInt(existingId)
            } else {
                val id = identity.put(`object`)
                parcel.writeInt(id)
                if (InjectionUtil.getField(
                        InjectionUtil.GenericType<List<String>>(),
                        AdsLocalPath::class.java,
                        `object`,
                        "paths"
                    ) == null
                ) {
                    // -1 marks a null list, and read turns any negative count back into null.
                    parcel.writeInt(-1)
                } else {
                    // Example: paths of "a" and "b" gives the id, then 2, then "a" and "b" in
                    // order.
                    parcel.writeInt(
                        InjectionUtil.getField(
                            InjectionUtil.GenericType<List<String>>(),
                            AdsLocalPath::class.java,
                            `object`,
                            "paths"
                        ).size
                    )
                    for (`val` in InjectionUtil.getField(
                        InjectionUtil.GenericType<List<String>>(),
                        AdsLocalPath::class.java,
                        `object`,
                        "paths"
                    )) {
                        parcel.writeString(`val`)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identity: IdentityCollection): AdsLocalPath {
            val id = parcel.readInt()
            // An id seen before returns the shared instance, but if it is only reserved the
            // instance is still being built, so reading stops with an exception.
            if (identity.containsKey(id)) {
                if (identity.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    return identity.get(id) as AdsLocalPath
                }
            } else {
                val reservation = identity.reserve()
                val `object` = AdsLocalPath()
                // The instance is held under the reservation while its fields are read, then put
                // under the parcel id at the end so later references to that id resolve to it.
                identity.put(reservation, `object`)
                var paths: MutableList<String?>?

                val count: Int = parcel.readInt()
                if (count < 0) {
                    paths = null
                } else {
                    paths = ArrayList(count)
                    for (i in 0 until count) {
                        paths.add(parcel.readString())

                    }
                }
                // The field is set by name through InjectionUtil rather than through the
                // constructor.
                InjectionUtil.setField(
                    AdsLocalPath::class.java,
                    `object`,
                    "paths",
                    paths
                )
                identity.put(id, `object`)
                return `object`
            }
        }
    }
}
