/*
 * Declares the seventeen getters shared by the server base Stub and the client Proxy, each
 * returning another Binder interface for one device or service area. Every method throws
 * RemoteException because, through Proxy, each call is a cross-process transaction. Transaction
 * codes come from the literals in Proxy and Stub, not from the order of declaration here.
 */
package com.renletro.serviceprovider;

import android.os.IInterface;
import android.os.RemoteException;

import com.renletro.cardreader.CardReaderProvider;
import com.renletro.cardreader.CpuCardProvider;
import com.renletro.cardreader.RfCardProvider;
import com.renletro.cashdrawer.CashDrawerProvider;
import com.renletro.devicemanager.DeviceManagerProvider;
import com.renletro.emv.EmvL2Provider;
import com.renletro.emv.EmvL2ProviderV2;
import com.renletro.emv.EmvProvider;
import com.renletro.hsm.HsmProvider;
import com.renletro.idcardreader.IdcardReaderProvider;
import com.renletro.payment.PaymentProvider;
import com.renletro.pinpad.PinPadProvider;
import com.renletro.printer.PrinterService;
import com.renletro.psam.IPsamProvider;
import com.renletro.scancode.IScanCodeProvider;
import com.renletro.serialport.ISerialPortProvider;
import com.renletro.system.SystemProvider;

public interface ServiceProvider extends IInterface {
    /**
     * Implementations may return null, because Stub then writes a null binder and Proxy hands that
     * null back to the caller.
     */
    CardReaderProvider getCardReaderProvider() throws RemoteException;

    CashDrawerProvider getCashDrawerProvider() throws RemoteException;

    PinPadProvider getPinPadProvider() throws RemoteException;

    PrinterService getPrinterService() throws RemoteException;

    EmvProvider getEmvProvider() throws RemoteException;

    SystemProvider getSystemProvider() throws RemoteException;

    HsmProvider getHsmProvider() throws RemoteException;

    IPsamProvider getPsamProvider() throws RemoteException;

    ISerialPortProvider getSerialPortProvider() throws RemoteException;

    PaymentProvider getPaymentProvider() throws RemoteException;

    DeviceManagerProvider getDeviceManagerProvider() throws RemoteException;

    IScanCodeProvider getScanCodeProvider() throws RemoteException;

    CpuCardProvider getCpuCardProvider() throws RemoteException;

    RfCardProvider getRfCardProvider() throws RemoteException;

    EmvL2Provider getEmvL2Provider() throws RemoteException;

    IdcardReaderProvider getIdcardReaderProvider() throws RemoteException;

    EmvL2ProviderV2 getEmvL2ProviderV2() throws RemoteException;
}
