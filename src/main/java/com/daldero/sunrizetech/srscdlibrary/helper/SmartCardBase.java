/*
 * Abstract callback base for the card helper: it fixes the IDralaVanCallback.CallbackStub type, so
 * a subclass instance can be handed to the remote dispenser service.
 */
package com.daldero.sunrizetech.srscdlibrary.helper;

import com.dralaVan.ipc.IDralaVanCallback;

public abstract class SmartCardBase extends IDralaVanCallback.CallbackStub {

}
