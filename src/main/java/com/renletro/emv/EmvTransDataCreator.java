/*
 * Reverses EmvTransData.writeToParcel, reading each field in the same order into a new instance
 * through its setters.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

final class EmvTransDataCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return readFromParcel(parcel);
	}

	public EmvTransData readFromParcel(Parcel parcel) {
		EmvTransData transData = new EmvTransData();
		// Reading a String where the writer put an int, or the reverse, would misalign every later
		// field.
		transData.setPan(parcel.readString());
		transData.setAmount(parcel.readInt());
		transData.setCurrencyCode(parcel.readInt());
		transData.setTerminalType(parcel.readInt());
		transData.setTrack2(parcel.readString());
		transData.setTrack3(parcel.readString());
		transData.setRefNo(parcel.readString());
		transData.setAuthCode(parcel.readString());
		return transData;
	}

	@Override
	public Object[] newArray(int size) {
		return newTypedArray(size);
	}

	/**
	 * The slots start null, and callers fill them.
	 */
	public EmvTransData[] newTypedArray(int size) {
		return new EmvTransData[size];
	}
}
