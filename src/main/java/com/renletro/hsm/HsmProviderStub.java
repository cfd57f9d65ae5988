/*
 * Turns a binder for the hardware security module provider into an HsmProvider. It uses the
 * same-process object when there is one, and otherwise a wrapper that only returns the binder.
 */
package com.renletro.hsm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder side of HsmProvider; asInterface wraps a binder from the service provider.
 */
public abstract class HsmProviderStub extends Binder implements HsmProvider {
    public static HsmProvider asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        // queryLocalInterface only finds an object attached under this exact descriptor, so the
        // string must match the one the provider's binder uses.
        IInterface local = binder.queryLocalInterface("com.start.smartpos.aidl.device.hsm.HsmProvider");
        if (local instanceof HsmProvider) {
            return (HsmProvider) local;
        }
        // With no calls to marshal, the client side only carries the binder.
        return new HsmProvider() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
