package com.renletro.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder side of SystemProvider; asInterface wraps a binder from the service provider.
 */
public abstract class SystemProviderStub extends Binder implements SystemProvider {
    public static SystemProvider asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.start.smartpos.aidl.system.SystemProvider");
        if (local instanceof SystemProvider) {
            return (SystemProvider) local;
        }
        // With no calls to marshal, the client side only carries the binder.
        return new SystemProvider() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
