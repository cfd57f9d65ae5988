/*
 * Appends text to smartcard_log.txt in the app's external files directory, but only while external
 * storage reports mounted. The constructor writes a timestamped separator line. Each public log
 * method passes its message to the same append with a trailing newline.
 */
package brisato.hw;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger {
    private Context context;

    public FileLogger(Context ctx) {
        this.context = ctx;

        if (isStorageMounted()) {
            File externalDir = context.getExternalFilesDir(null);

            File file = new File(externalDir, "smartcard_log.txt");
            String data = "=================" + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date()) + "=================\n";
            appendToFile(file, data);
        }
    }

    /**
     * Opening in append mode keeps earlier contents and creates the file if it is absent. Text is
     * encoded with the platform default charset, and write failures are swallowed without notice.
     */
    private static void appendToFile(File file, String data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write(data.getBytes());
            out.flush();
        } catch (Exception e) {
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The mount state is checked again on every call, so messages logged while storage is
     * unmounted are dropped.
     */
    private void writeLog(String data) {
        boolean mounted = isStorageMounted();
        if (mounted) {
            File externalDir = context.getExternalFilesDir(null);
            File file = new File(externalDir, "smartcard_log.txt");
            appendToFile(file, data + "\n");
        }
    }

    final public void logError(String log) {
        writeLog(log);
    }

    final public void logBuffer(String log) {
        writeLog(log);
    }

    final public void logDebug(String log) {
        writeLog(log);
    }
}
