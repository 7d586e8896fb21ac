package de.dorrevia.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workbench starts in the Eclipse platform up to the licence check. Without a licence file it
 * shows the licence error and, once that is confirmed, ends.
 */
class WorkbenchStartTest {

    @Test
    @Timeout(180)
    void startsToTheLicenceErrorAndEnds(@TempDir Path dir) throws Exception {
        String title = ResourceBundle.getBundle("de.dorrevia.workbench.license.messages")
            .getString("LicensePlugin.LicenseErrorDialogTitle");
        Path output = dir.resolve("workbench.log");
        try (Display display = new Display()) {
            Process workbench = display.start(output, "workbench", "-data", dir.resolve("workspace").toString(),
                "-vmargs", "-Duser.home=" + dir);
            // xdotool takes a POSIX regular expression
            String dialog = display.awaitWindow("^" + title.replaceAll("[\\[\\](){}.*+?^$|\\\\]", "\\\\$0"), true, workbench, output, 120);
            // A key that reaches the dialog before it takes input is lost, so Return is pressed until the workbench ends.
            for (int i = 0; i < 6 && workbench.isAlive(); i++) {
                display.pressReturn(dialog);
                workbench.waitFor(5, TimeUnit.SECONDS);
            }
            assertFalse(workbench.isAlive(), () -> "The workbench did not end after the licence error:\n" + Display.read(output));
            assertEquals(0, workbench.exitValue(), () -> Display.read(output));
            String log = Display.read(output);
            assertFalse(log.contains("Could not resolve module"), log);
        }
    }
}
