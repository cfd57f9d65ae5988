package com.renletro.emv;

import android.os.IInterface;

/**
 * The POS service's second EMV level 2 provider. The service provider hands it on as a binder; it declares no calls of
 * its own.
 */
public interface EmvL2ProviderV2 extends IInterface {
}
