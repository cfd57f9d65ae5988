/*
 * Turns a binder for the EMV provider into an EmvProvider. It uses the same-process object when
 * there is one, and otherwise a wrapper that only returns the binder.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder side of EmvProvider; asInterface wraps a binder from the service provider.
 */
public abstract class EmvProviderStub extends Binder implements EmvProvider {
    /**
     * A null binder gives null, so callers must check the result before calling asBinder on it.
     */
    public static EmvProvider asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.start.smartpos.aidl.device.emv.EmvProvider");
        if (local instanceof EmvProvider) {
            return (EmvProvider) local;
        }
        // With no calls to marshal, the client side only carries the binder.
        return new EmvProvider() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
