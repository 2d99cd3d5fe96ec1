/*
 * Lets a FileDownloadWrapper travel inside an Android Parcel by flattening its fileMaster list
 * into ints and nested FileMaster records. writeToParcel and CREATOR each start a fresh
 * IdentityCollection, and the companion write and read pass it on to every FileMaster call. That
 * shared map means an object met twice is written once and rebuilt as one shared instance. The
 * field is reached by name through InjectionUtil, so renaming fileMaster in the model must be
 * matched here. read must consume values in exactly the order write emits them.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `FileDownloadWrapper$$Parcelable`(private val fileDownloadWrapper: FileDownloadWrapper?) :
    Parcelable,
    ParcelWrapper<FileDownloadWrapper?> {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(fileDownloadWrapper, parcel, flags, IdentityCollection())
    }

    override fun getParcel(): FileDownloadWrapper? {
        return fileDownloadWrapper
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(
            fileDownloadWrapper: FileDownloadWrapper?,
            parcel: Parcel,
            flags: Int,
            identityMap: IdentityCollection
        ) {
            // getKey gives -1 for an instance not yet written through this identityMap; any other
            // value means it was already written, so only that key goes out and no list follows.
            val key = identityMap.getKey(fileDownloadWrapper)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                // put assigns a new key, which the reader sees before the list. A wrapper holding
                // two FileMaster entries becomes key, 2, then each master's own records in list
                // order.
                parcel.writeInt(identityMap.put(fileDownloadWrapper))
                val fileMaster = InjectionUtil.getField<List<FileMaster>>(
                    InjectionUtil.GenericType<List<FileMaster>>(),
                    FileDownloadWrapper::class.java,
                    fileDownloadWrapper,
                    "fileMaster"
                )
                if (fileMaster == null) {
                    // A size of -1 stands for a null list, kept apart from 0 for an empty one;
                    // read turns it back into null.
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(
                        InjectionUtil.getField<List<FileMaster>>(
                            InjectionUtil.GenericType<List<FileMaster>>(),
                            FileDownloadWrapper::class.java,
                            fileDownloadWrapper,
                            "fileMaster"
                        ).size
                    )
                    for (master in InjectionUtil.getField<List<FileMaster>>(
                        InjectionUtil.GenericType<List<FileMaster>>(),
                        FileDownloadWrapper::class.java,
                        fileDownloadWrapper,
                        "fileMaster"
                    )) {
                        `FileMaster$$Parcelable`.write(master,parcel,flags,identityMap)
                    }
                }
            }
        }

        @JvmStatic
        fun read(
            parcel: Parcel,
            identityMap: IdentityCollection
        ): FileDownloadWrapper? {
            val `object`: Any?
            val identity = parcel.readInt()
            // An identity already in the map yields the same instance again, which restores shared
            // references. A reserved identity means that instance is still being built higher up
            // the call stack, so the read stops with an exception instead of looping.
            if (identityMap.containsKey(identity)) {
                `object` = if (identityMap.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityMap[identity]
                }
            } else {
                // The reservation and early put register the new wrapper before its children are
                // read, because nested FileMaster reads share identityMap and may refer back to
                // it.
                val reservation = identityMap.reserve()
                val theObject = FileDownloadWrapper()
                identityMap.put(reservation, theObject)
                var collection: ArrayList<FileMaster>?
                val collection_size = parcel.readInt()
                if (collection_size < 0) {
                    collection = null
                } else {
                    collection = ArrayList(collection_size)
                    var collection_index = 0
                    while (collection_index < collection_size) {
                        collection.add(`FileMaster$$Parcelable`.read(parcel,identityMap))
                        collection_index++
                    }
                }
                InjectionUtil.setField(
                    FileDownloadWrapper::class.java,
                    theObject,
                    "fileMaster",
                    collection
                )
                identityMap.put(identity, theObject)
                `object` = theObject
            }
            return `object`
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`FileDownloadWrapper$$Parcelable`> =
            object : Parcelable.Creator<`FileDownloadWrapper$$Parcelable`> {
                override fun createFromParcel(parcel: Parcel): `FileDownloadWrapper$$Parcelable` {
                    return `FileDownloadWrapper$$Parcelable`(
                        read(
                            parcel,
                            IdentityCollection()
                        )
                    )
                }

                override fun newArray(size: Int): Array<`FileDownloadWrapper$$Parcelable`?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
