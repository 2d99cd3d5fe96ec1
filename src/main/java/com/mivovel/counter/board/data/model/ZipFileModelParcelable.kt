/*
 * Moves a ZipFileModel through an Android Parcel and back, using Parceler's IdentityCollection so
 * an instance met twice in one pass is written once and referenced by key afterwards. write puts
 * the identity key, then the fields no, name, checksum, id and url, read by reflection. read must
 * consume them in that same order, setting them on a fresh instance.
 */
package com.mivovel.counter.board.data.model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `ZipFileModel$$Parcelable`(private val zipFileModel: ZipFileModel) : Parcelable, ParcelWrapper<ZipFileModel> {

    override fun writeToParcel(out: Parcel, flags: Int) = write(zipFileModel, out, flags, IdentityCollection())

    override fun describeContents() = 0

    override fun getParcel() = zipFileModel

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<`ZipFileModel$$Parcelable`> = object : Parcelable.Creator<`ZipFileModel$$Parcelable`> {
            // Each unparcel starts a new IdentityCollection, so shared references resolve only
            // within that one parcel.
            override fun createFromParcel(input: Parcel): `ZipFileModel$$Parcelable` = `ZipFileModel$$Parcelable`(read(input, IdentityCollection()))
            override fun newArray(size: Int): Array<`ZipFileModel$$Parcelable`?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun write(zipFileModel: ZipFileModel, output: Parcel, flags: Int, identity: IdentityCollection) {
            // A model already written in this pass gets only its existing key, for example key 0
            // on a second occurrence, and read then returns the cached instance.
            val existingId = identity.getKey(zipFileModel)
            if (existingId != -1) {
                output.writeInt(existingId)
                return
            }

            // put registers the model and returns its new key; writing it first lets read map the
            // following fields to that key.
            output.writeInt(identity.put(zipFileModel))

            // Parcel stores no field names, so this order must match read exactly, or values land
            // in the wrong fields.
            output.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, ZipFileModel::class.java, zipFileModel, "no") as Int)
            output.writeString(InjectionUtil.getField(String::class.java, ZipFileModel::class.java, zipFileModel, "name"))
            output.writeString(InjectionUtil.getField(String::class.java, ZipFileModel::class.java, zipFileModel, "checksum"))
            output.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, ZipFileModel::class.java, zipFileModel, "id") as Int)
            output.writeString(InjectionUtil.getField(String::class.java, ZipFileModel::class.java, zipFileModel, "url"))
        }

        @JvmStatic
        fun read(input: Parcel, identity: IdentityCollection): ZipFileModel {
            val id = input.readInt()
            if (identity.containsKey(id)) {
                if (identity.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identity.get(id) as ZipFileModel
            }

            // A slot is reserved and filled with the empty instance before any field is read, so
            // the instance is registered while it is still being built.
            val reservation = identity.reserve()
            val zipFileModel = ZipFileModel()
            identity.put(reservation, zipFileModel)

            InjectionUtil.setField(ZipFileModel::class.java, zipFileModel, "no", input.readInt())
            InjectionUtil.setField(ZipFileModel::class.java, zipFileModel, "name", input.readString())
            InjectionUtil.setField(ZipFileModel::class.java, zipFileModel, "checksum", input.readString())
            InjectionUtil.setField(ZipFileModel::class.java, zipFileModel, "id", input.readInt())
            InjectionUtil.setField(ZipFileModel::class.java, zipFileModel, "url", input.readString())
            // Also storing the instance under the key read from the stream makes later references
            // to that key return this same object.
            identity.put(id, zipFileModel)
            return zipFileModel
        }
    }
}
