/*
 * Gives callers certificate reads through the process-wide SmartCardHelper singleton: the
 * constructor passes it a context, connect and disconnect call its connectService and
 * disconnectService, and every read checks serviceBound before reaching the helper.
 */
package com.daldero.sunrizetech.srscdlibrary.api;

import android.content.Context;

import com.daldero.sunrizetech.srscdlibrary.helper.SmartCardHelper;

public class CertReader {

    public CertReader(Context context) {

        SmartCardHelper.getInstance().setContext(context);
    }

    public void connect() {

        SmartCardHelper.getInstance().connectService();
    }

    public void disconnect() {

        SmartCardHelper.getInstance().disconnectService();
    }

    private boolean isBindSer() {
        return SmartCardHelper.getInstance().serviceBound;
    }

    public String readCert() {
        // While the service is not bound the helper is not called and the string "-60" is returned
        // instead.
        if (!isBindSer()) {
            return "-60";
        }
        return SmartCardHelper.getInstance().readCertBySam();
    }

    public String cloudReadCert() {
        if (!isBindSer()) {
            return "-60";
        }
        // The cloud variant uses the helper's readCert, while readCert above uses readCertBySam.
        return SmartCardHelper.getInstance().readCert();
    }

    public String readCertDN() {
        if (!isBindSer()) {
            return "-60";
        }
        return SmartCardHelper.getInstance().readCertDn();
    }
}
