/*
 * PinPadConfig carries one PIN pad key slot across a Parcel. writeToParcel and the parcel
 * constructor must read and write the same three fields in the same order.
 */
package com.renletro.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable describing one PIN pad key slot: its type, index and label; loadKeys reports a list of them.
 */
public class PinPadConfig implements Parcelable {
    /**
     * Android looks up this static CREATOR to rebuild objects from a parcel. Both methods delegate
     * to the parcel constructor or to array allocation.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public PinPadConfig createFromParcel(Parcel parcel) {
            return new PinPadConfig(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public PinPadConfig[] newArray(int i) {
            return new PinPadConfig[i];
        }
    };
    public int keyType;
    public int keyIndex;
    public String label;

    public PinPadConfig() {
    }

    protected PinPadConfig(Parcel parcel) {
        // The field order must match writeToParcel.
        this.keyType = parcel.readInt();
        this.keyIndex = parcel.readInt();
        this.label = parcel.readString();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // The object holds no file descriptors, so it reports no special contents.
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.keyType);
        parcel.writeInt(this.keyIndex);
        parcel.writeString(this.label);
    }
}
