package de.dorrevia.mtext.workbench.forms;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;

/**
 * The designer's model reads the SWT display's resolution, so its tests start Xvfb on the display
 * that DISPLAY names and open an SWT display there; without Xvfb they are skipped.
 */
public final class XvfbDisplay {

    private XvfbDisplay() {
    }

    public static Display open() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
        return new Display();
    }
}
