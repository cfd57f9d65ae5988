/*
 * Turns a binder for the level 2 EMV provider into an EmvL2ProviderV2. When the binder lives in
 * this process, the object attached to it is returned; otherwise a thin wrapper is returned that
 * only hands back the binder.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder side of EmvL2ProviderV2; asInterface wraps a binder from the service provider.
 */
public abstract class EmvL2ProviderV2Stub extends Binder implements EmvL2ProviderV2 {
    public static EmvL2ProviderV2 asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        // queryLocalInterface only returns an object when the binder is in this process and was
        // attached under this exact descriptor, so the string must match the service side's.
        IInterface local = binder.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvL2ProviderV2");
        if (local instanceof EmvL2ProviderV2) {
            return (EmvL2ProviderV2) local;
        }
        // With no calls to marshal, the client side only carries the binder.
        return new EmvL2ProviderV2() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
