/*
 * Parcelable holder of a byte array and an int index, carried by PinPadListener's onDataReceived
 * callback. writeToParcel and the Parcel constructor must handle the fields in the same order:
 * bytes first, then index.
 */
package com.renletro.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

public class PinPadData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public PinPadData createFromParcel(Parcel parcel) {
            return new PinPadData(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public PinPadData[] newArray(int i) {
            return new PinPadData[i];
        }
    };
    public byte[] data;
    public int index;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public PinPadData() {
        this.data = null;
        // These defaults still marshal: writeByteArray accepts null data, createByteArray reads it
        // back as null, and the index -1 passes through unchanged.
        this.index = -1;
    }

    protected PinPadData(Parcel parcel) {
        this.data = parcel.createByteArray();
        this.index = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(this.data);
        parcel.writeInt(this.index);
    }
}
