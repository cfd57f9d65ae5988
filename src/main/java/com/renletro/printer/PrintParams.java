package com.renletro.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holding how the printer lays out one item: alignment, font size, and the width and height of a barcode, QR code or bitmap.
 */
public class PrintParams implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public PrintParams createFromParcel(Parcel parcel) {
            return new PrintParams(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public PrintParams[] newArray(int i) {
            return new PrintParams[i];
        }
    };
    public int align;
    public int fontSize;
    public int width;
    public int height;

    public PrintParams() {
    }

    protected PrintParams(Parcel parcel) {
        // The field order must match writeToParcel.
        this.align = parcel.readInt();
        this.fontSize = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.align);
        parcel.writeInt(this.fontSize);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
    }
}
