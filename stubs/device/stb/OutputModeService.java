/*
 * Stand-in for the set-top box's "mbox_outputmode_service": setOutputMode switches the output by
 * writing the mode to /sys/class/display/mode, the node that JavaProxy.setAndroidPadding reads.
 */
package stb;

import java.io.FileWriter;
import java.io.IOException;

public class OutputModeService {
    public void setOutputMode(String mode) throws IOException {
        try (FileWriter writer = new FileWriter("/sys/class/display/mode")) {
            writer.write(mode + "\n");
        }
    }
}
