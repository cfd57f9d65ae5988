/*
 * Parses a text listing of USB devices into records and looks up a device number by vendor,
 * product, port and bus. A "T:" line starts a new record and fills bus, port and device number.
 * The following "P:" line fills vendor and product IDs and adds the record to deviceList. The file
 * must be parsed before searchDeviceID is called. Repeated parses append to the same list.
 */
package com.renletro.cordova.rwcard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsbDeviceFileParser {
    private final String TAG = "UsbDeviceFileParser";

    private class UsbDeviceInfo {
        public int bus;
        public int devid;
        public int port;
        public int vid;
        public int pid;
    }

    /**
     * Record being filled, shared by parseLine and addDeviceInfo. A "P:" line must follow a "T:"
     * line, since only "T:" creates it.
     */
    UsbDeviceInfo deviceInfo;
    private ArrayList<UsbDeviceInfo> deviceList = new ArrayList<UsbDeviceFileParser.UsbDeviceInfo>();

    public UsbDeviceFileParser() {
    }

    /**
     * A missing file leaves the list unchanged. A read error keeps the records parsed before it.
     */
    public void parseUsbDeviceFile(String path) {
        File file = new File(path);
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return;
        }

        BufferedReader br = new BufferedReader(fileReader);
        try {
            String line = br.readLine();
            while (line != null) {
                Log.d(TAG, "line=" + line);
                parseLine(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the devid of the first record in list order that matches all four values, or -1 if
     * none does. vid and pid are compared as numbers, so Vendor=00ff matches vid 255.
     */
    public int searchDeviceID(int vid, int pid, int port, int bus) {
        for (int i = 0; i < deviceList.size(); i++) {
            UsbDeviceInfo info = deviceList.get(i);
            if (info.vid == vid && info.pid == pid && info.port == port && info.bus == bus) {
                return info.devid;
            }
        }
        return -1;
    }

    private void parseLine(String line) {
        // On "T:" lines only decimal values match, so "Dev#=  3" yields key "Dev#" and value 3
        // after trim.
        String pattern = "[a-zA-Z#]*=\\s*[0-9]+";
        if (line.startsWith("T:")) {
            deviceInfo = new UsbDeviceInfo();
            pattern = "[a-zA-Z#]*=\\s*[0-9]+";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(line);
            while (m.find()) {
                Log.d(TAG, m.group() + "\n");
                addDeviceInfo(m.group());
            }
        } else if (line.startsWith("P:")) {
            // On "P:" lines values may be lowercase hex and keys exclude '#'. "Vendor=00ff" parses
            // as base 16 to 255.
            pattern = "[a-zA-Z]*=\\s*[0-9a-f]+";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(line);
            while (m.find()) {
                Log.d(TAG, m.group() + "\n");
                addDeviceInfo(m.group());
            }
            deviceList.add(deviceInfo);
        }
    }

    private void addDeviceInfo(String info) {
        String[] elements = info.split("=");
        // Tokens not splitting into exactly two parts are skipped. Key matching is exact and
        // case-sensitive, and unknown keys are ignored.
        if (elements.length == 2) {

            if (elements[0].equals("Bus")) {
                deviceInfo.bus = Integer.parseInt(elements[1].trim());

            } else if (elements[0].equals("Dev#")) {
                deviceInfo.devid = Integer.parseInt(elements[1].trim());
            } else if (elements[0].equals("Port")) {
                deviceInfo.port = Integer.parseInt(elements[1].trim());
            } else if (elements[0].equals("Vendor")) {
                deviceInfo.vid = Integer.valueOf(elements[1].trim(), 16);
            } else if (elements[0].equals("ProdID")) {
                deviceInfo.pid = Integer.parseInt(elements[1].trim(), 16);
            }
        }
    }
}
