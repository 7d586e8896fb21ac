package de.dorrevia.mtext.workbench.watermark.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.workbench.watermark.editor.WatermarkContentTypeDescriber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * A new watermark file as the wizard writes it is taken by the watermark content type, which
 * binds the watermark editor to it (plugin.xml); a model of another type is not. The wizard runs
 * with SWT on the Xvfb display that the surefire configuration names; skipped where Xvfb is
 * missing. The editor and its content manager need the running workbench (workspace, common
 * plug-in); the designer's commands that it uses are tested in 121.
 */
class NewWatermarkWizardTest {

    @Test
    void aNewWatermarkOpensInTheWatermarkEditor() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
        Display swt = new Display();
        WatermarkContentTypeDescriber describer = new WatermarkContentTypeDescriber();
        try (InputStream in = new NewWatermarkWizard().openContentStream(null, null)) {
            assertEquals(IContentDescriber.VALID, describer.describe(in, null));
        } finally {
            swt.dispose();
        }
        assertEquals(IContentDescriber.INVALID,
            describer.describe(new ByteArrayInputStream(".MODEL type=NORMAL\n.GRF .RGB TEXT 0/0/0".getBytes()), null));
    }
}
