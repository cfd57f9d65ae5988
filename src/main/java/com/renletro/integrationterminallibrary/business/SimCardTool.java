/*
 * Wraps an ISimCardTool; cardPower sends an empty APDU and returns whatever bytes the tool
 * answers.
 */
package com.renletro.integrationterminallibrary.business;

import com.renletro.integrationterminallibrary.interfaces.ISimCardTool;

public class SimCardTool {
    private ISimCardTool iSimCardTool;

    private SimCardTool(ISimCardTool iSimCardTool){
        this.iSimCardTool = iSimCardTool;
    }

    public byte[] cardPower(){
        return iSimCardTool.transmitAPDU(new byte[0]);
    }

}
