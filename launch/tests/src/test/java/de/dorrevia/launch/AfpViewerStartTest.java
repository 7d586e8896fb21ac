package de.dorrevia.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AFP viewer application opens its window, and a second start hands its file arguments to
 * the running one and ends.
 */
class AfpViewerStartTest {

    @Test
    @Timeout(180)
    void startsAndASecondStartHandsItsFilesToTheFirst(@TempDir Path dir) throws Exception {
        Path firstOutput = dir.resolve("first.log");
        Path secondOutput = dir.resolve("second.log");
        // The viewer's workspace, and its instance server's port file, lie under user.home.
        String home = "-Duser.home=" + dir;
        Path file = dir.resolve("handed-over.afp");
        try (Display display = new Display()) {
            Process first = display.start(firstOutput, "afpviewer", "-vmargs", home);
            display.awaitWindow("^AFPViewer", true, first, firstOutput, 120);
            assertTrue(Files.exists(dir.resolve("AFPViewer/.metadata/afpviewer.instnace.properties")),
                "The running viewer has no instance server");

            Process second = display.start(secondOutput, "afpviewer", file.toString(), "-vmargs", home);
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "The second start did not end");
            assertEquals(0, second.exitValue(), () -> Display.read(secondOutput));

            // The first viewer opens the handed-over path; as no such file exists, it logs that.
            String expected = "File does not exists \"" + file + "\"";
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (!Display.read(firstOutput).contains(expected) && System.nanoTime() < end) {
                Thread.sleep(250);
            }
            String log = Display.read(firstOutput);
            assertTrue(log.contains("instance.InstanceServer") && log.contains(expected), log);
            assertTrue(first.isAlive(), log);
        }
    }
}
