package de.dorrevia.mtext.tonic.swt;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Xvfb display that the surefire configuration names, for the tests whose SWT parts need one;
 * the Xvfb ends with its last client. A test is skipped where Xvfb is missing.
 */
public final class XvfbDisplay {

    private XvfbDisplay() {
    }

    public static void start() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
    }
}
