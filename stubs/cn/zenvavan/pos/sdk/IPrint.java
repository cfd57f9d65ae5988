package cn.zenvavan.pos.sdk;

/** Stand-in for the POS SDK's printer events and alignment (the POS printer can't be had here). */
public interface IPrint {
    enum Gravity { LEFT, CENTER, RIGHT }

    interface OnEventListener {
        void onEvent(int what, String in);
    }

    void setOnEventListener(OnEventListener listener);
}
