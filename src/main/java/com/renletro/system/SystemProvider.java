package com.renletro.system;

import android.os.IInterface;

/**
 * The POS service's system provider. The service provider hands it on as a binder; it declares no calls of
 * its own.
 */
public interface SystemProvider extends IInterface {
}
