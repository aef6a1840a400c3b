/*
 * Stand-in for the set-top box's recovery, as a Robolectric shadow of RecoverySystem: it keeps the
 * command that recovery would run (an update package or a data wipe) and reboots into recovery
 * through PowerManager.
 */
package stb;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    private static String command;

    /** The command last handed to recovery, or null. */
    public static String getCommand() {
        return command;
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        bootCommand(context, "--update_package=" + packageFile.getCanonicalPath());
    }

    @Implementation
    protected static void rebootWipeUserData(Context context) throws IOException {
        bootCommand(context, "--wipe_data");
    }

    private static void bootCommand(Context context, String recoveryCommand) {
        command = recoveryCommand;
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
    }

    @Resetter
    public static void reset() {
        command = null;
    }
}
