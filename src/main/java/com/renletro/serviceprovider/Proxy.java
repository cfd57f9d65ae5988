/*
 * Client side of the ServiceProvider Binder interface: it wraps a remote IBinder and turns each
 * getter into one blocking transaction. Every getter runs the same steps: obtain two Parcels,
 * write the interface token, transact with a fixed code from 1 to 17, rethrow any remote
 * exception, then read a strong binder and wrap it with the matching provider stub's asInterface.
 * Each code must match the case of the same number in Stub.onTransact, or the caller gets a binder
 * for a different provider. Both Parcels go back to the pool in a finally block, even when the
 * transaction or readException throws.
 */
package com.renletro.serviceprovider;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.renletro.cardreader.CardReaderProvider;
import com.renletro.cardreader.CardReaderProviderStub;
import com.renletro.cardreader.CpuCardProvider;
import com.renletro.cardreader.CpuCardProviderStub;
import com.renletro.cardreader.RfCardProvider;
import com.renletro.cardreader.RfCardProviderStub;
import com.renletro.cashdrawer.CashDrawerProvider;
import com.renletro.cashdrawer.CashDrawerStub;
import com.renletro.devicemanager.DeviceManagerProvider;
import com.renletro.devicemanager.DeviceManagerStub;
import com.renletro.emv.EmvL2Provider;
import com.renletro.emv.EmvL2ProviderStub;
import com.renletro.emv.EmvL2ProviderV2;
import com.renletro.emv.EmvL2ProviderV2Stub;
import com.renletro.emv.EmvProvider;
import com.renletro.emv.EmvProviderStub;
import com.renletro.hsm.HsmProvider;
import com.renletro.hsm.HsmProviderStub;
import com.renletro.idcardreader.IdcardReaderProvider;
import com.renletro.idcardreader.IdcardReaderProviderStub;
import com.renletro.payment.PaymentProvider;
import com.renletro.payment.PaymentProviderStub;
import com.renletro.pinpad.PinPadProvider;
import com.renletro.pinpad.PinPadProviderStub;
import com.renletro.printer.PrinterService;
import com.renletro.printer.PrinterStub;
import com.renletro.psam.IPsamProvider;
import com.renletro.psam.PsamProviderStub;
import com.renletro.scancode.IScanCodeProvider;
import com.renletro.scancode.ScanCodeProviderStub;
import com.renletro.serialport.ISerialPortProvider;
import com.renletro.serialport.SerialPortProviderStub;
import com.renletro.system.SystemProvider;
import com.renletro.system.SystemProviderStub;

/**
 * Package-private implementation that Stub.asInterface hands out when the binder it is given has
 * no local ServiceProvider attached. It keeps no state besides the binder, so every getter call
 * makes a fresh cross-process round trip and nothing is cached.
 */
class Proxy implements ServiceProvider {
    /**
     * The remote endpoint that every transaction goes through. It is set once in the constructor
     * and never reassigned in this class.
     */
    private IBinder remote;

    Proxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    /**
     * Returning the wrapped binder rather than a new one means that handing this proxy to another
     * Binder call passes along the same remote object.
     */
    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public CardReaderProvider getCardReaderProvider() throws RemoteException {
        // The null start value is always overwritten before the return, because any failure throws
        // out of the try instead of reaching the return.
        CardReaderProvider cardReaderProvider = null;
        // Parcel.obtain takes pooled instances: data carries the request and reply receives the
        // server's answer.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The server's enforceInterface compares this token with Stub.DESCRIPTOR and rejects
            // the call if they differ, so it must be the first thing written.
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 1 selects case 1 in Stub.onTransact, which calls getCardReaderProvider on the
            // server object. Flags 0 makes this a two-way call that blocks until the reply is
            // filled.
            this.remote.transact(1, data, reply, 0);
            // This reads the header written by the server's writeNoException. If the server wrote
            // an exception instead, it is rethrown here, so the binder read below only happens on
            // success. Reading in this order matches the server's write order.
            reply.readException();
            // When the server's getter returned null, Stub writes a null binder, and that null is
            // what readStrongBinder yields here. The provider stub's asInterface turns the binder
            // into the typed interface the caller uses.
            cardReaderProvider = CardReaderProviderStub.asInterface(reply.readStrongBinder());
            return cardReaderProvider;
        } finally {
            // Recycling in finally returns both Parcels to the pool on every path. Neither may be
            // touched after this point.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public CashDrawerProvider getCashDrawerProvider() throws RemoteException {
        CashDrawerProvider cashDrawerProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 2 pairs with case 2 in Stub.onTransact, which calls getCashDrawerProvider.
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            cashDrawerProvider = CashDrawerStub.asInterface(reply.readStrongBinder());
            return cashDrawerProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public PinPadProvider getPinPadProvider() throws RemoteException {
        PinPadProvider pinPadProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 3 pairs with case 3, which calls getPinPadProvider on the server.
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            pinPadProvider = PinPadProviderStub.asInterface(reply.readStrongBinder());
            return pinPadProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public PrinterService getPrinterService() throws RemoteException {
        PrinterService printerService = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 4 pairs with case 4, which calls getPrinterService on the server.
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            printerService = PrinterStub.asInterface(reply.readStrongBinder());
            return printerService;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public EmvProvider getEmvProvider() throws RemoteException {
        EmvProvider emvProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 5 pairs with case 5, which calls getEmvProvider on the server.
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            emvProvider = EmvProviderStub.asInterface(reply.readStrongBinder());
            return emvProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public SystemProvider getSystemProvider() throws RemoteException {
        SystemProvider systemProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 6 pairs with case 6, which calls getSystemProvider on the server.
            this.remote.transact(6, data, reply, 0);
            reply.readException();
            systemProvider = SystemProviderStub.asInterface(reply.readStrongBinder());
            return systemProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public HsmProvider getHsmProvider() throws RemoteException {
        HsmProvider hsmProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 7 pairs with case 7, which calls getHsmProvider on the server.
            this.remote.transact(7, data, reply, 0);
            reply.readException();
            hsmProvider = HsmProviderStub.asInterface(reply.readStrongBinder());
            return hsmProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IPsamProvider getPsamProvider() throws RemoteException {
        IPsamProvider psamProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 8 pairs with case 8, which calls getPsamProvider on the server.
            this.remote.transact(8, data, reply, 0);
            reply.readException();
            psamProvider = PsamProviderStub.asInterface(reply.readStrongBinder());
            return psamProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public ISerialPortProvider getSerialPortProvider() throws RemoteException {
        ISerialPortProvider serialPortProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 9 pairs with case 9, which calls getSerialPortProvider on the server.
            this.remote.transact(9, data, reply, 0);
            reply.readException();
            serialPortProvider = SerialPortProviderStub.asInterface(reply.readStrongBinder());
            return serialPortProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public PaymentProvider getPaymentProvider() throws RemoteException {
        PaymentProvider paymentProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 10 pairs with case 10, which calls getPaymentProvider on the server.
            this.remote.transact(10, data, reply, 0);
            reply.readException();
            paymentProvider = PaymentProviderStub.asInterface(reply.readStrongBinder());
            return paymentProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public DeviceManagerProvider getDeviceManagerProvider() throws RemoteException {
        DeviceManagerProvider deviceManagerProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 11 pairs with case 11, which calls getDeviceManagerProvider on the server.
            this.remote.transact(11, data, reply, 0);
            reply.readException();
            deviceManagerProvider = DeviceManagerStub.asInterface(reply.readStrongBinder());
            return deviceManagerProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IScanCodeProvider getScanCodeProvider() throws RemoteException {
        IScanCodeProvider scanCodeProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 12 pairs with case 12, which calls getScanCodeProvider on the server.
            this.remote.transact(12, data, reply, 0);
            reply.readException();
            scanCodeProvider = ScanCodeProviderStub.asInterface(reply.readStrongBinder());
            return scanCodeProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public CpuCardProvider getCpuCardProvider() throws RemoteException {
        CpuCardProvider cpuCardProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 13 pairs with case 13, which calls getCpuCardProvider on the server.
            this.remote.transact(13, data, reply, 0);
            reply.readException();
            cpuCardProvider = CpuCardProviderStub.asInterface(reply.readStrongBinder());
            return cpuCardProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public RfCardProvider getRfCardProvider() throws RemoteException {
        RfCardProvider rfCardProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 14 pairs with case 14, which calls getRfCardProvider on the server.
            this.remote.transact(14, data, reply, 0);
            reply.readException();
            rfCardProvider = RfCardProviderStub.asInterface(reply.readStrongBinder());
            return rfCardProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public EmvL2Provider getEmvL2Provider() throws RemoteException {
        EmvL2Provider emvL2Provider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 15 pairs with case 15, which calls getEmvL2Provider on the server.
            this.remote.transact(15, data, reply, 0);
            reply.readException();
            emvL2Provider = EmvL2ProviderStub.asInterface(reply.readStrongBinder());
            return emvL2Provider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IdcardReaderProvider getIdcardReaderProvider() throws RemoteException {
        IdcardReaderProvider idcardReaderProvider = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 16 pairs with case 16, which calls getIdcardReaderProvider on the server.
            this.remote.transact(16, data, reply, 0);
            reply.readException();
            idcardReaderProvider = IdcardReaderProviderStub.asInterface(reply.readStrongBinder());
            return idcardReaderProvider;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public EmvL2ProviderV2 getEmvL2ProviderV2() throws RemoteException {
        EmvL2ProviderV2 emvL2ProviderV2 = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Code 17 is the highest code and pairs with case 17, which calls getEmvL2ProviderV2
            // on the server. A new getter needs the next free code on both sides.
            this.remote.transact(17, data, reply, 0);
            reply.readException();
            emvL2ProviderV2 = EmvL2ProviderV2Stub.asInterface(reply.readStrongBinder());
            return emvL2ProviderV2;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
