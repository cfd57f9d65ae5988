package com.renletro.scancode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holding one scan result: the code type and the decoded text.
 */
public class ScanCodeData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public ScanCodeData createFromParcel(Parcel parcel) {
            return new ScanCodeData(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ScanCodeData[] newArray(int i) {
            return new ScanCodeData[i];
        }
    };
    public int type;
    public String code;

    public ScanCodeData() {
    }

    protected ScanCodeData(Parcel parcel) {
        // The field order must match writeToParcel.
        this.type = parcel.readInt();
        this.code = parcel.readString();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.type);
        parcel.writeString(this.code);
    }
}
