package cn.zenvavan.pos.sdk;

/** Stand-in for the POS SDK's sonar (sound link) type (the POS device can't be had here). */
public interface Sonar {
    void setOnReceiveListener(OnReceiveListener listener);

    void send(byte[] data);

    void init(int runtype);

    void pause();

    void resume();

    void release();

    void destory();

    interface OnReceiveListener {
        void onReceive(byte[] data);
    }
}
