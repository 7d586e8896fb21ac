/*
 * Starts an Xvfb server on the display named by DISPLAY, waits for its socket, then paints an
 * ImageCanvas into a 100 x 100 offscreen image by sending it a Paint event and checks the colour
 * at the corner of the first checker tile.
 */
package de.dorrevia.mtext.workbench.imageinspector.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The canvas paints on the Xvfb display that the surefire configuration names; skipped where Xvfb
 * is missing.
 */
class ImageCanvasTest
{
    @Test
    void checkerFillsCanvasPlacedInsideItsParent() throws Exception
    {
        String name = System.getenv("DISPLAY");
        assumeTrue(name != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", name, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The socket is named after the display number, so DISPLAY :99 gives /tmp/.X11-unix/X99;
        // substring(1) drops the leading colon.
        File socket = new File("/tmp/.X11-unix/X" + name.substring(1));
        // Waits at most 50 times 100 ms, about five seconds; the test goes on after the wait
        // whether or not the socket appeared.
        for (int i = 0; i < 50 && !socket.exists(); i++)
        {
            Thread.sleep(100);
        }
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image screen = new Image(display, 100, 100);
        GC gc = new GC(screen);
        try
        {
            ImageCanvas canvas = new ImageCanvas(shell, SWT.NONE);
            // The offset of 40, 40 is within the shell, while the check reads pixel 1, 1 of the
            // image that the paint GC draws into.
            canvas.setBounds(40, 40, 100, 100);
            Event paint = new Event();
            paint.gc = gc;
            paint.width = 100;
            paint.height = 100;
            // notifyListeners runs the canvas's Paint listeners directly with this event and its
            // GC, so the shell is never opened.
            canvas.notifyListeners(SWT.Paint, paint);

            // top left corner of the first checker tile
            RGB rgb = screen.getImageData().palette.getRGB(screen.getImageData().getPixel(1, 1));
            assertEquals(new RGB(0xE0, 0xE0, 0xE0), rgb);
        }
        finally
        {
            gc.dispose();
            screen.dispose();
            shell.dispose();
        }
    }
}
