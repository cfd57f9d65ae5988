package com.renletro.emv;

import android.os.IInterface;

/**
 * The POS service's EMV provider. The service provider hands it on as a binder; it declares no calls of
 * its own.
 */
public interface EmvProvider extends IInterface {
}
