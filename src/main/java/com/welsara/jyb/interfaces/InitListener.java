/*
 * Single callback receiving an integer result code when initialization finishes.
 */
package com.welsara.jyb.interfaces;

/** Told by JYBAgent when its service connects: 100 means connected. */
public interface InitListener {
    void setOnInitListener(int code);
}
