/*
 * Starts an Xvfb server, reads the display number it prints, and runs ImageDiffDemoDriver in a
 * child JVM with the test classpath and that DISPLAY. The driver gets two PNG files that differ by
 * one box. The test waits for the driver to end and asserts exit value 0, showing the driver's
 * output on failure; the Xvfb server is destroyed in finally. The test is skipped when Xvfb isn't
 * on the PATH.
 */
package de.dorrevia.mtext.imagediff.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The demo, started on an Xvfb display, shows the diff of two image files entered in it. */
class ImageDiffDemoTest {

    /**
     * Looks for an executable named program in each PATH entry; an unset PATH becomes one empty
     * entry, which Path.of resolves against the working directory.
     */
    private static boolean onPath(String program) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            if (Files.isExecutable(Path.of(dir, program)))
                return true;
        return false;
    }

    /**
     * A white 200 by 150 page with a black text bar, and with withBox a 30 by 30 box at (100,80);
     * only the actual image gets the box.
     */
    private static Path png(Path dir, String name, boolean withBox) throws Exception {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 150);
        g.setColor(Color.BLACK);
        g.fillRect(20, 20, 120, 8);
        if (withBox)
            g.fillRect(100, 80, 30, 30);
        g.dispose();
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    @Test
    void theDemoShowsTheDiffOfTheEnteredImages(@TempDir Path dir) throws Exception {
        // A failed assumption skips the test instead of failing it.
        assumeTrue(onPath("Xvfb"), "Xvfb is not installed");
        Path expected = png(dir, "expected.png", false);
        Path actual = png(dir, "actual.png", true);

        // With -displayfd 1, Xvfb picks a free display and writes its number to standard output.
        // Discarding stderr keeps an unread pipe from filling up.
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // readLine blocks until Xvfb has printed the number; anything other than digits fails
            // the test.
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            assertTrue(display != null && display.matches("\\d+"), "Xvfb gave no display number");

            // Uses the same java executable that runs the tests, or falls back to "java" on the
            // PATH.
            String java = ProcessHandle.current().info().command().orElse("java");
            ProcessBuilder demo = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    ImageDiffDemoDriver.class.getName(), expected.toString(), actual.toString())
                    .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
            // X display names have the form ":N".
            demo.environment().put("DISPLAY", ":" + display);
            Process process = demo.start();
            // The 90-second limit covers the driver's waits of about 10 and about 30 seconds plus
            // JVM start-up.
            assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the demo did not end");
            // Exit value 0 means the driver found blue marker pixels.
            assertEquals(0, process.exitValue(), Files.readString(dir.resolve("out.txt")));
        } finally {
            // The Xvfb server is stopped whether or not the assertions above pass.
            xvfb.destroy();
        }
    }
}
