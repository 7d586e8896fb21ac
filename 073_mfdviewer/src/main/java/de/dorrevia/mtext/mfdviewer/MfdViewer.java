// Written from its callers (MfdViewerFactory, SourceJToolbar, MfdExportRendererFactory).
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.model.FOPPreview;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.SwingPreviewStatusBar;
import de.dorrevia.mtext.editor.ui.SwingPreviewWindow;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jvnet.fastinfoset.FastInfosetResult;
import org.jvnet.fastinfoset.FastInfosetSource;

/**
 * The viewer window: a preview tab with the MFD's pages and a source tab with its intermediate
 * format as XML. The pages are rendered from the source text through a NavigationBuilder, which
 * also collects the attachments.
 */
public class MfdViewer {
  private final UI mUI;
  private final MTextClient mClient;
  private final IMfdViewerInput mInput;
  private final JFrame mFrame;
  private final JTabbedPane mTabs = new JTabbedPane();
  private final JInternalFrame mPreviewContainer = new JInternalFrame();
  private final RSyntaxTextArea mCodeArea = new RSyntaxTextArea();
  private final ExceptionJPanel mSourceExceptionPanel;
  private final SwingPreviewStatusBar mStatusBar;
  private final SourceJToolbar mSourceToolbar;
  private final NavigationBuilder mNavigationBuilder;
  private SwingPreviewWindow mPreviewWindow;

  /**
   * Opens the viewer for the given MFD (Fast Infoset encoded intermediate format).
   */
  public MfdViewer(UI ui, MTextClient client, IMfdViewerInput input) throws Exception {
    mUI = ui;
    mClient = client;
    mInput = input;
    mFrame = new JFrame(input.getInputName());
    mFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    try (InputStream in = input.getInputStream()) {
      StringWriter xml = new StringWriter();
      transform(new FastInfosetSource(in), new StreamResult(xml), true);
      mCodeArea.setText(xml.toString());
    }
    mCodeArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
    mCodeArea.setCaretPosition(0);
    mCodeArea.discardAllEdits();

    mNavigationBuilder = new NavigationBuilder(ui.getFontManager(),
        ui.getDestinationPreview(client).getFOPConfig(), TextAntialiasingMethod.on);

    JPanel sourcePanel = new JPanel(new BorderLayout());
    JPanel statusPanel = new JPanel(new BorderLayout());
    statusPanel.setPreferredSize(new Dimension(100,
        Math.max(24, SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL))));
    mStatusBar = new SwingPreviewStatusBar(statusPanel);
    mSourceToolbar = new SourceJToolbar(this, new Dimension(800, 60), mStatusBar);
    mSourceExceptionPanel = new ExceptionJPanel(new Dimension(800, 40));
    JPanel south = new JPanel(new BorderLayout());
    south.add(mSourceExceptionPanel, BorderLayout.NORTH);
    south.add(statusPanel, BorderLayout.SOUTH);
    sourcePanel.add(mSourceToolbar, BorderLayout.NORTH);
    sourcePanel.add(new RTextScrollPane(mCodeArea), BorderLayout.CENTER);
    sourcePanel.add(south, BorderLayout.SOUTH);
    mCodeArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateEditButtons();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateEditButtons();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
      }
    });

    // The preview window fills the internal frame, which sits without title bar in the first tab.
    mPreviewContainer.setBorder(null);
    ((BasicInternalFrameUI) mPreviewContainer.getUI()).setNorthPane(null);
    mTabs.addTab(input.getInputName(), mPreviewContainer);
    mTabs.addTab(Messages.getString("MfdViewerStrings.SOURCE_TOOLBAR_NAME"), sourcePanel);
    mFrame.getContentPane().add(mTabs, BorderLayout.CENTER);
    Options options = new Options();
    mFrame.setBounds(options.getWindowLeft(0), options.getWindowTop(0),
        options.getWindowWidth(1000), options.getWindowHeight(800));
    mFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        options.setWindowLeft(mFrame.getX());
        options.setWindowTop(mFrame.getY());
        options.setWindowWidth(mFrame.getWidth());
        options.setWindowHeight(mFrame.getHeight());
        options.saveOptions();
      }
    });

    showPreview();
    mFrame.setVisible(true);
  }

  private void showPreview() throws Exception {
    List<MTextFormatException> errors = new ArrayList<>();
    byte[] xml = mCodeArea.getText().getBytes(StandardCharsets.UTF_8);
    mUI.renderMFD(mClient, new ByteArrayInputStream(xml), mNavigationBuilder,
        mNavigationBuilder.getDelegatingContentHandler(), true);
    // The handler has its context (and so its user agent) only once rendering has set it up.
    mNavigationBuilder.setRenderOnScreen(true, null);
    FOPPreview preview = new FOPPreview(mNavigationBuilder, errors,
        mNavigationBuilder.getOriginalProject(), mNavigationBuilder.getDocumentName());
    ShowWindowConfiguration configuration = new ShowWindowConfiguration();
    configuration.setContainer(mPreviewContainer);
    mPreviewWindow = (SwingPreviewWindow) mUI.showPreviewWindow(configuration,
        new DocumentName(mNavigationBuilder.getOriginalProject(), mInput.getInputName()), preview,
        false, mClient);
  }

  private void updateEditButtons() {
    mSourceToolbar.getSourceBtnSave().setEnabled(true);
    mSourceToolbar.getSourceBtnUndo().setEnabled(mCodeArea.canUndo());
    mSourceToolbar.getSourceBtnRedo().setEnabled(mCodeArea.canRedo());
  }

  private static void transform(Source source, Result result, boolean indent)
      throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    if (indent) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    }
    transformer.transform(source, result);
  }

  /**
   * Writes the given source text to the file as Fast Infoset. A failure is shown in the source
   * tab's exception panel.
   */
  public void saveToMfdFile(String text, File file) {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      transform(new StreamSource(new StringReader(text)), new FastInfosetResult(buffer), false);
      try (OutputStream out = new FileOutputStream(file)) {
        buffer.writeTo(out);
      }
    } catch (Exception e) {
      showSourceException(e);
    }
  }

  /**
   * Exports the source text to the destination, into workDir or beside the MFD file when workDir
   * is null.
   */
  public void exportMFD(File workDir, String destination) {
    setSourceExceptionPanelVisibility(false);
    try {
      File output = MfdExportRendererFactory.getInstance(mUI)
          .exportToDestination(mInput.getMfdFile(), workDir, destination, this);
      if (output != null) {
        mStatusBar.setMessage(output.getPath());
      }
    } catch (Exception e) {
      showSourceException(e);
    }
  }

  private void showSourceException(Exception e) {
    Debug.reportException("MFD viewer", e, 4);
    mSourceExceptionPanel.setPanelExceptionLabel(String.valueOf(e.getMessage()), Color.RED);
    setSourceExceptionPanelVisibility(true);
  }

  public void setSourceExceptionPanelVisibility(boolean visible) {
    mSourceExceptionPanel.setVisible(visible);
  }

  /**
   * The viewer's own icon for a destination is resource/&lt;destination&gt;.gif; null if there is
   * none.
   */
  public ImageIcon getDestinationIcon(String destination) {
    URL resource = MfdViewer.class.getResource("resource/" + destination + ".gif");
    return resource == null ? null : new ImageIcon(resource);
  }

  public FormatterConfiguration getFormatterConfig() {
    return mUI.getFormatterConfiguration();
  }

  public int getScreenHeight() {
    return mFrame.getGraphicsConfiguration().getBounds().height;
  }

  public RSyntaxTextArea getCodeArea() {
    return mCodeArea;
  }

  public File getDefaultSaveFile() {
    return mInput.getMfdFile();
  }

  public SwingPreviewWindow getActualPreviewWindow() {
    return mPreviewWindow;
  }

  public Component getActiveTab() {
    return mTabs.getSelectedComponent();
  }

  public JDialog getSearchDialog() {
    return mSourceToolbar.getReplaceDialog();
  }

  public Frame getFrame() {
    return mFrame;
  }

  public NavigationBuilder getNavigationBuilder() {
    return mNavigationBuilder;
  }
}
