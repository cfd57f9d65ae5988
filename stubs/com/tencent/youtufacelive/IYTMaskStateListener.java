package com.tencent.youtufacelive;

/**
 * Stand-in for the liveness engine's mask state listener (the vendor's engine can't be had).
 */
public interface IYTMaskStateListener {
    void onStateChanged(int state);
}
