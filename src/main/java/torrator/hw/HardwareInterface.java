/*
 * Drives one Android USB device whose CCID-class interface carries bulk endpoints, as a channel of
 * raw byte transfers. Init picks the interface and endpoints, checks permission, opens and claims
 * the device and sets the ready flag. Rx and Tx then run blocking bulk transfers on that
 * connection, and both take one shared lock without waiting. Close undoes Init and resets the
 * state, so the required order is Init, then any mix of Rx and Tx, then Close. The HWType passed
 * in is only stored and reported by getHWType; every transfer path here goes through USB.
 */
package torrator.hw;

import brisato.hw.HWType;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 硬件接口类
 */
public class HardwareInterface
{

    private UsbDevice               usbDevice;
    private UsbManager              usbManager;
    private UsbInterface            usbInterface;
    private UsbDeviceConnection     deviceConnection;
    private UsbEndpoint             endpointIn;
    private UsbEndpoint             endpointOut;
    private UsbEndpoint             endpointInterrupt;
    private UsbRequest              usbRequest;
    /**
     * Set only at the end of a fully successful Init and cleared by resetState; isReady also
     * requires usbDevice to be non-null.
     */
    private boolean                 ready;   // 只有完成init后，才能通信
    /**
     * Shared by Rx and Tx through tryLock, so while one transfer holds it, a call from another
     * thread returns false at once instead of waiting.
     */
    private Lock                    lock;              //锁
    private HWType                  hwType;            //硬件接口类型
    /**
     * Bit mask tested by the log helpers. The constructor's 0x03 includes LOG_ERROR (0x01) but
     * neither LOG_INFORM (0x08) nor LOG_DEBUG (0x10), so only error messages reach the log.
     */
    private int                     logFlags;
    private static final int    LOG_ERROR   = 0x01;    //LOG异常
    private static final int    LOG_INFORM  = 0x08;    //LOG提示
    private static final int    LOG_DEBUG   = 0x10;    //LOG调试
    private static final String LOG_TAG     = "SC-HW";
    /**
     * Holds the UsbDevice passed to Init, exposed as a plain Object through getmDevObj; resetState
     * does not clear it.
     */
    private Object              mDevObj;

    /**
     * 构造函数
     * @param type
     */
    public HardwareInterface(HWType type)
    {

        // resetState sets hwType to eEMPTY, so it must run before setHWType, or the chosen type
        // would be overwritten.
        resetState();

        setHWType(type);

        lock = new ReentrantLock();

        logFlags = 0x03;

    }

    /**
     * 设置硬件接口类型
     * @param type
     */
    private void setHWType(HWType type)
    {
        // A null type fails in this switch with a NullPointerException, because Java switches on
        // enums cannot take null.
        switch(type)
        {
            case eEMPTY:
            case eUSB:
            case eRS232:
                hwType = type;
                break;
            default:
                throw new IllegalArgumentException("Hardware Interface HWType is invalid");
        }
    }


    private void setmDevObj(UsbDevice dev){
        mDevObj = dev;
    }
    public Object getmDevObj()
    {
        return mDevObj;
    }
    /**
     * 重置状态
     */
    private void resetState()
    {
        usbDevice       = null;
        usbInterface    = null;
        deviceConnection= null;
        usbRequest      = null;
        endpointOut     = null;
        endpointIn      = null;
        ready           = false;
        hwType          = HWType.eEMPTY;
    }


    /**
     * 初始化通信通道
     * @param manager
     * @param usbDevice
     * @return
     */
    public boolean Init(UsbManager manager,UsbDevice usbDevice)
    {
        int i;
        boolean ret = false;
        logInfo("HardwareInterface-Init");
        if(usbDevice == null || manager == null)
            throw new IllegalArgumentException("UsbDevice or Manager is null");

        this.usbDevice  =usbDevice;
        this.usbManager =manager;


        setmDevObj(this.usbDevice);

        //枚举接口，一般为一个接口
        int iInterfaceCount = this.usbDevice.getInterfaceCount();
        // When several interfaces match, each later one overwrites the earlier, so the last CCID
        // interface with subclass 0 is used.
        for (i=0; i<iInterfaceCount; i++)
        {
            UsbInterface tmpUsbInterface = this.usbDevice.getInterface(i);
            if(tmpUsbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && tmpUsbInterface.getInterfaceSubclass()==0x00)
            {
                this.usbInterface = tmpUsbInterface;
                logInfo("Got UsbInterface : " + this.usbInterface.toString());
            }
        }

        // Every failure in Init throws IllegalArgumentException instead of returning false, so
        // callers must catch it; ready stays false in those cases.
        if(this.usbInterface == null)
            throw new IllegalArgumentException("UsbInterface is null");

        //获取三个端点
        for(i = 0; i<this.usbInterface.getEndpointCount(); i++)
        {
            // Bulk endpoints are sorted by direction, and a later one of the same direction
            // replaces the earlier. Of the interrupt endpoints, only an IN endpoint is kept, and
            // it is optional.
            UsbEndpoint ep = this.usbInterface.getEndpoint(i);
            if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if(ep.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    this.endpointOut = ep;
                    logInfo("Got EndpointOut : " + this.endpointOut.toString());
                }
                else
                {
                    this.endpointIn = ep;
                    logInfo("Got EndpointIn : " + this.endpointIn.toString());
                }
            }
            else if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
            {
                if(ep.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    this.endpointInterrupt = ep;
                    logInfo("Got EndpointInterrupt : " + this.endpointInterrupt.toString());
                }
            }
        }

        if(this.endpointOut == null || this.endpointIn == null) {
            logError("not all endpoints found");
            throw new IllegalArgumentException("not all endpoints found");
        }

        if(this.usbInterface != null)
        {
            if(this.usbManager.hasPermission(this.usbDevice) == false)
                throw new IllegalArgumentException("USB Device Permission denied");

            UsbDeviceConnection tmpDeviceConnection = this.usbManager.openDevice(this.usbDevice);

            if(tmpDeviceConnection == null)
                throw new IllegalArgumentException("UsbDeviceConnection is null");

            // claimInterface is called without force. If the claim fails, the newly opened
            // connection is closed here because it is not yet stored in deviceConnection, so Close
            // would not reach it.
            if (!tmpDeviceConnection.claimInterface(this.usbInterface, false))
            {
                tmpDeviceConnection.close();
                throw new IllegalArgumentException("Claim Interface Fail");
            }
            this.deviceConnection = tmpDeviceConnection;
            ret = true;
        }
        // 接收中断连接
        if(this.endpointInterrupt != null)
        {
            // The request is bound to the interrupt endpoint only when one was found; Close
            // cancels and closes it.
            this.usbRequest = new UsbRequest();
            this.usbRequest.initialize(this.deviceConnection, this.endpointInterrupt);
        }

        // Only this line makes isReady pass, which Rx and Tx both require.
        this.ready=true;
        return  ret;
    }

    /**
     * 读取数据
     * @param pBuffToReceive  接收数据buff
     * @param pBuffToReceiveLen 接收buff长度 pBuffToReceiveLen[0]为长度
     * @return  成功 true 失败 false
     */
    public boolean Rx(byte[] pBuffToReceive, int[] pBuffToReceiveLen)
    {
        logDebug("HardwareInterface-Rx");
        if(!isReady())
            throw new IllegalArgumentException("Device is not initialed");
        
        // A busy lock gives false without any transfer, and the length in pBuffToReceiveLen[0] is
        // left unchanged.
        if(!lock.tryLock())
            return false;

        int iLen=0;

        try
        {
            //参数1 : 读的端口
            //参数2 : 读入的数据Buffer
            //参数3 : buff长度
            //参数4 : 时间ms
            //从usb设备获取数据
            iLen = this.deviceConnection.bulkTransfer(this.endpointIn, pBuffToReceive, pBuffToReceiveLen[0], 1000000);
        }
        catch (Exception e)
        {
            logError("HW RX Exception : " + e.getMessage());
            // An exception is logged and then treated as a read of zero bytes, so Rx returns true
            // with length 0.
            iLen = 0;
        }
        
        if(iLen >= 0)
        {
            logDebug("Bulk Read " + Integer.toString(iLen) +" bytes" + " successfully");
            for(int i=0; i<iLen;i++)
            {
                // Integer.toHexString sign-extends negative bytes, so a byte of 0x80 is logged as
                // ffffff80.
                logDebug("pBuffToSend["+i+"]="+Integer.toHexString(pBuffToReceive[i]));
            }

            pBuffToReceiveLen[0] =iLen;

            lock.unlock();
            return true;
        }
        else
        {
            logError("bulk read error(" + iLen + ")" + " : " + this.endpointIn.toString());

            lock.unlock();
            return false;
        }
    }

    /**
     * 发送数据
     * @param pBuffToSend 发送数据byte数组
     * @param pBuffToSendLen 长度
     * @return
     */
    public boolean Tx(byte[] pBuffToSend, int pBuffToSendLen)
    {
        int iLen = 0;
        int niPacketLen = this.endpointOut.getMaxPacketSize();
        // Scratch buffer for one packet, reused for each chunk of the message.
        byte[] pTxPKbuffer = new byte[niPacketLen];

        logDebug("HardwareInterface-Tx");

        if(!isReady())
            throw new IllegalArgumentException("Device is not initialed");

        if(!lock.tryLock())
            return false;
        
        int iIndex = 0;
        do
        {
          {
            // The data is split into chunks of the endpoint's max packet size. With a packet size
            // of 64 and 150 bytes, the chunks are 64, 64 and 22. With 0 bytes, the do-while still
            // sends one zero-length transfer.
            if(iIndex+niPacketLen >= pBuffToSendLen)
              iLen = pBuffToSendLen-iIndex;
            else
              iLen = niPacketLen;

            for(int i = 0; i<niPacketLen; i++)
            {
                pTxPKbuffer[i] = 0x00;
            }

            // Only iLen bytes are copied and then sent, so the zero padding in the rest of the
            // buffer never goes out.
            System.arraycopy(pBuffToSend,iIndex,pTxPKbuffer,0,iLen);

            for(int i=0; i<iLen;i++)
            {
                logDebug("pBuffToSend["+i+"]="+Integer.toHexString(pTxPKbuffer[i]));
            }
          }
            //参数1.写端口
            //参数2.写入Buffer
            //参数3.发送数据长度
            //参数4.超时时间
            iLen = this.deviceConnection.bulkTransfer(this.endpointOut, pTxPKbuffer, iLen, 1000000);
            if(iLen < 0)
            {
                logError("bulk write error(" + iLen + ")" + " : " + this.endpointOut.toString());
                lock.unlock();

                return false;
            }
            else
            {
                logDebug("Bulk write " + Integer.toString(iLen) +" bytes" + " successfully");

                // The offset moves forward by the packet size, not by the count the transfer
                // returned, and the loop ends once the offset reaches or passes the requested
                // length.
                iIndex=iIndex+niPacketLen;
            }
        }
        while (iIndex< pBuffToSendLen);//如果待发送数据大于usb端点包长，则多次发送
        lock.unlock();

        return true;
    }

    /**
     * 关闭通道
     */
    public boolean Close()
    {
        logInfo("HardwareInterface-Close");

        if(this.deviceConnection != null)
        {
            if(this.usbInterface != null)
            {
                if(this.usbRequest != null)
                {
                    // A pending interrupt request is cancelled and freed before the interface is
                    // released.
                    this.usbRequest.cancel();
                    this.usbRequest.close();
                }
                if(this.deviceConnection.releaseInterface(this.usbInterface) == false)
                    logError("HW releaseInterface Fail!");
                else
                    logError("HW releaseInterface Successfully!");
                this.usbInterface = null;
            }

            this.deviceConnection.close();
        }
        
        // resetState clears ready and sets hwType back to eEMPTY. It leaves endpointInterrupt,
        // usbManager and mDevObj as they were. Close returns false in every case.
        resetState();
        return false;
    }


    private boolean isReady()
    {
        if(this.usbDevice == null || this.ready == false)
        {
            logError("Hardware Interface is not ready");
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Reads endpointIn, which exists only after a successful Init.
     */
    public int getMaxRxPkLength(){
        return this.endpointIn.getMaxPacketSize();
    }

    public int getMaxTxPkLength(){
        return this.endpointOut.getMaxPacketSize();
    }


    public HWType getHWType(){
        return this.hwType;
    }

    /**
     * Each log helper writes only when its bit is set in logFlags. Info and debug messages both go
     * out at Log.d.
     */
    private void logError(String str)
    {
        if((logFlags&LOG_ERROR) != 0)
            Log.e(LOG_TAG, str);
    }

    private void logInfo(String str)
    {
        if((logFlags&LOG_INFORM) != 0)
            Log.d(LOG_TAG, str);
    }

    private void logDebug(String str)
    {
        if((logFlags&LOG_DEBUG) != 0)
            Log.d(LOG_TAG, str);
    }
}
