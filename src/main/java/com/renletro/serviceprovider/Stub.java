/*
 * Server-side base of the ServiceProvider Binder interface: a subclass supplies the seventeen
 * getters, and onTransact turns incoming codes 1 to 17 into calls on them. For each call it checks
 * the interface token, runs the getter, writes a success header and then the returned provider's
 * binder, which Proxy reads back in the same order. asInterface is the client entry point: it
 * returns a local ServiceProvider attached to the binder if there is one, and otherwise a Proxy
 * that sends every getter call through transact. DESCRIPTOR ties the two sides together as both
 * the token Proxy writes and the key asInterface looks up.
 */
package com.renletro.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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

/**
 * Left abstract because it implements only the dispatch and none of the getters. Being a Binder,
 * an instance is what a server process publishes and what clients reach through the remote
 * IBinder.
 */
public abstract class Stub extends Binder implements ServiceProvider {
    /**
     * Changing this on one side only makes every enforceInterface check fail on the other side. It
     * is also the lookup key in asInterface and the answer to INTERFACE_TRANSACTION.
     */
    static final String DESCRIPTOR = "com.start.smartpos.aidl.ServiceProvider";

    public static ServiceProvider asInterface(IBinder iBinder) {
        // A null binder, for example from a service that failed to bind, yields null rather than a
        // Proxy that would fail on its first call.
        if (iBinder == null) {
            return null;
        }
        // Binder.queryLocalInterface returns the interface attached to a same-process Binder under
        // this descriptor. It returns null for a binder from another process, and that case falls
        // through to the Proxy.
        IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
        if (localInterface == null || !(localInterface instanceof ServiceProvider)) {
            return new Proxy(iBinder);
        }
        // In the same process the caller gets the server object itself, so getter calls skip
        // parceling and the transaction codes entirely.
        return (ServiceProvider) localInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Shared by all cases and left null when a getter returns null, so writeStrongBinder sends
        // a null binder that Proxy reads back as null. Every case returns at once, so no value
        // carries over from one case to another.
        IBinder iBinder = null;
        switch (code) {
            case 1:
                // Parcel.enforceInterface throws SecurityException when the caller's token is not
                // DESCRIPTOR, before the getter runs.
                data.enforceInterface(DESCRIPTOR);
                CardReaderProvider cardReaderProvider = getCardReaderProvider();
                // The success header goes after the getter, so a getter that throws never leaves a
                // success header in the reply. Proxy's readException consumes this header before
                // it reads the binder.
                reply.writeNoException();
                if (cardReaderProvider != null) {
                    // The provider's own binder is sent, so the client talks to it directly
                    // through that provider's stub.
                    iBinder = cardReaderProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 2:
                // Case 2 answers Proxy.getCashDrawerProvider, with the same token, header and
                // binder steps as case 1.
                data.enforceInterface(DESCRIPTOR);
                CashDrawerProvider cashDrawerProvider = getCashDrawerProvider();
                reply.writeNoException();
                if (cashDrawerProvider != null) {
                    iBinder = cashDrawerProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 3:
                // Case 3 answers Proxy.getPinPadProvider.
                data.enforceInterface(DESCRIPTOR);
                PinPadProvider pinPadProvider = getPinPadProvider();
                reply.writeNoException();
                if (pinPadProvider != null) {
                    iBinder = pinPadProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 4:
                // Case 4 answers Proxy.getPrinterService.
                data.enforceInterface(DESCRIPTOR);
                PrinterService printerService = getPrinterService();
                reply.writeNoException();
                if (printerService != null) {
                    iBinder = printerService.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 5:
                // Case 5 answers Proxy.getEmvProvider.
                data.enforceInterface(DESCRIPTOR);
                EmvProvider emvProvider = getEmvProvider();
                reply.writeNoException();
                if (emvProvider != null) {
                    iBinder = emvProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 6:
                // Case 6 answers Proxy.getSystemProvider.
                data.enforceInterface(DESCRIPTOR);
                SystemProvider systemProvider = getSystemProvider();
                reply.writeNoException();
                if (systemProvider != null) {
                    iBinder = systemProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 7:
                // Case 7 answers Proxy.getHsmProvider.
                data.enforceInterface(DESCRIPTOR);
                HsmProvider hsmProvider = getHsmProvider();
                reply.writeNoException();
                if (hsmProvider != null) {
                    iBinder = hsmProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 8:
                // Case 8 answers Proxy.getPsamProvider.
                data.enforceInterface(DESCRIPTOR);
                IPsamProvider psamProvider = getPsamProvider();
                reply.writeNoException();
                if (psamProvider != null) {
                    iBinder = psamProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 9:
                // Case 9 answers Proxy.getSerialPortProvider.
                data.enforceInterface(DESCRIPTOR);
                ISerialPortProvider serialPortProvider = getSerialPortProvider();
                reply.writeNoException();
                if (serialPortProvider != null) {
                    iBinder = serialPortProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 10:
                // Case 10 answers Proxy.getPaymentProvider.
                data.enforceInterface(DESCRIPTOR);
                PaymentProvider paymentProvider = getPaymentProvider();
                reply.writeNoException();
                if (paymentProvider != null) {
                    iBinder = paymentProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 11:
                // Case 11 answers Proxy.getDeviceManagerProvider.
                data.enforceInterface(DESCRIPTOR);
                DeviceManagerProvider deviceManagerProvider = getDeviceManagerProvider();
                reply.writeNoException();
                if (deviceManagerProvider != null) {
                    iBinder = deviceManagerProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 12:
                // Case 12 answers Proxy.getScanCodeProvider.
                data.enforceInterface(DESCRIPTOR);
                IScanCodeProvider scanCodeProvider = getScanCodeProvider();
                reply.writeNoException();
                if (scanCodeProvider != null) {
                    iBinder = scanCodeProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 13:
                // Case 13 answers Proxy.getCpuCardProvider.
                data.enforceInterface(DESCRIPTOR);
                CpuCardProvider cpuCardProvider = getCpuCardProvider();
                reply.writeNoException();
                if (cpuCardProvider != null) {
                    iBinder = cpuCardProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 14:
                // Case 14 answers Proxy.getRfCardProvider.
                data.enforceInterface(DESCRIPTOR);
                RfCardProvider rfCardProvider = getRfCardProvider();
                reply.writeNoException();
                if (rfCardProvider != null) {
                    iBinder = rfCardProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 15:
                // Case 15 answers Proxy.getEmvL2Provider.
                data.enforceInterface(DESCRIPTOR);
                EmvL2Provider emvL2Provider = getEmvL2Provider();
                reply.writeNoException();
                if (emvL2Provider != null) {
                    iBinder = emvL2Provider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 16:
                // Case 16 answers Proxy.getIdcardReaderProvider.
                data.enforceInterface(DESCRIPTOR);
                IdcardReaderProvider idcardReaderProvider = getIdcardReaderProvider();
                reply.writeNoException();
                if (idcardReaderProvider != null) {
                    iBinder = idcardReaderProvider.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            case 17:
                // Case 17 answers Proxy.getEmvL2ProviderV2, the last code in use.
                data.enforceInterface(DESCRIPTOR);
                EmvL2ProviderV2 emvL2ProviderV2 = getEmvL2ProviderV2();
                reply.writeNoException();
                if (emvL2ProviderV2 != null) {
                    iBinder = emvL2ProviderV2.asBinder();
                }
                reply.writeStrongBinder(iBinder);
                return true;
            // The framework's descriptor query carries no interface token, so this case writes
            // DESCRIPTOR without calling enforceInterface.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Codes this class does not know go to Binder's own handling, which covers the
                // framework's reserved codes and reports any other code as not handled.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
