/*
 * Lets a FileResourceResponse cross component boundaries as an Android Parcelable by writing its
 * lstFile list as a length-prefixed run of LstFile records. One IdentityCollection is threaded
 * through write and read and into every LstFile call, so an object met twice is emitted once and
 * restored as one instance. writeToParcel and CREATOR each create that collection fresh. lstFile
 * is read and set by name through InjectionUtil, so the string must track the model's property
 * name. The write and read orders must stay in step, one int at a time.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `FileResourceResponse$$Parcelable`(private val fileResourceResponse: FileResourceResponse?) :
    Parcelable,
    ParcelWrapper<FileResourceResponse?> {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(fileResourceResponse, parcel, flags, IdentityCollection())
    }

    override fun getParcel(): FileResourceResponse? {
        return fileResourceResponse
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(
            fileResourceResponse: FileResourceResponse?,
            parcel: Parcel,
            flags: Int,
            identityMap: IdentityCollection
        ) {
            // A key other than -1 means this response was already written through the same
            // identityMap, so only that key is emitted and no list follows.
            val key = identityMap.getKey(fileResourceResponse)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                // The newly assigned key comes before the list. A response with three files
                // becomes key, 3, then three LstFile records in list order.
                parcel.writeInt(identityMap.put(fileResourceResponse))
                val lstFile = InjectionUtil.getField<List<LstFile>>(
                    InjectionUtil.GenericType<List<LstFile>>(),
                    FileResourceResponse::class.java,
                    fileResourceResponse,
                    "lstFile"
                )
                if (lstFile == null) {
                    // -1 marks a null list so the reader can tell it from an empty one, which is
                    // written as size 0.
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(
                        InjectionUtil.getField<List<LstFile>>(
                            InjectionUtil.GenericType<List<LstFile>>(),
                            FileResourceResponse::class.java,
                            fileResourceResponse,
                            "lstFile"
                        ).size
                    )
                    for (file in InjectionUtil.getField<List<LstFile>>(
                        InjectionUtil.GenericType<List<LstFile>>(),
                        FileResourceResponse::class.java,
                        fileResourceResponse,
                        "lstFile"
                    )) {
                        `LstFile$$Parcelable`.write(file, parcel, flags, identityMap)
                    }
                }
            }
        }

        @JvmStatic
        fun read(
            parcel: Parcel,
            identityMap: IdentityCollection
        ): FileResourceResponse? {
            val `object`: Any?
            val identity = parcel.readInt()
            // A known identity returns the instance already rebuilt. One still reserved is
            // mid-construction above this call, so continuing would loop, and the read throws
            // instead.
            if (identityMap.containsKey(identity)) {
                `object` = if (identityMap.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityMap[identity]
                }
            } else {
                // The empty response is created with its default constructor and registered before
                // any LstFile is read, because those nested reads share identityMap and may refer
                // back to it.
                val reservation = identityMap.reserve()
                val theObject = FileResourceResponse()
                identityMap.put(reservation, theObject)
                var collection: ArrayList<LstFile>?
                val collection_size = parcel.readInt()
                if (collection_size < 0) {
                    collection = null
                } else {
                    collection = ArrayList(collection_size)
                    var collection_index = 0
                    while (collection_index < collection_size) {
                        collection.add(`LstFile$$Parcelable`.read(parcel, identityMap))
                        collection_index++
                    }
                }
                // A negative size leaves lstFile set to null, replacing the default empty list.
                InjectionUtil.setField(
                    FileResourceResponse::class.java,
                    theObject,
                    "lstFile",
                    collection
                )
                identityMap.put(identity, theObject)
                `object` = theObject
            }
            return `object`
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`FileResourceResponse$$Parcelable`> =
            object : Parcelable.Creator<`FileResourceResponse$$Parcelable`> {
                // Each top-level parcel is read with its own IdentityCollection, matching the
                // fresh one writeToParcel starts, so keys from separate parcels never mix.
                override fun createFromParcel(parcel: Parcel): `FileResourceResponse$$Parcelable` {
                    return `FileResourceResponse$$Parcelable`(
                        read(
                            parcel,
                            IdentityCollection()
                        )
                    )
                }

                override fun newArray(size: Int): Array<`FileResourceResponse$$Parcelable`?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
