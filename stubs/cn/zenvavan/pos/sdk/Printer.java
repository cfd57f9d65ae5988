package cn.zenvavan.pos.sdk;

/** Stand-in for the POS SDK's printer (the POS printer can't be had here). */
public interface Printer extends IPrint {
    enum FontFamily { SONG }

    enum FontSize { SMALL, MEDIUM, LARGE, EXTRALARGE }

    enum FontStyle { NORMAL, BOLD, ITALIC }

    void printText(String text, FontFamily family, FontSize size, FontStyle style, Gravity gravity);

    void printImage(byte[] image, Gravity gravity);
}
