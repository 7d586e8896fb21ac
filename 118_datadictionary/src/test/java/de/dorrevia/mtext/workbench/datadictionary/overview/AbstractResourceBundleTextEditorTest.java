package de.dorrevia.mtext.workbench.datadictionary.overview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A byte-limited editor narrows its text limit to the bytes left; a new value set afterwards must
 * not be cut to the limit of the value before. Starts Xvfb on the display that DISPLAY names;
 * skipped without it.
 */
class AbstractResourceBundleTextEditorTest {

    @Test
    void aLongerValueAfterAMultibyteValueIsKeptWhole() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
        Display swt = new Display();
        try {
            String[] stored = new String[1];
            AbstractResourceBundleTextEditor editor = new AbstractResourceBundleTextEditor(new Shell(swt), SWT.SINGLE,
                null, "Description", null, null, 10) {
                @Override
                protected void storeChangedValue(String stringValue) {
                    stored[0] = stringValue;
                }
            };
            // six two-byte chars are cut to five, which leaves a text limit of five chars
            editor.setValue("\u00e4\u00e4\u00e4\u00e4\u00e4\u00e4");
            editor.setValue("abcdefgh");

            assertEquals("abcdefgh", editor.getValue());
            assertEquals("abcdefgh", stored[0]);
        } finally {
            swt.dispose();
        }
    }
}
