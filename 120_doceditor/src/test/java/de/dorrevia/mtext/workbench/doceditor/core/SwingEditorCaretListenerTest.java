/*
 * Starts Xvfb and waits for its socket, then builds a SwingEditor with a one-word document on the
 * Swing event thread. It installs two counting caret listeners one after the other, each writing
 * into its own slot of a shared array. The array is reset once installation is done, so only the
 * later caret move is counted. The first slot staying at zero and the second reaching one shows
 * that only the listener installed last is notified.
 */
package de.dorrevia.mtext.workbench.doceditor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.UIHolder;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretListener;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The document editor embeds the core's Swing editor and sets its own caret listeners in
 * place of the Swing toolbar's (AbstractDocumentEditor.createSwingEditor); a listener installed
 * replaces the one set before. Runs on the Xvfb display that the surefire configuration names;
 * skipped where Xvfb is missing.
 */
class SwingEditorCaretListenerTest {

    @Test
    void anInstalledCaretListenerReplacesTheOneBefore() throws Exception {
        String display = System.getenv("DISPLAY");
        // Skips rather than fails when DISPLAY is unset or Xvfb is absent.
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        // -terminate lets Xvfb exit when its last client disconnects, so the server does not
        // outlive the test.
        new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // For DISPLAY :99 the socket is /tmp/.X11-unix/X99; substring(1) drops the colon.
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        // Polls up to 50 times, 100 ms apart, about five seconds; after that the loop gives up and
        // the test carries on regardless.
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
        // Touches the local graphics environment before any Swing component is built.
        GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        // Slot 0 counts the first listener, slot 1 the second.
        int[] calls = new int[2];
        // Swing components are built and used on the event dispatch thread. invokeAndWait blocks
        // until the block ends, so the assertions below see its counts.
        SwingUtilities.invokeAndWait(() -> {
            try {
                UI ui = UIHolder.getInstance();
                SwingEditor editor = new SwingEditor(ui, new DummyUserInformationProvider(), null);
                Document document = new Document(new DummyUserInformationProvider(), new DocumentName("Letter"),
                    ui.getFontManager().getFont(ui.getDefaultFont()), ui.getGlobalSettings(),
                    ui.getConfiguration().getEncoding());
                document.insertInitialContent(false);
                // The text gives the caret somewhere to move: the document end lies after "Hello".
                document.insertString(0, "Hello", ui.getFontManager().getFont(ui.getDefaultFont()), false);
                editor.setDocument(document, AccessRights.NO_RIGHTS, false);
                editor.installCaretListener(new Counting(calls, 0), null, null);
                editor.installCaretListener(new Counting(calls, 1), null, null);
                // each listener is told the position when it is added to a caret with a document
                calls[0] = 0;
                calls[1] = 0;
                // A single caret move; with the replacement in effect it should reach the second
                // listener only.
                editor.getCaret().moveDocumentEnd(false);
            } catch (Exception e) {
                // The Runnable cannot throw checked exceptions, so they are wrapped, and
                // invokeAndWait reports the wrapper as an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }

    /**
     * Counts positionChanged calls into its own slot of the shared array; the other callbacks do
     * nothing.
     */
    private static final class Counting implements CaretListener {
        private final int[] mCalls;
        private final int mIndex;

        Counting(int[] calls, int index) {
            mCalls = calls;
            mIndex = index;
        }

        public void positionChanged(Caret caret, Document doc, int selStart, int selEnd) {
            mCalls[mIndex]++;
        }

        public void selectionChanged(Caret caret, Document doc, int selStart, int selEnd, int oldStart, int oldEnd) {
        }

        public void insertionFontChanged(Caret caret, Document doc, FontInformation font) {
        }
    }
}
