/*
 * Carries a result code and its TLV bytes across binder calls. The Parcel constructor and
 * writeToParcel must handle the two fields in the same order, or the code and bytes come back
 * crossed.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holding a result code and the TLV bytes that come with it.
 */
public class EmvTlvResult implements Parcelable {
    /**
     * Android's Parcelable machinery looks up this field by the name CREATOR to rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public EmvTlvResult createFromParcel(Parcel parcel) {
            return new EmvTlvResult(parcel);
        }

        @Override
        public EmvTlvResult[] newArray(int size) {
            return new EmvTlvResult[size];
        }
    };
    public int result;
    public byte[] tlv;

    public EmvTlvResult() {
    }

    protected EmvTlvResult(Parcel parcel) {
        // Same order as writeToParcel: the code, then the TLV bytes.
        this.result = parcel.readInt();
        // A null tlv written by writeByteArray comes back as null here, so readers of tlv must
        // allow for null.
        this.tlv = parcel.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.result);
        parcel.writeByteArray(this.tlv);
    }
}
