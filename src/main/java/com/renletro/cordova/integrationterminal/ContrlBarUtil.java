/*
 * Both calls run one settings command through su and block until the command exits.
 */
package com.renletro.cordova.integrationterminal;

import java.io.IOException;

/**
 * Shows or hides the system navigation bar through the terminal's root shell: hiding puts the
 * whole system in immersive mode for the bar, showing clears that policy. False when there is no
 * root shell or the command fails.
 */
public class ContrlBarUtil {
    private static final String SU = "/system/xbin/su";

    public static boolean showBar() {
        return runAsRoot("settings put global policy_control null");
    }

    public static boolean closeBar() {
        return runAsRoot("settings put global policy_control immersive.navigation=*");
    }

    private static boolean runAsRoot(String command) {
        try {
            // Success means exit code 0; a missing su binary shows up as IOException and gives
            // false.
            return Runtime.getRuntime().exec(new String[]{SU, "-c", command}).waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
