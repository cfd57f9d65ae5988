package com.renletro.hsm;

import android.os.IInterface;

/**
 * The POS service's hardware security module provider. The service provider hands it on as a binder; it declares no calls of
 * its own.
 */
public interface HsmProvider extends IInterface {
}
