package de.dorrevia.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AFP viewer opens a PCL file handed to it in the PCL viewer's editor, which paints the page:
 * one page whose only mark is a black rectangle of 188 x 188 PCL units (1/300 in), 45 pixels a
 * side at the editor's zoom of one pixel a point.
 */
class PclViewerOpensFileTest {

    @Test
    @Timeout(180)
    void opensAHandedPclFileInThePclViewerAndPaintsThePage(@TempDir Path dir) throws Exception {
        String esc = "\u001B";
        Path file = Files.write(dir.resolve("page.pcl"), (esc + "E" + esc + "*p300X" + esc + "*p300Y" + esc + "*c188A" + esc + "*c188B"
            + esc + "*c0P\f" + esc + "E").getBytes(StandardCharsets.US_ASCII));
        Path output = dir.resolve("viewer.log");
        // no intro over the editor, and the PCL viewer's question whether to switch perspectives answered
        Path customization = Files.writeString(dir.resolve("customization.ini"),
            "org.eclipse.ui/showIntro=false\nde.dorrevia.mtext.workbench.pclviewer/perspectiveAutoswitchDecided=true\n");
        String home = "-Duser.home=" + dir;
        try (Display display = new Display()) {
            Process viewer = display.start(output, "afpviewer", "-pluginCustomization", customization.toString(), "-vmargs", home);
            display.awaitWindow("^AFPViewer", true, viewer, output, 120);

            Process second = display.start(dir.resolve("second.log"), "afpviewer", file.toString(), "-vmargs", home);
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "The second start did not end");
            assertEquals(0, second.exitValue(), () -> Display.read(dir.resolve("second.log")));
            display.awaitWindow("^" + file.toString().replaceAll("[\\[\\](){}.*+?^$|\\\\]", "\\\\$0") + " - AFPViewer", true, viewer, output, 60);

            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            boolean painted = false;
            while (!(painted = AfpViewerOpensFileTest.blackSquareOnScreen(display)) && System.nanoTime() < end) {
                Thread.sleep(500);
            }
            String log = Display.read(output);
            assertTrue(painted, "The PCL viewer did not paint the page:\n" + log);
            // with no PCL typeface mapping configured here, the viewer logs that and paints with the
            // default printer fonts; any other entry of its bundle is an error
            assertFalse(Pattern.compile("!ENTRY de\\.dorrevia\\.mtext\\.workbench\\.pclviewer.*\\R!MESSAGE (?!PCL typeface mappings must be configured)")
                .matcher(log).find(), log);
        }
    }
}
