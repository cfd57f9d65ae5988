/*
 * Plain public fields travel through a Parcel in a fixed order, and CREATOR rebuilds the object on
 * the other side.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holding one AID and its EMV parameters as TLV bytes.
 */
public class EmvAidParams implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public EmvAidParams createFromParcel(Parcel parcel) {
            return new EmvAidParams(parcel);
        }

        @Override
        public EmvAidParams[] newArray(int size) {
            return new EmvAidParams[size];
        }
    };
    public String aid;
    public byte[] tlv;

    /**
     * Leaves aid and tlv null until the caller sets them.
     */
    public EmvAidParams() {
    }

    protected EmvAidParams(Parcel parcel) {
        // Same order as writeToParcel: the AID, then the TLV bytes.
        this.aid = parcel.readString();
        // A tlv written as null comes back as null.
        this.tlv = parcel.createByteArray();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.aid);
        parcel.writeByteArray(this.tlv);
    }
}
