package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

final class EmvTransDataCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return readFromParcel(parcel);
	}

	/**
	 * Reads in the same order writeToParcel writes; swapping two reads of the same type would
	 * silently exchange the values.
	 */
	public EmvTransData readFromParcel(Parcel parcel) {
		EmvTransData _value = new EmvTransData();
		_value.setPan(parcel.readString());
		_value.setAmount(parcel.readInt());
		_value.setCurrencyCode(parcel.readInt());
		_value.setTerminalType(parcel.readInt());
		_value.setTrack2(parcel.readString());
		_value.setTrack3(parcel.readString());
		_value.setRefNo(parcel.readString());
		_value.setAuthCode(parcel.readString());
		return _value;
	}

	@Override
	public Object[] newArray(int size) {
		return newTypedArray(size);
	}

	public EmvTransData[] newTypedArray(int size) {
		return new EmvTransData[size];
	}
}
