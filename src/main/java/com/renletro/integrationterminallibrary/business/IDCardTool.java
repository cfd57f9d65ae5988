/*
 * Reads an identity card through an IIDCardTool device in one of two ways and turns the reply into
 * an IdentityCardZ. driverReaderId starts a worker thread that relays packets between the reader
 * and an IDReaderServer until a 0xf2 data package arrives, while the caller blocks on transLock.
 * driverReaderIdByLocal asks the reader for the 0xf2 package directly. Once connected, both
 * disconnect before returning 0 or a negative code, and both leave the parsed card in
 * mIdentityCardZ for getIdentityCardZ. The two parsers map fields the same way but differ in data
 * offset and photo handling: the relay path stores photo bytes as sent, while the local path
 * decodes a 1024-byte WLT block to PNG through temporary files.
 */
package com.renletro.integrationterminallibrary.business;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.com.shptbm.idcr.DecodeWlt;

import com.renletro.integrationterminallibrary.interfaces.IIDCardTool;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.integrationterminallibrary.utils.IDReaderServer;
import com.renletro.integrationterminallibrary.utils.protocols.DataPackage;
import com.renletro.integrationterminallibrary.utils.protocols.IDInfoUtil;
import com.renletro.reader.GuidUtils;
import com.renletro.util.ByteUtil2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Holds per-instance state across reads: the reader passed in, and the last parsed card, which
 * each driverReader call replaces.
 */
public class IDCardTool {
    private static final String TAG = "IDCardTool";
    private IIDCardTool idCardReader;
    private IdentityCardZ mIdentityCardZ;

    public IDCardTool(IIDCardTool idCardReader){
        this.idCardReader = idCardReader;
    }
    /**
     * Returns -1 without creating a SAM when the reader won't connect. Otherwise it resets
     * mIdentityCardZ to an empty card, so a failed read leaves an empty object rather than the
     * previous card, and returns doReadId's code.
     */
    public int driverReaderId(){
        if (!idCardReader.connectDevice())
            return -1;
        mIdentityCardZ = new IdentityCardZ();
        GuidUtils.getInstance().newRandom();
        IDReaderServer sam = new IDReaderServer();
        return this.doReadId(sam);
    }

    /**
     * Blocks the caller until the worker signals on transLock. Starting the thread inside the
     * synchronized block keeps the wake-up from being lost, because the worker's notifyAll needs
     * the same lock and can only take it once wait() releases it. Codes: -8 open failed, -9 or -11
     * SAM connect returned below or above zero, -3 no SAM reply, -5 SAM error status or no 0xf2
     * within 21 passes, -6 reader error or exception.
     */
    private int doReadId(IDReaderServer sam){
        IDTransThread thread = new IDTransThread(idCardReader,sam);
        try{
            synchronized (transLock) {
                thread.start();
                transLock.wait();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } finally {
            // Runs on every exit, including an interrupted wait: it stops the worker, then closes
            // the SAM and the reader. result and identityCardZ were written before the worker's
            // synchronized notify, so they are visible here once the lock is re-taken.
            thread.interrupt();
            sam.close();
            this.idCardReader.disconnectDevice();
            int result = thread.getResult();
            if(result == 0){
                    // Only a 0 result replaces the card; any other code keeps the empty card set
                    // in driverReaderId.
                    this.mIdentityCardZ = thread.getInfo();
            }
            return thread.getResult();
        }
    }
    /**
     * Monitor shared by doReadId, which waits on it, and IDTransThread.run, which notifies on it.
     */
    private Object transLock = new Object();
    /**
     * Parses a relay-path 0xf2 reply. It returns null unless the status is 0 and the data holds at
     * least 259 bytes: 3 leading bytes plus a 256-byte text block at offsets 3 to 258.
     */
    private IdentityCardZ idReturned(DataPackage pkg) {
        IdentityCardZ mIdentityCardZ = null;
        byte[] datas = pkg.datas();
        if (pkg.status() == 0 && datas != null && datas.length >= 3 + 256) {
            mIdentityCardZ = new IdentityCardZ();
            byte[] personInfo = new byte[256];
            System.arraycopy(datas, 3, personInfo, 0, 256);
            // The value extract returns for offset 0xf8 with length 2 picks the layout. "I"
            // selects extractFPRIDInfo; anything else, null included, selects extractIDInfo.
            String idType = IdentityCardZ.extract(personInfo, 0xf8, 2);
            try {
                // Keeps the whole reply as text. A conversion failure is only logged, leaves
                // originalString unset and does not stop the parse.
                mIdentityCardZ.originalString = ByteUtil2.bytesToString(datas, 0, 0, datas.length);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            if(idType != null && idType.equals("I")){
                Map<String,String> map = IDInfoUtil.extractFPRIDInfo(personInfo,null);
                mIdentityCardZ.originalBytes = personInfo;
                mIdentityCardZ.idType = "I";
                mIdentityCardZ.chineseName = map.get("ID_CHINESE_NAME");
                mIdentityCardZ.englishName = map.get("ID_NAME");
                mIdentityCardZ.authorityCode = map.get("ID_ASSIGN_ORG");
                mIdentityCardZ.birth = map.get("ID_BIRTHDAY");
                mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(map.get("ID_BIRTHDAY"));
                mIdentityCardZ.cardNo = map.get("ID_NUMBER");
                mIdentityCardZ.nationality = map.get("ID_NATION_NAME");
                mIdentityCardZ.gender = map.get("ID_GENDER_NAME");
                mIdentityCardZ.issuanceDate = map.get("ID_VALID_FROM");
                mIdentityCardZ.expiryDate = map.get("ID_VALID_TO");
            }else {
                Map<String, String> map = IDInfoUtil.extractIDInfo(personInfo, null);
                mIdentityCardZ.originalBytes = personInfo;
                mIdentityCardZ.name = map.get("ID_NAME");
                mIdentityCardZ.address = map.get("ID_ADDRESS");
                mIdentityCardZ.authority = map.get("ID_ASSIGN_ORG");
                mIdentityCardZ.birth = map.get("ID_BIRTHDAY");
                mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(map.get("ID_BIRTHDAY"));
                mIdentityCardZ.cardNo = map.get("ID_NUMBER");
                mIdentityCardZ.ethnicity = map.get("ID_NATION_NAME");
                // String concatenation joins the dates as from-to, so A and B give "A-B"; a
                // missing date appears as the text null.
                mIdentityCardZ.period = map.get("ID_VALID_FROM") + "-" + map.get("ID_VALID_TO");
                mIdentityCardZ.periodPrim = mIdentityCardZ.formatPeriod(map.get("ID_VALID_FROM"), map.get("ID_VALID_TO"));
                mIdentityCardZ.gender = map.get("ID_GENDER_NAME");
                mIdentityCardZ.periodStart = map.get("ID_VALID_FROM");
                mIdentityCardZ.periodEnd = map.get("ID_VALID_TO");
            }
            // The photo length is a little-endian 16-bit value, with byte 260 low and byte 261
            // high, so 0x00 then 0x04 give 0x400 = 1024. The photo follows at offset 262 and is
            // copied only if that many bytes remain; it is stored as sent, not decoded.
            if (datas.length >= 262) {
                int imageLength = 0x100*(datas[261]&0xff) + (datas[260]&0xff);
                Log.d(TAG, "len: "+imageLength);
                if (imageLength <= datas.length - 262) {
                    byte[] image = new byte[imageLength];
                    System.arraycopy(datas,258+4,image, 0, image.length);
                    mIdentityCardZ.avatar = image;

                    // A 16-byte value starting 3 bytes after the photo is stored in dn as hex.
                    // With a 1024-byte photo it starts at 262+1024+3 = 1289, so the data must be
                    // at least 1305 bytes long, or dn stays unset.
                    if(datas.length>imageLength+262+3 && datas.length - (imageLength+262+3) >= 16){
                        byte[] tmp = new byte[16];
                        System.arraycopy(datas,imageLength+262+3,tmp,0,tmp.length);
                        String hex = ByteUtil2.toHexString(tmp,0,0,16);
                        mIdentityCardZ.dn = hex;
                        System.out.println(hex);
                    }
                }
            }

        }

        return mIdentityCardZ;
    }

    /**
     * Returns the last card from either read: empty after a failed relay read, null when the local
     * parse fails, and null before any read.
     */
    public IdentityCardZ getIdentityCardZ(){
        return this.mIdentityCardZ;
    }

    /**
     * Reads without the SAM relay: returns -1 if the reader won't connect, otherwise
     * readIDCardByLocal's code.
     */
    public int driverReaderIdByLocal(){
        if (!idCardReader.connectDevice())
            return -1;
        mIdentityCardZ = new IdentityCardZ();
        return this.readIDCardByLocal();
    }

    private int readIDCardByLocal(){
        try{
            // Asks the reader directly for the 0xf2 data package. The reader is disconnected in
            // finally whether parsing succeeds, returns null (-8) or throws (-6).
            DataPackage pkg = idCardReader.transDataPackage(new DataPackage().cmd((byte)0xf2).status((byte) 0x00));
            Log.e("IDCardTool", "len: " + pkg.allBytes().length);
            this.mIdentityCardZ = idReturnedLocal(pkg);
            if(mIdentityCardZ == null) return -8;
        }catch (Exception e){
            e.printStackTrace();
            return -6;
        }finally {
            idCardReader.disconnectDevice();
        }
        return 0;
    }

    //将1024字节的wlt头像数据解码为Bitmap位图
    public static Bitmap dealIDImage(byte[] imageData)
    {
        // Any length other than 1024 returns null without touching files; decode failures are
        // logged and also give null.
        Bitmap bitmap = null;
        FileInputStream imageStream = null;
        try{
            bitmap = null;
            if(imageData.length == 1024){
                imageStream = decodeImageToFileInputStream(imageData);
                bitmap = BitmapFactory.decodeStream(imageStream);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Decodes to a PNG under java.io.tmpdir and opens it. Every call uses the same fixed 123.wlt
     * and 123.png paths, so calls must not overlap. If no PNG was produced, the returned stream is
     * null.
     */
    private static FileInputStream decodeImageToFileInputStream(byte[] imageData){
        decodeImage(imageData);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(System.getProperty("java.io.tmpdir")+"/123.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The open stream still reads the photo; its files go now.
        new File(System.getProperty("java.io.tmpdir")+"/123.png").delete();
        new File(System.getProperty("java.io.tmpdir")+"/123.wlt").delete();
        return fileInputStream;
    }

    private static void decodeImage(byte[] imageData){
        String input = System.getProperty("java.io.tmpdir")+"/123.wlt";//文件路径
        String output =System.getProperty("java.io.tmpdir")+"/123.png";
        FileOutputStream fileOutputStream = null;
        // Deleting the old PNG first means a failed decode leaves no file, so the caller's open
        // fails instead of reading an earlier photo.
        new File(output).delete();
        try {
            fileOutputStream = new FileOutputStream(new File(input));
            try {
                fileOutputStream.write(imageData);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // If the WLT write fails, decoding is skipped and no PNG exists.
                return;
            }
            DecodeWlt dw = new DecodeWlt();
            dw.Wlt2Bmp(input, output);//将wlt文件转化为bmp格式文件
        } catch (FileNotFoundException e) {
            Log.e("IDCardTool","解码头像失败");
            e.printStackTrace();
        }catch (Throwable e){
            Log.e("IDCardTool","解码头像失败，不支持64位处理器");
            e.printStackTrace();
        }
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument is ignored; the buffer starts at
     * the bitmap's uncompressed byte count.
     */
    public byte[] getBytesByBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos =new ByteArrayOutputStream(bitmap.getByteCount());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
    /**
     * Local-path twin of idReturned with the same field mapping. Its text block starts one byte
     * later, at offset 4, so at least 260 bytes are needed.
     */
    private IdentityCardZ idReturnedLocal(DataPackage pkg) {
        IdentityCardZ mIdentityCardZ = null;
        byte[] datas = pkg.datas();
        if (pkg.status() == 0 && datas != null && datas.length >= 4 + 256) {
            mIdentityCardZ = new IdentityCardZ();
            byte[] personInfo = new byte[256];
            System.arraycopy(datas, 4, personInfo, 0, 256);
            String idType = IdentityCardZ.extract(personInfo, 0xf8, 2);
            try {
                mIdentityCardZ.originalString = ByteUtil2.bytesToString(datas, 0, 0, datas.length);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            if(idType != null && idType.equals("I")){
                Map<String,String> map = IDInfoUtil.extractFPRIDInfo(personInfo,null);
                mIdentityCardZ.originalBytes = personInfo;
                mIdentityCardZ.idType = "I";
                mIdentityCardZ.chineseName = map.get("ID_CHINESE_NAME");
                mIdentityCardZ.englishName = map.get("ID_NAME");
                mIdentityCardZ.authorityCode = map.get("ID_ASSIGN_ORG");
                mIdentityCardZ.birth = map.get("ID_BIRTHDAY");
                mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(map.get("ID_BIRTHDAY"));
                mIdentityCardZ.cardNo = map.get("ID_NUMBER");
                mIdentityCardZ.nationality = map.get("ID_NATION_NAME");
                mIdentityCardZ.gender = map.get("ID_GENDER_NAME");
                mIdentityCardZ.issuanceDate = map.get("ID_VALID_FROM");
                mIdentityCardZ.expiryDate = map.get("ID_VALID_TO");
            }else {
                Map<String, String> map = IDInfoUtil.extractIDInfo(personInfo, null);
                mIdentityCardZ.originalBytes = personInfo;
                mIdentityCardZ.name = map.get("ID_NAME");
                mIdentityCardZ.address = map.get("ID_ADDRESS");
                mIdentityCardZ.authority = map.get("ID_ASSIGN_ORG");
                mIdentityCardZ.birth = map.get("ID_BIRTHDAY");
                mIdentityCardZ.birthPrim = mIdentityCardZ.formatBirth(map.get("ID_BIRTHDAY"));
                mIdentityCardZ.cardNo = map.get("ID_NUMBER");
                mIdentityCardZ.ethnicity = map.get("ID_NATION_NAME");
                mIdentityCardZ.period = map.get("ID_VALID_FROM") + "-" + map.get("ID_VALID_TO");
                mIdentityCardZ.periodPrim = mIdentityCardZ.formatPeriod(map.get("ID_VALID_FROM"), map.get("ID_VALID_TO"));
                mIdentityCardZ.gender = map.get("ID_GENDER_NAME");
                mIdentityCardZ.periodStart = map.get("ID_VALID_FROM");
                mIdentityCardZ.periodEnd = map.get("ID_VALID_TO");
            }

            // The photo is a fixed 0x400 = 1024 bytes at offset 260, which needs at least 1284
            // bytes. It is decoded to PNG bytes, so avatar holds a PNG here while the relay path
            // holds raw bytes. A failed decode leaves avatar null but still returns the card.
            int imageLength = 0x400;
            Log.d(TAG, "len: "+imageLength);
            if (datas.length - (256+4) >= imageLength) {
                byte[] image = new byte[imageLength];
                System.arraycopy(datas,256+4,image, 0, image.length);
                Log.e(TAG, "img len: " + image.length);
                Bitmap bmp = dealIDImage(image);
                if (bmp != null) {
                    mIdentityCardZ.avatar = getBytesByBitmap(bmp);
                }
            }

        }

        return mIdentityCardZ;
    }

    /**
     * Runs the reader-SAM exchange off the caller's thread. It is a daemon so that a stuck
     * exchange does not keep the JVM from exiting. doReadId reads result and identityCardZ after
     * the notify.
     */
    private class IDTransThread extends Thread {
        private IIDCardTool reader;
        private IDReaderServer sam;
        private int result;
        private IdentityCardZ identityCardZ;
        public IDTransThread(IIDCardTool reader, IDReaderServer sam) {
            setName("Reader-Trans");
            setDaemon(true);
            this.reader = reader;
            this.sam = sam;
            identityCardZ = new IdentityCardZ();
        }

        int getResult(){
            return this.result;
        }
        IdentityCardZ getInfo(){
            return this.identityCardZ;
        }
        @Override
        public void run() {
            DataPackage pkg;
            try {
                // Opens the card with command 0x90. A null reply, a non-zero status, or data that
                // is null, empty or exactly 2 bytes gives -8, and the raw bytes are logged in hex
                // when present.
                pkg = reader.transDataPackage(new DataPackage().cmd((byte)0x90).status((byte) 0x00).crc((byte)0x90));
                if (pkg == null || pkg.status() != 0 || pkg.datas() == null || pkg.datas().length == 0 || pkg.datas().length == 2) {
                    result = -8;
                    System.out.println("打开身份证: 失败");
                    if (pkg != null && pkg.allBytes().length > 0) {
                        Log.e("IDCardTool", ByteUtil2.toHexString(pkg.allBytes(), 0, 0, pkg.allBytes().length));
                    } else {
                        Log.e("IDCardTool", "OPENID REUTN NULL");
                    }
                    return;
                }
                System.out.println("打开身份证: 成功");
                // The sign of connect's result decides: above 0 gives -11, below 0 gives -9, and
                // only 0 goes on.
                int resStatus = sam.connect();
                if(resStatus > 0){
                    result = -11;
                    return;
                }else if(resStatus < 0){
                    result = -9;
                    return;
                }
                //在SAM模块与读卡器之间转发数据包，直到读出身份证信息
                for (int i = 0; i <= 20; i++) {
                    // Each of up to 21 passes (i = 0 to 20) sends the current package to the SAM,
                    // starting with the reader's 0x90 reply. A 0xf2 reply means the card data is
                    // ready and is parsed. A 0xa4 or 0xa5 reply goes to the reader, whose answer
                    // is the next package sent. Any other command is sent back to the SAM
                    // unchanged.
                    pkg = sam.send(pkg);

                    Log.i(TAG, "CMD:"+Integer.toHexString(pkg.cmd()&0xff) + ",SAM resStatus:" + (int)pkg.status() + ",pkgLen:" + pkg.length());
                    if (pkg == null) {
                        result = -3;
                        return;
                    }
                    if (pkg.status() != 0) {
                        result = -5;
                        return;
                    }
                    if (pkg.cmd() == (byte)0xf2) {
                        if (pkg.status() == 0) {
                            identityCardZ = idReturned(pkg);
                            result = 0;
                            return;
                        }
                        result = -5;
                        return;
                    }else if (pkg.cmd() == (byte)0xa4) {
                        pkg = reader.transDataPackage(pkg);
                        if (pkg == null || pkg.status() != 0) {
                            result = -6;
                            return;
                        }
                        continue;
                    }else if(pkg.cmd() == (byte)0xa5){
                        pkg = reader.transDataPackage(pkg);
                        if (pkg == null || pkg.status() != 0) {
                            result = -6;
                            return;
                        }
                    }
                }
                // Reached only when 21 passes end without a 0xf2 package.
                result = -5;

            } catch (Exception e) {
                e.printStackTrace();
                result = -6;
            } finally {
                // Runs on every exit, the early returns and exceptions included, so each outcome
                // wakes doReadId.
                synchronized (transLock) {
                    transLock.notifyAll();
                }
            }
        }

    }

}
