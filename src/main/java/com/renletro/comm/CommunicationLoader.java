/*
 * Loads a fixed SunriseDevice implementation class by name through this class's own class loader
 * and keeps one shared instance of it. getCommunication throws a RuntimeException when that class
 * cannot be loaded, creates the instance on the first successful call, and returns the same object
 * on later calls.
 */
package com.renletro.comm;

import com.renletro.connect.ConnectManager;
import com.renletro.connect.ConnectType;
import com.renletro.reader2.SunriseDevice;
import com.renletro.trace.DebugLog;

public class CommunicationLoader {
    private static SunriseDevice instance = null;
    
    public static SunriseDevice getCommunication() {
        Class<?> clz = null;
        clz = loadClassIfSupported("com.nexgo.oaf.api.CommunicationImpl", null);
        if (clz == null) {
            throw new RuntimeException("CommunicationImpl not implemented.");
        }

        // If newInstance throws, the exception is only printed and instance stays null, so this
        // call returns null and the next call tries again.
        if (instance == null) {
            try {
                instance = (SunriseDevice) clz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns the class found under name, or null after printing the stack trace when the class
     * loader cannot find it.
     */
    private static Class<?> loadClassIfSupported(String name, String altName) {
        Class<?> clz = null;
        ClassLoader cl = CommunicationLoader.class.getClassLoader();
        try {
            clz = cl.loadClass(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // the connect-type check is switched off
        if ((clz != null) && false)
        {
        	DebugLog.debug("ConnectType", String.valueOf(ConnectManager.getInstance().getConnectType()));
            ConnectType connectType = ConnectManager.getInstance().getConnectType();
            switch (connectType) {
                case SPP:
                case BLE:
                case USB: return clz;
                case SPI: return null;
                default: break;
            }
        }
        if (clz == null)
        {
	        if (false)
	        {
	        	clz = null;
	        }
	        else 
	        	clz = null;
        }
        return clz;
    }
}
