/*
 * A packet link to the ID-card reader. connectDevice answers whether the link opened, and each
 * transDataPackage call is one request with its reply.
 */
package com.renletro.integrationterminallibrary.interfaces;

import com.renletro.integrationterminallibrary.utils.protocols.DataPackage;

/**
 * The terminal's ID-card reader as IDCardTool drives it: open, one packet out and its answer in,
 * close.
 */
public interface IIDCardTool {

    boolean connectDevice();

    DataPackage transDataPackage(DataPackage data);

    void disconnectDevice();
}
