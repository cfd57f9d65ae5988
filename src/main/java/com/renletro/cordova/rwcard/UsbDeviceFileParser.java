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

/**
 * Builds a list of USB devices from a text listing where a "T:" line starts a device and the
 * following "P:" line completes it.
 */
public class UsbDeviceFileParser {
    private final String TAG = "UsbDeviceFileParser";

    private class UsbDeviceInfo {
        public int bus;
        public int devid;
        public int port;
        public int vid;
        public int pid;
    }

    UsbDeviceInfo deviceinfo;
    private ArrayList<UsbDeviceInfo> deviceList = new ArrayList<UsbDeviceFileParser.UsbDeviceInfo>();

    public UsbDeviceFileParser() {
    }

    /**
     * A missing file returns silently and leaves the list as it was. The reader is not closed on
     * any path.
     */
    public void parseUsbDeviceFile(String path) {
        File dfile = new File(path);
        FileReader ffd = null;
        try {
            ffd = new FileReader(dfile);
        } catch (FileNotFoundException e1) {

            e1.printStackTrace();
            return;
        }

        BufferedReader br = new BufferedReader(ffd);
        try {
            String temp = br.readLine();
            while (temp != null) {
                Log.d(TAG, "line=" + temp);
                parseLine(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the Dev# of the first entry matching all four keys, or -1 if none match.
     */
    public int searchDeviceID(int vid, int pid, int port, int bus) {
        for (int i = 0; i < deviceList.size(); i++) {
            UsbDeviceInfo dinfo = deviceList.get(i);
            if (dinfo.vid == vid && dinfo.pid == pid && dinfo.port == port && dinfo.bus == bus) {
                return dinfo.devid;
            }
        }
        return -1;
    }

    private void parseLine(String line) {
        // Matches key=number pairs such as "Bus=01" or "Dev#=  3"; the '#' is kept so that "Dev#"
        // is recognised.
        String pattern = "[a-zA-Z#]*=\\s*[0-9]+";
        if (line.startsWith("T:")) {
            deviceinfo = new UsbDeviceInfo();
            pattern = "[a-zA-Z#]*=\\s*[0-9]+";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(line);
            while (m.find()) {
                Log.d(TAG, m.group() + "\n");
                addDeviceInfo(m.group());
            }
        } else if (line.startsWith("P:")) {
            pattern = "[a-zA-Z]*=\\s*[0-9a-f]+";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(line);
            while (m.find()) {
                Log.d(TAG, m.group() + "\n");
                addDeviceInfo(m.group());
            }
            deviceList.add(deviceinfo);
        }
    }

    private void addDeviceInfo(String info) {
        String[] elements = info.split("=");
        if (elements.length == 2) {

            if (elements[0].equals("Bus")) {
                // Bus, Dev# and Port are parsed as decimal. A leading zero is harmless, so
                // "Bus=01" gives 1.
                deviceinfo.bus = Integer.parseInt(elements[1].trim());

            } else if (elements[0].equals("Dev#")) {
                deviceinfo.devid = Integer.parseInt(elements[1].trim());
            } else if (elements[0].equals("Port")) {
                deviceinfo.port = Integer.parseInt(elements[1].trim());
            } else if (elements[0].equals("Vendor")) {
                // Vendor and ProdID are parsed as base 16, so "Vendor=1a2b" gives 6699.
                deviceinfo.vid = Integer.valueOf(elements[1].trim(), 16);
            } else if (elements[0].equals("ProdID")) {
                deviceinfo.pid = Integer.parseInt(elements[1].trim(), 16);
            }
        }
    }
}
