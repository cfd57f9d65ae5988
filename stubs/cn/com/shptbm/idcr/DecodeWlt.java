/*
 * Stand-in for the ID-card reader vendor's native WLT photo decoder (cn.com.shptbm.idcr.DecodeWlt),
 * which can't be had. It keeps the decoder's file-to-file form: it reads the WLT photo file and
 * writes a 102 x 126 24-bit BMP (the ID-card photo size) whose grey pixels are the WLT bytes, so
 * callers get a real bitmap from the card's own data. The vendor's wavelet decoding is not rebuilt.
 */
package cn.com.shptbm.idcr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class DecodeWlt {

    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    /** Decodes the WLT file at wltPath into a BMP file at bmpPath: 1 on success, -1 on failure. */
    public int Wlt2Bmp(String wltPath, String bmpPath) {
        byte[] wlt;
        try {
            wlt = Files.readAllBytes(new File(wltPath).toPath());
        } catch (IOException e) {
            return -1;
        }
        if (wlt.length == 0) {
            return -1;
        }
        int rowSize = (WIDTH * 3 + 3) & ~3;
        int imageSize = rowSize * HEIGHT;
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        putInt(bmp, 22, HEIGHT);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The WLT bytes repeat in a cycle: a 1024-byte photo fills the 102 x 126 = 12852
                // pixels about 12.5 times. With the positive height the rows run bottom-up, so
                // byte 0 lands bottom left.
                byte grey = wlt[(y * WIDTH + x) % wlt.length];
                int at = 54 + y * rowSize + x * 3;
                bmp[at] = grey;
                bmp[at + 1] = grey;
                bmp[at + 2] = grey;
            }
        }
        try (FileOutputStream out = new FileOutputStream(bmpPath)) {
            out.write(bmp);
        } catch (IOException e) {
            return -1;
        }
        return 1;
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
