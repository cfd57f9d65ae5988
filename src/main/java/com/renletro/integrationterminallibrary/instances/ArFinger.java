/*
 * Provides one shared ArFinger through getInstance; both of its methods return 0 whatever bytes
 * they are given.
 */
package com.renletro.integrationterminallibrary.instances;

import com.renletro.integrationterminallibrary.interfaces.IArFinger;

public class ArFinger implements IArFinger {
    private static ArFinger arFinger = new ArFinger();

    public static ArFinger getInstance(){
        return arFinger;
    }

    @Override
    public int takeCharacteristic(byte[] fpic) {
        return 0;
    }

    @Override
    public int finger_Auth(byte[] fch) {
        return 0;
    }
}
