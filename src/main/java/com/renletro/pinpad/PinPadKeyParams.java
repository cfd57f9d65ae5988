package com.renletro.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holding a key to load into the PIN pad: its type, index and key bytes.
 */
public class PinPadKeyParams implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public PinPadKeyParams createFromParcel(Parcel parcel) {
            return new PinPadKeyParams(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public PinPadKeyParams[] newArray(int i) {
            return new PinPadKeyParams[i];
        }
    };
    public int keyType;
    public int keyIndex;
    public byte[] keyData;

    public PinPadKeyParams() {
    }

    protected PinPadKeyParams(Parcel parcel) {
        // The field order must match writeToParcel.
        this.keyType = parcel.readInt();
        this.keyIndex = parcel.readInt();
        this.keyData = parcel.createByteArray();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.keyType);
        parcel.writeInt(this.keyIndex);
        parcel.writeByteArray(this.keyData);
    }
}
