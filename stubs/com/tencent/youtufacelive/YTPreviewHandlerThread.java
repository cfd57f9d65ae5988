package com.tencent.youtufacelive;

import android.graphics.Rect;
import android.os.HandlerThread;

import com.tencent.youtuface.DataPack;

/**
 * Stand-in for the liveness engine's preview thread (the vendor's engine can't be had): a plain
 * handler thread that keeps the mask state and tick it is given.
 */
public class YTPreviewHandlerThread extends HandlerThread {
    public interface IUploadListener {
        void onError(int errid, String error);

        void onUpload(String data, DataPack dataPack);
    }

    public interface ISetCameraParameterListener {
        void onSetMeteringAreas(Rect camCropRect, float pointsLength, float rotation, float initLevels);

        void onNoFace();
    }

    private int state;
    private int index;
    private int rotation;
    private int seq;

    public YTPreviewHandlerThread(String name) {
        super(name);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setIndex(int index, int rotation, int seq) {
        this.index = index;
        this.rotation = rotation;
        this.seq = seq;
    }
}
