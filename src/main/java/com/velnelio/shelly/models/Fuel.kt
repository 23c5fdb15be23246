/*
 * Holds a fuel cost, type and self flag, and writes them to and reads them from an Android Parcel
 * through the CREATOR field; the nullable cost and flag each get a presence int first.
 */
package com.velnelio.shelly.models

import android.os.Parcel
import android.os.Parcelable

/**
 *@Fuel Fuel cost, type and self flag
 */
data class Fuel(
    var cost: Float? = 0.00f,
    var type: String? = null,
    var isSelf: Boolean? = null)
    : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each nullable value is preceded by 1 or 0 so the reader knows whether a value follows;
        // createFromParcel must read in this same order.
        if (cost != null) {
            parcel.writeInt(1)
            parcel.writeFloat(cost!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(type)
        if (isSelf != null) {
            parcel.writeInt(1)
            // Example: isSelf=true writes 1 then 1; null writes only 0.
            parcel.writeInt(if (isSelf!!) 1 else 0)
        }else{
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<Fuel> {
        override fun createFromParcel(parcel: Parcel): Fuel {
            return Fuel(
                if (parcel.readInt() != 0) parcel.readFloat() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null)
        }

        override fun newArray(size: Int): Array<Fuel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Fuel> = Creator()
    }

}
