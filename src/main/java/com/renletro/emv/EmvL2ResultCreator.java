/*
 * Rebuilds an EmvL2Result from the ordinal int that its writeToParcel wrote.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

final class EmvL2ResultCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return readFromParcel(parcel);
	}

	public EmvL2Result readFromParcel(Parcel parcel) {
		int ordinal = 0;
		ordinal = parcel.readInt();
		// An ordinal outside 0 to 15, such as 16 or -1, throws ArrayIndexOutOfBoundsException.
		return EmvL2Result.copyValues()[ordinal];
	}

	@Override
	public Object[] newArray(int size) {
		return newTypedArray(size);
	}

	public EmvL2Result[] newTypedArray(int size) {
		return new EmvL2Result[size];
	}
}
