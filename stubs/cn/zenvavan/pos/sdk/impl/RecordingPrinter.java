package cn.zenvavan.pos.sdk.impl;

import cn.zenvavan.pos.sdk.Printer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the POS device's printer (it can't be had here): records each job it is sent, with
 * its font and alignment, and prints it on standard output.
 */
public class RecordingPrinter implements Printer {
    /** The jobs printed since the process started, e.g. "text SONG LARGE BOLD CENTER hello". */
    public static final List<String> jobs = new ArrayList<>();

    @Override
    public void printText(String text, FontFamily family, FontSize size, FontStyle style, Gravity gravity) {
        record("text " + family + " " + size + " " + style + " " + gravity + " " + text);
    }

    @Override
    public void printImage(byte[] image, Gravity gravity) {
        record("image " + gravity + " " + image.length + " bytes");
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
    }

    private static synchronized void record(String job) {
        jobs.add(job);
        System.out.println("  [POS printer] " + job);
    }
}
