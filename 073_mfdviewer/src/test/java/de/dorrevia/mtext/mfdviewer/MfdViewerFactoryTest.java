package de.dorrevia.mtext.mfdviewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.editor.ui.UIHolder;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jvnet.fastinfoset.FastInfosetResult;
import org.jvnet.fastinfoset.FastInfosetSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens a one-page MFD in the viewer on the Xvfb display that the surefire configuration names,
 * then saves an edited source through the factory's save action, as the source toolbar does.
 * Skipped where Xvfb is missing. Xvfb ends by itself when this JVM, its only client, ends: AWT
 * exits the JVM when its X server goes away first.
 */
class MfdViewerFactoryTest {
  private static final String MFD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<document xmlns=\"http://xmlgraphics.apache.org/fop/intermediate\"><header/><page-sequence>\n"
      + "<page index=\"0\" name=\"1\" page-master-name=\"A4\" width=\"595000\" height=\"842000\">\n"
      + "<page-header/><content>\n"
      + "<font family=\"Helvetica\" style=\"normal\" weight=\"400\" variant=\"normal\" size=\"12000\" color=\"#000000\"/>\n"
      + "<text x=\"72000\" y=\"100000\">Hello</text>\n"
      + "</content><page-trailer/></page></page-sequence><trailer/></document>\n";

  @TempDir
  File dir;

  /** Starts the Xvfb display that DISPLAY names; skips the test where it is missing or does not start. */
  private static void startXvfb() throws Exception {
    String display = System.getenv("DISPLAY");
    assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
    new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
    for (int i = 0; i < 50 && !socket.exists(); i++) {
      TimeUnit.MILLISECONDS.sleep(100);
    }
    assumeTrue(socket.exists(), "Xvfb did not start on " + display);
  }

  /** Writes {@link #MFD} as a Fast Infoset file into the test folder. */
  private File writeMfd() throws Exception {
    File mfdFile = new File(dir, "letter.mfd");
    try (OutputStream out = new FileOutputStream(mfdFile)) {
      TransformerFactory.newInstance().newTransformer()
          .transform(new StreamSource(new StringReader(MFD)), new FastInfosetResult(out));
    }
    return mfdFile;
  }

  private static IMfdViewerInput inputOf(File mfdFile) {
    return new IMfdViewerInput() {
      public File getMfdFile() {
        return mfdFile;
      }

      public String getInputName() {
        return mfdFile.getName();
      }

      public InputStream getInputStream() throws Exception {
        return new FileInputStream(mfdFile);
      }
    };
  }

  @Test
  void showsThePagesAndSavesTheEditedSource() throws Exception {
    startXvfb();
    GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

    File mfdFile = writeMfd();
    IMfdViewerInput input = inputOf(mfdFile);
    MfdViewer[] viewer = new MfdViewer[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        viewer[0] = new MfdViewer(UIHolder.getInstance(), null, input);
        String source = viewer[0].getCodeArea().getText();
        viewer[0].getCodeArea().setText(source.replace(">Hello<", ">Hello viewer<"));
        MfdViewerFactory.getSaveAction(viewer[0]).actionPerformed(null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    assertEquals(1, viewer[0].getActualPreviewWindow().getPageCount());
    // an MFD without document information is named by the window's document
    String[] caption = new String[1];
    viewer[0].getActualPreviewWindow().addAbstractWindowCaptionListener(title -> caption[0] = title);
    assertEquals("letter.mfd [Preview] Page 1 of 1 - M/TEXT", caption[0]);

    StringWriter saved = new StringWriter();
    try (InputStream in = new FileInputStream(mfdFile)) {
      TransformerFactory.newInstance().newTransformer()
          .transform(new FastInfosetSource(in), new StreamResult(saved));
    }
    assertTrue(saved.toString().contains(">Hello viewer</text>"), saved.toString());
    SwingUtilities.invokeAndWait(() -> viewer[0].getFrame().dispose());
  }

  /** Saving a source that was edited into malformed XML leaves the opened MFD as it was. */
  @Test
  void aMalformedSourceIsNotSavedOverTheMfd() throws Exception {
    startXvfb();

    File mfdFile = writeMfd();
    byte[] before = Files.readAllBytes(mfdFile.toPath());
    IMfdViewerInput input = inputOf(mfdFile);
    SwingUtilities.invokeAndWait(() -> {
      try {
        MfdViewer viewer = new MfdViewer(UIHolder.getInstance(), null, input);
        viewer.getCodeArea().setText(viewer.getCodeArea().getText().replace("</document>", ""));
        MfdViewerFactory.getSaveAction(viewer).actionPerformed(null);
        viewer.getFrame().dispose();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    assertArrayEquals(before, Files.readAllBytes(mfdFile.toPath()));
  }
}
