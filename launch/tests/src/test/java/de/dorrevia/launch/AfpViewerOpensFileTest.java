package de.dorrevia.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AFP viewer opens an AFP file handed to it, or given at its first start, in its AFP viewer
 * editor and paints the page: a one-page file whose only object is a black 64 x 64 pixel IOCA image.
 */
class AfpViewerOpensFileTest {

    /** Side of the black square that the painted image shows at the editor's 100 % zoom. */
    private static final int SQUARE = 40;

    @Test
    @Timeout(180)
    void opensAHandedAfpFileInItsEditorAndPaintsThePage(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("page.afp"), onePageWithABlackImage());
        Path output = dir.resolve("viewer.log");
        // without the intro over it, the editor is in view
        Path customization = Files.writeString(dir.resolve("customization.ini"), "org.eclipse.ui/showIntro=false\n");
        // the viewer's workspace and instance server port file lie under user.home; its global
        // context is the launch's kwcontext.ini
        String[] vmargs = {"-vmargs", "-Duser.home=" + dir};
        try (Display display = new Display()) {
            Process viewer = display.start(output, concat(new String[] {"afpviewer", "-pluginCustomization", customization.toString()}, vmargs));
            display.awaitWindow("^AFPViewer", true, viewer, output, 120);
            assertFalse(blackSquareOnScreen(display), "A black square before the file is open");

            Process second = display.start(dir.resolve("second.log"), concat(new String[] {"afpviewer", file.toString()}, vmargs));
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "The second start did not end");
            assertEquals(0, second.exitValue(), () -> Display.read(dir.resolve("second.log")));
            display.awaitWindow(editorWindow(file), true, viewer, output, 60);
            assertPagePainted(display, output);
        }
    }

    @Test
    @Timeout(180)
    void opensAFileGivenAtTheFirstStartOnANewWorkspace(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("page.afp"), onePageWithABlackImage());
        Path output = dir.resolve("viewer.log");
        Path customization = Files.writeString(dir.resolve("customization.ini"), "org.eclipse.ui/showIntro=false\n");
        try (Display display = new Display()) {
            // user.home is new, so the viewer's workspace has no saved window to restore
            Process viewer = display.start(output, "afpviewer", "-pluginCustomization", customization.toString(), file.toString(),
                "-vmargs", "-Duser.home=" + dir);
            display.awaitWindow(editorWindow(file), true, viewer, output, 120);
            assertPagePainted(display, output);
        }
    }

    /** The viewer's window title while the file's editor is active. */
    private static String editorWindow(Path file) {
        return "^" + file.toString().replaceAll("[\\[\\](){}.*+?^$|\\\\]", "\\\\$0") + " - AFPViewer";
    }

    private static void assertPagePainted(Display display, Path output) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        boolean painted = false;
        while (!(painted = blackSquareOnScreen(display)) && System.nanoTime() < end) {
            Thread.sleep(500);
        }
        String log = Display.read(output);
        assertTrue(painted, "The editor did not paint the page:\n" + log);
        assertFalse(log.contains("!ENTRY de.dorrevia.mtext.workbench.afpviewer"), log);
    }

    /** BDT, a page of 8.5 x 11 in (1440 units a 10 in) and on it, 1 in from the top left, the image. */
    private static byte[] onePageWithABlackImage() throws IOException {
        int side = 64;
        byte[] pixels = new byte[side * side / 8];
        Arrays.fill(pixels, (byte) 0xFF);
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        // Begin Segment, Begin Image Content, Image Size, Image Encoding (no compression), IDE Size 1 bit
        segment.write(bytes(0x70, 0x00, 0x91, 0x01, 0xFF, 0x94, 0x09, 0x00, 0x05, 0xA0, 0x05, 0xA0, 0x00, side, 0x00, side,
            0x95, 0x02, 0x03, 0x01, 0x96, 0x01, 0x01, 0xFE, 0x92, pixels.length >> 8, pixels.length & 0xFF));
        segment.write(pixels);
        // End Image Content, End Segment
        segment.write(bytes(0x93, 0x00, 0x71, 0x00));
        ByteArrayOutputStream afp = new ByteArrayOutputStream();
        field(afp, 0xD3A8A8, name("DOC00001"));
        field(afp, 0xD3A8AF, name("PAG00001"));
        field(afp, 0xD3A8C9, name("AEG00001"));
        field(afp, 0xD3A6AF, bytes(0x00, 0x00, 0x05, 0xA0, 0x05, 0xA0, 0x00, 0x04, 0xC8, 0x00, 0x06, 0x30, 0x00, 0x00, 0x00));
        field(afp, 0xD3A9C9, name("AEG00001"));
        field(afp, 0xD3A8FB, name("IMG00001"));
        field(afp, 0xD3A8C7, name("OEG00001"));
        // Object Area Descriptor: position 1, units 1440 a 10 in, size 64 x 64
        field(afp, 0xD3A66B, bytes(0x03, 0x43, 0x01, 0x08, 0x4B, 0x00, 0x00, 0x05, 0xA0, 0x05, 0xA0, 0x09, 0x4C, 0x02, 0x00, 0x00, side, 0x00, 0x00, side));
        // Object Area Position: at 144, 144, orientation 0 / 90 degrees, content at the area's origin
        field(afp, 0xD3AC6B, bytes(0x01, 0x17, 0x00, 0x00, 0x90, 0x00, 0x00, 0x90, 0x00, 0x00, 0x2D, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2D, 0x00, 0x01));
        // Image Data Descriptor: 1440 a 10 in, 64 x 64, IOCA function set 10
        field(afp, 0xD3A6FB, bytes(0x00, 0x05, 0xA0, 0x05, 0xA0, 0x00, side, 0x00, side, 0xF7, 0x02, 0x01, 0x0A));
        field(afp, 0xD3A9C7, name("OEG00001"));
        field(afp, 0xD3EEFB, segment.toByteArray());
        field(afp, 0xD3A9FB, name("IMG00001"));
        field(afp, 0xD3A9AF, name("PAG00001"));
        field(afp, 0xD3A9A8, name("DOC00001"));
        return afp.toByteArray();
    }

    /** A structured field: 0x5A, its length, its three-byte id, no flags, sequence number 0, its data. */
    private static void field(ByteArrayOutputStream out, int id, byte[] data) throws IOException {
        out.write(ByteBuffer.allocate(9).put((byte) 0x5A).putShort((short) (8 + data.length))
            .put((byte) (id >> 16)).put((byte) (id >> 8)).put((byte) id).put((byte) 0).putShort((short) 0).array());
        out.write(data);
    }

    private static byte[] name(String name) {
        return name.getBytes(Charset.forName("IBM500"));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static String[] concat(String[] first, String[] second) {
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** Looks at the display's screen from a JVM of its own (this JVM's AWT has no display). */
    static boolean blackSquareOnScreen(Display display) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), AfpViewerOpensFileTest.class.getName());
        builder.environment().put("DISPLAY", display.name());
        Process process = builder.redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor(30, TimeUnit.SECONDS);
        return out.trim().equals("true");
    }

    /**
     * Prints whether the screen shows the painted image: a black square of SQUARE to SQUARE + 10
     * pixels a side with other colours left and right of it (the screen around the window is black).
     */
    public static void main(String[] args) throws Exception {
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        int width = screen.getWidth();
        // for a black run starting at x: where it ends and in how many rows above it stood the same
        int[] ends = new int[width];
        int[] rows = new int[width];
        for (int y = 0; y < screen.getHeight(); y++) {
            int[] rowEnds = new int[width];
            int[] rowRows = new int[width];
            for (int x = 1; x < width; x++) {
                if (!black(screen, x, y) || black(screen, x - 1, y)) {
                    continue;
                }
                int end = x;
                while (end < width && black(screen, end, y)) {
                    end++;
                }
                if (end < width && end - x >= SQUARE && end - x <= SQUARE + 10) {
                    rowEnds[x] = end;
                    rowRows[x] = ends[x] == end ? rows[x] + 1 : 1;
                    if (rowRows[x] >= SQUARE) {
                        System.out.print(true);
                        return;
                    }
                }
                x = end;
            }
            ends = rowEnds;
            rows = rowRows;
        }
        System.out.print(false);
    }

    private static boolean black(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }
}
