/*
 * Provides the Swing side of the editor UI: it builds the FOP-based image resolver used for
 * previews, opens preview, editor and document-list windows, prints previews, and blocks callers
 * until windows or documents close. Window creation is handed to the Swing event thread through
 * SwingUIUpdate.modifyUI or EventQueue.invokeAndWait, and checked failures are carried back to the
 * calling thread as OperationFailedException. The waiting methods create a SecondaryLoop, attach a
 * listener whose callback calls exit on that loop, enter the loop, and detach the listener once it
 * returns. AWT windows are tied to the inherited window list through per-window listeners kept in
 * a map, so focus and close events update that list.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.device.swing.SwingWidgetFactory;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.FopImageResolver;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.ui.dialog.PrintAttributes;
import de.dorrevia.mtext.editor.util.ExtendedEventQueue;
import de.dorrevia.mtext.editor.util.SecondaryLoop;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.editor.view.PrintView;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.render.PreviewDocumentHandler;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFContext;

public class SwingUI extends UI {
  /**
   * Destination key passed to both getFopFactory and setupFonts, so the preview fonts are set up
   * for the same destination the factory was obtained for.
   */
  private static final String DESTINATION_EDITOR = "preview";
  /**
   * Created lazily in getWidgetFactory and then reused.
   */
  private WidgetFactory mWidgets;
  /**
   * Created lazily in getHelpSystem; holds either the real help system or a dummy fallback.
   */
  private IHelpSystemProvider mHelpSystemProvider;
  private final SwingFontManager mFontManager;
  private SwingLocalizator mLocalizator;
  /**
   * Maps each registered AWT Window to the DefaultEditorWindowListener attached to it, so
   * unregisterSwingWindow can detach that same listener instance.
   */
  private final HashMap mWindowListeners = new HashMap();

  SwingUI() {
    mFontManager = new SwingFontManager();
  }
  
  @Override
  BitmapImageResolver initializeBitmapResolver(MTextClient client) {
    MTextIFRendererFactory factory;
    FopFactory fopFactory;
    try {
      factory = this.getIFRendererFactory(client);
      fopFactory = factory.getFopFactory(DESTINATION_EDITOR);
    } catch (FOPException e) {
      Debug.reportException("Failed to get the fop renderer factory", e);
      return null;
    } catch (ConfigurationException e) {
      Debug.reportException("Failed to get the fop renderer factory", e);
      return null;
    }
    
    FOUserAgent ua = fopFactory.newFOUserAgent();

    PreviewDocumentHandler previewDocumentHandler = new PreviewDocumentHandler(getFontManager(),
        getDestinationPreview(client).getFOPConfig(), TextAntialiasingMethod.on);
    previewDocumentHandler.setContext(new IFContext(ua));
    
    // The current strictness is saved so the finally block can restore it; errors during font
    // setup are only reported, and the resolver is still built and returned.
    boolean strict = fopFactory.validateUserConfigStrictly();
    try {
      // relax config validation while setting up the preview fonts
      fopFactory.setStrictUserConfigValidation(false);
      factory.setupFonts(previewDocumentHandler, DESTINATION_EDITOR);
    } catch (FOPException e) {
      Debug.reportException("Failed to setup fonts from destination Preview", e);
    } catch (RuntimeException e) {
      Debug.reportException("Failed to setup fonts from destination Preview", e);
    } finally {
      // Runs on success and on failure, so the factory's strict-validation setting is back to its
      // earlier value after this method.
      fopFactory.setStrictUserConfigValidation(strict);
    }
    
    IResourceProvider resourceProvider = getResourceProvider(client);
    FopImageResolver fopImageResolver = new FopImageResolver(resourceProvider, ua, fopFactory.getImageManager());
    // Registers the resolver for change notifications from the provider; nothing in this class
    // removes that registration.
    ResourceChangeListenerUtil.addResourceChangeListener(resourceProvider, fopImageResolver);
    
    return fopImageResolver;
  }
  
  @Override
  BarcodeImageResolver initializeBarcodeResolver() {
    return new SwingBarcodeResolver(getBarcodeEngine());
  }

  @Override
  Localizator getLocalizator() {
    // Locks on this so concurrent first calls create only one localizator; every later call
    // returns the cached one.
    synchronized (this) {
      if (mLocalizator == null) {
        mLocalizator = SwingLocalizator.getLocalizator(UIComponentResource.class.getName());
      }
      return mLocalizator;
    }
  }
  
  public void waitForPreview(PreviewWindow preview) throws OperationFailedException {
    waitForWindow(preview);
  }

  /**
   * Returns at once when the editor has no document or holds a document with a different name.
   * Otherwise it blocks: with waitForEditorWindow it waits for the editor window to close, without
   * it for any document to close in the editor.
   */
  public void waitForEditor(Editor editor, DocumentName document, boolean waitForEditorWindow)
      throws OperationFailedException {
    Document editorDocument = editor.getDocument();
    if (editorDocument == null)
      return;
    if (!document.equals(editorDocument.getName()))
      return;
    
    // Stays null when the editor is not an ISwingEditorWindow, and the secondary loop is then
    // created without a parent.
    Container window = null;
    if (editor instanceof ISwingEditorWindow) {
      ISwingEditorWindow se = (ISwingEditorWindow) editor;
      window = se.findParentForm();
    } 
    SecondaryLoop editorClosedSignal = ExtendedEventQueue.createSecondaryLoop(window);
    if (waitForEditorWindow) {
      IClosingListener listener = createClosingListener(editorClosedSignal);
      editor.addClosingListener(listener);
      // Blocks until the closing listener calls exit; the listener is removed afterwards so it
      // reacts to this one close only.
      editorClosedSignal.enter();
      editor.removeClosingListener(listener);
    } else {
      IEditorListener listener = createEditorListener(editorClosedSignal);
      editor.addEditorListener(listener);
      editorClosedSignal.enter();
      editor.removeEditorListener(listener);        
    }
  }
  
  private IClosingListener createClosingListener(final SecondaryLoop editorClosedSignal) {
    IClosingListener listener = new IClosingListener() {
      public void windowClosed(IEditorWindow wnd) {
        // Exit is called while holding the loop object's monitor, the same lock the
        // editor-listener variant takes.
        synchronized (editorClosedSignal) {
          editorClosedSignal.exit();
        }
      }
    };
    return listener;
  }
  
  private IEditorListener createEditorListener(final SecondaryLoop editorClosedSignal) {
    IEditorListener listener = new IEditorListener() {
      // Ends the wait on any document close in this editor; whichDocument is not compared with the
      // awaited name.
      public void documentClosed(Editor inEditor, Document whichDocument) {
        synchronized (editorClosedSignal) {
          editorClosedSignal.exit();
        }
      }
      
      public void documentOpened(Editor inEditor, Document whichDocument) {
        // not needed here
      }   
    };
    return listener;
  }

  public void waitForWindows(MTextClient client) throws OperationFailedException {
    // With no open windows there is nothing to wait for, and entering the loop would block with no
    // later removal event to end it.
    if (getWindowCount(client) == 0)
      return;
    // No parent component is given here, unlike waitForEditor and waitForWindow.
    SecondaryLoop editorClosedSignal = ExtendedEventQueue.createSecondaryLoop(null);
    final SecondaryLoop editorClosedSignalFinal = editorClosedSignal;
    final MTextClient clientFinal = client;
    WindowListListener listener = new WindowListListener() {
      @Override
      public void windowAdded(WindowList sender, IEditorWindow window) {
        // nothing to do
      }

      @Override
      public void windowFocused(WindowList sender, IEditorWindow window) {
        // nothing to do
      }

      @Override
      public void windowRemoved(WindowList sender, IEditorWindow window) {
        // The count is read again on every removal, so the loop ends only when the last window
        // goes; for example, three windows need three removals.
        if (getWindowCount(clientFinal) == 0)
          editorClosedSignalFinal.exit();
      }

      @Override
      public void windowUpdated(WindowList sender, IEditorWindow window) {
        // nothing to do
      }
    };
    
    addWindowListListener(listener);
    editorClosedSignal.enter();
    removeWindowListListener(listener);        
  }
  
  public PreviewWindow showPreviewWindow(final ShowWindowConfiguration configuration,
      DocumentName documentName, IPreview preview, boolean reuse, MTextClient client)
      throws OperationFailedException {
    // Reuse scans the registered windows in order and takes the first PreviewWindow whose document
    // name equals the requested one. It replaces that window's preview, focuses it, shows its
    // errors and switches its client, and no new window is built.
    if (reuse) {
      int cnt = getWindowCount();
      for (int i = 0; i < cnt; ++i) {
        IEditorWindow wnd = getWindow(i);
        if (wnd instanceof PreviewWindow) {
          PreviewWindow previewWindow = (PreviewWindow) wnd;
          if (previewWindow.getDocumentName().equals(documentName)) {
            previewWindow.setPreview(documentName, preview);
            previewWindow.setFocus();
            previewWindow.showErrors();
            previewWindow.setMTextClient(client);
            return previewWindow;
          }
        }
      }
    }
    final SwingPreviewWindow window = new SwingPreviewWindow(this, configuration.getDocumentUserInformation(),
        client);
    window.setPreview(documentName, preview);
    window.setApiConfiguration(configuration.getApiConfiguration());
    
    // Built as a Runnable so the Swing components are created and shown through SwingUIUpdate.
    // Frames get DO_NOTHING_ON_CLOSE, so closing is left to the window's own handling. Internal
    // frames are packed only after being made visible, and errors are shown last, once the window
    // is on screen.
    Runnable r = new Runnable() {
      public void run() {
        RootPaneContainer container = acquireRootPaneContainer(configuration);
        RootPaneContainer resultContainer = window.createUI(container);
        
        if (resultContainer instanceof JFrame)
          ((JFrame)resultContainer).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        if (resultContainer instanceof Component) {
          ((Component)resultContainer).setVisible(true);
          if (resultContainer instanceof JInternalFrame)
            ((JInternalFrame)resultContainer).pack();
          ((Component)resultContainer).requestFocusInWindow();
        }
        
        window.showErrors();
      }
    };
    try {
      // Runtime failures from modifyUI are turned into the checked OperationFailedException this
      // method declares.
      SwingUIUpdate.modifyUI(r, true, true);
    } catch (RuntimeException e) {
      throw new OperationFailedException(e);
    }
    
    return window;
  }

  /**
   * Sets the document and builds the frame on the calling thread; unlike the other overload, this
   * one does no event-thread switch.
   */
  public Editor showEditorWindow(ShowWindowConfiguration configuration, Document document,
      FolderAccessRights accessRights, MTextClient client) throws OperationFailedException {
    SwingEditor editor = createEditor(configuration.getDocumentUserInformation(), client);
    editor.setDocument(document, accessRights, true);
    setupEditorFrame(editor, configuration);
    return editor;
  }

  public Editor showEditorWindow(final ShowWindowConfiguration configuration,
      EditorActionOpenData data, MTextClient client) throws OperationFailedException {
    final SwingEditor editor = createEditor(configuration.getDocumentUserInformation(), client);
    editor.setDebugger(configuration.getDebugger());
    editor.setApiConfiguration(configuration.getApiConfiguration());
    editor.openDocument(data);
    // beginUpdate is called only when the open data asks for it; the matching end call is not made
    // in this class.
    if (data.isBeginUpdate())
      editor.beginUpdate();

    if (EventQueue.isDispatchThread()) {
      setupEditorFrame(editor, configuration);
    } else {
      try {
        // Runnable.run cannot throw a checked exception, so the failure is wrapped in
        // MTextRuntimeException. invokeAndWait reports it as InvocationTargetException, which then
        // becomes OperationFailedException below.
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            try {
              setupEditorFrame(editor, configuration);
            } catch (OperationFailedException ex) {
              throw new MTextRuntimeException("Unable to open editor.", ex); //$NON-NLS-1$
            }
          }
        });
      } catch (InterruptedException e) {
        throw new OperationFailedException(e.toString(), e);
      } catch (InvocationTargetException e) {
        throw new OperationFailedException(e.toString(), e);
      }
    }
    return editor;
  }
  
  /**
   * Turns the configuration and I/O errors of the SwingEditor constructor into
   * OperationFailedException with the same text.
   */
  private SwingEditor createEditor(DocumentUserInformationProvider user, MTextClient client) throws OperationFailedException {
    try {
      SwingEditor editor = new SwingEditor(this, user, client);
      return editor;
    } catch (ConfigurationException e) {
      throw new OperationFailedException(e.toString(), e);
    } catch (IOException e) {
      throw new OperationFailedException(e.toString(), e);
    }
  }
  
  /**
   * Frames get DO_NOTHING_ON_CLOSE and internal frames are packed before focus is requested. This
   * path, unlike the preview and document-list paths, does not call setVisible itself.
   */
  private void setupEditorFrame(SwingEditor editor, ShowWindowConfiguration configuration) throws OperationFailedException {
    RootPaneContainer container = acquireRootPaneContainer(configuration);
    RootPaneContainer resultContainer = editor.createEditorUI(container);

    if (resultContainer instanceof JFrame) {
      ((JFrame)resultContainer).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
    if (resultContainer instanceof Component) {
      if (resultContainer instanceof JInternalFrame)
        ((JInternalFrame)resultContainer).pack();
      ((Component)resultContainer).requestFocusInWindow();
    }
  }

  /**
   * Returns the configured container only when it is a RootPaneContainer; any other object, or
   * none, gives null, and createUI or createEditorUI then receive null.
   */
  protected RootPaneContainer acquireRootPaneContainer(ShowWindowConfiguration configuration) {
    RootPaneContainer container = null;
    Object obj = configuration.getContainer();
    if (obj instanceof RootPaneContainer)
      container = (RootPaneContainer) obj;
    return container;
  }
  
  public FontManager getFontManager() {
    return mFontManager;
  }
  
  /**
   * On the event thread the loop is parented to the window's native control, when that control is
   * an AWT Component. Off the event thread, or when there is no such control, the parent is null.
   */
  private void waitForWindow(final AbstractWindow window) {
    Component c = null;
    if (EventQueue.isDispatchThread()) {
      // when called from within the dispatch thread, pass the window control
      // as parent of the secondary loop
      IWindow w = window.getWindow();
      if (w != null) {
        Object nc = w.getNativeControl();
        if (nc instanceof Component)
          c = (Component) nc;
      }
    }

    
    final SecondaryLoop editorClosedSignal = ExtendedEventQueue.createSecondaryLoop(c);
    IClosingListener l = new IClosingListener() {
      public void windowClosed(IEditorWindow value) {
        editorClosedSignal.exit();
      }
    };
    window.addClosingListener(l);
    editorClosedSignal.enter();
    window.removeClosingListener(l);
  }
  
  /**
   * Hooks the window's AWT events so activation focuses and closing unregisters the editor window,
   * then adds it to the inherited window list.
   */
  void registerSwingWindow(Window window, IEditorWindow editorWindow) {
    DefaultEditorWindowListener listener = new DefaultEditorWindowListener(editorWindow);
    mWindowListeners.put(window, listener);
    window.addWindowListener(listener);
    registerWindow(editorWindow);
  }
  
  void unregisterSwingWindow(Window window, IEditorWindow editorWindow) {
    // If the window was never registered the removed listener is null, and AWT's
    // removeWindowListener does nothing for a null listener.
    DefaultEditorWindowListener listener = (DefaultEditorWindowListener) mWindowListeners.remove(window);
    window.removeWindowListener(listener);
    unregisterWindow(editorWindow);
  }
  
  void updateSwingWindow(IEditorWindow editorWindow) {
    updateWindow(editorWindow);
  }
  
  /**
   * Starts from the default job; with a non-empty name it tries every print service whose name
   * matches exactly. A failed setPrintService is ignored, so with no match or a failure the job
   * keeps its default service. Both branches return the same job object.
   */
  private PrinterJob getPrinterJob(String printerName) {
    PrinterJob job = PrinterJob.getPrinterJob();
    if (printerName != null && printerName.length() > 0) {
      PrintService[] services = PrinterJob.lookupPrintServices();
      for (int i = 0; i < services.length; ++i) {
          PrintService printService = services[i];
          if (printService.getName().equals(printerName)) {
            try {
              job.setPrintService(printService);
            } catch (PrinterException e) {
              // ignore
            }
          }
      }
      return job;
    } else {
      // default printer
      return job;
    }
  }
  
  /**
   * Wraps the preview in a PrintView on a Graphics2D printer device, then chooses a job through
   * the print dialog or by printer name. It checks that a print service exists, looks up printer
   * options by service name and prints with optional progress. PrinterAbortException becomes
   * OperationAbortedException, and any other PrinterException becomes OperationFailedException.
   */
  public void printDocumentPreview(IPreview preview, String printerName, boolean showDialog,
      boolean showProgress, String jobName) throws OperationAbortedException,
      OperationFailedException {
    IPreviewView previewView = preview.createPreviewView();

    PrinterDevice printerDevice = new Graphics2DPrinterDevice();
    PrintView pv = new PrintView(printerDevice, previewView, this.internalGetUIOptions().isSetPrinterPaperSize());

    PrintRequestAttributeSet attributes = PrintAttributes.createDefaultAttributes(preview, null);
    
    PrinterJob printerJob;
    
    if (showDialog) {
      // Job-name fallback: the given name, else the first document's name, else a fixed title; for
      // example, null with a two-document preview gives the first document's name.
      if (jobName == null && preview.getDocumentCount() > 0)
        jobName = preview.getDocument(0).getName();
      if (jobName == null)
        jobName = "M/TEXT Local Print";
      
      printerJob = PrintAttributes.showPrintDialog(null, this.internalGetUIOptions().isUseNativePrintDialog(),
                                                   jobName, attributes);
      
      // A null job from the dialog is reported as an abort, not as a failure.
      if (printerJob == null) {
        throw new OperationAbortedException();
      }
    } else {
      printerJob = getPrinterJob(printerName);
      if (jobName != null)
        printerJob.setJobName(jobName);
    }

    // Without a print service (no printer of that name, or none on this machine) nothing can be printed.
    if (printerJob.getPrintService() == null) {
      // A null printer name is shown as an empty string inside the quotes.
      String message = MessageFormat.format("No printer \"{0}\" is available.",
          new Object[] { printerName == null ? "" : printerName });
      throw new OperationFailedException(message, message);
    }
    // When no name was given, the chosen service's name is used, so the printer options below are
    // looked up under a real printer name.
    if (printerName == null || printerName.length() == 0) {
      PrintService ps = printerJob.getPrintService();
      printerName = ps.getName();
    }

    SwingLocalizator localizator = SwingLocalizator.getLocalizator(EditorComponentResource.class.getName());
    IProgress progress = null;
    // The progress display is indeterminate; it is started before printing and stopped in the
    // finally block, whether printing succeeds or throws.
    if (showProgress) {
      ProgressOptions op = new ProgressOptions(31);
      progress = new EditorProgress(null, op);
      progress.setProgressIndeterminate(true);
      progress.setMessage(localizator.getString("PRINT_PROGRESS_CAPTION"));
      progress.setCancelText(localizator.getString("PRINT_PROGRESS_CANCEL_TEXT"));
      progress.start();
    }
    try {
      // progress stays null when showProgress is false, and the print call is given null.
      PrinterConfigurationOptions printerOptions = this.internalGetPrinterOptions().getPrinter(printerName);
      pv.print(printerJob, attributes, null, printerOptions, progress);
    } catch (PrinterException e) {
      if (e instanceof PrinterAbortException) {
        throw new OperationAbortedException();
      } else {
        // A null localized message becomes empty text, so the localized error does not contain the
        // word null.
        String message = e.getLocalizedMessage();
        if (message == null)
          message = "";
        throw new OperationFailedException(MessageFormat.format(
            "Document \"{0}\" could not be printed ({1})", new Object[] {
                preview.getDocument(0).getName(), e.getMessage() }), localizator.formatString(
            "ERROR_PRINTING_FAILED", new Object[] { preview.getDocument(0).getName(), message }), e);
      }
    } finally {
      if (progress != null)
        progress.stop();
    }

    // Reached only when printing returned without an exception.
    pv.dispose();
  }
  
  @Override
  public IHelpSystemProvider getHelpSystem() {
    // When the help classes are missing, the error is rethrown only if components are required and
    // help is not optional. Otherwise it is logged at a lower level and a dummy provider is
    // cached, so the next call does not retry.
    if (mHelpSystemProvider == null) {
      try {
        mHelpSystemProvider = new HelpSystem();
      } catch (NoClassDefFoundError err) {
        String message = "JavaHelp component not found. " + err.toString();
        if (this.getResourceRequirements().isRequiredComponents() && (!isHelpSystemOptional())) {
          Debug.message(message, 2);
          throw err; 
        } else {
          Debug.message(message, 3);
          mHelpSystemProvider = new DummyHelpSystemProvider();
        }
      }
    }
    return mHelpSystemProvider; 
  }
  
  @Override
  DocumentListWindow createDocumentListWindow(final ShowWindowConfiguration configuration, final FolderName homeFolder, final MTextClient client, final WindowListener windowListener) throws OperationFailedException {
    CreateDocumentListWindowRunnable r = new CreateDocumentListWindowRunnable(configuration, homeFolder, client, windowListener);
    SwingUIUpdate.modifyUI(r, true, true);
    return r.getResult();
  }
  
  @Override
  void applyDocumentListWindowConfiguration(ShowWindowConfiguration configuration, DocumentListWindow window, boolean initial) {
    FolderName homeFolder = window.getHomeFolder();
    
    FolderName initialFolder = homeFolder;
    FolderOrigin initialFolderType = FolderOrigin.physical;
    StartupFolder opt = internalGetUIOptions().getStartupFolder();
    if (opt != null) {
      switch (opt) {
      case previous: {
        String lastFolderName = this.getUIOptions().getLastFolderName();
        if (lastFolderName != null && lastFolderName.length() > 0) {
          initialFolder = FolderName.fromPath(lastFolderName);
          initialFolderType = null;
        }
        break;
      }
      case postbox:
        initialFolder = null;
        initialFolderType = FolderOrigin.postbox;
        break;
      case groupbox:
        initialFolder = null;
        initialFolderType = FolderOrigin.groupbox;
        break;
      default:
        break;
      }
    }

    // Without an API initialFolder, the startup-folder choice is applied only on the initial call;
    // a later call leaves the current folder as it is.
    boolean applyInitialFolder = initial;
    
    Configuration apiConfiguration = configuration.getApiConfiguration();
    if (apiConfiguration != null) {
      String cfgInitialFolder = (String) apiConfiguration.get("initialFolder");
      if (cfgInitialFolder != null) {
        if ("home".equals(cfgInitialFolder)) {
          initialFolder = homeFolder;
          initialFolderType = FolderOrigin.physical;
          applyInitialFolder = true;
        } else if ("postbox".equals(cfgInitialFolder)) {
          initialFolder = null;
          initialFolderType = FolderOrigin.postbox;
          applyInitialFolder = true;
        } else if ("groupbox".equals(cfgInitialFolder)) {
          initialFolder = null;
          initialFolderType = FolderOrigin.groupbox;
          applyInitialFolder = true;
        } else {
          if (cfgInitialFolder.startsWith("documentsearchtree")) {
            initialFolder = FolderName.fromPath(cfgInitialFolder.substring("documentsearchtree".length()));
            initialFolderType = FolderOrigin.documenttree;
          } else {
            initialFolder = FolderName.fromPath(cfgInitialFolder);
            initialFolderType = FolderOrigin.physical;
          }
          applyInitialFolder = true;
        }
      }
    }
    
    if (applyInitialFolder) {
      // When the chosen folder cannot be set, the window is given null folder and null origin.
      if (!window.setCurrentFolder(initialFolder, initialFolderType)) {
        window.setCurrentFolder(null, null);
      }
    }

    // Passed through unchanged from the API configuration; it is set on every call, even when no
    // folder is applied.
    if (apiConfiguration != null) {
      window.setEditorOpenerUserData(apiConfiguration.get("editorOpenerUserData"));
    }
  }
  
  public WidgetFactory getWidgetFactory() {
    // Building the factory calls getHelpSystem, so the first call here can raise that method's
    // NoClassDefFoundError.
    if (mWidgets == null)
      mWidgets = new SwingWidgetFactory(this.getLocale(), this.getDialogConfiguration(), getHelpSystem());
    return mWidgets;
  }
  
  public void waitForDocumentListWindow(DocumentListWindow documentListWindow) {
    waitForWindow(documentListWindow);
  }
  
  /**
   * Forwards AWT window activation to focusWindow and window closing to unregisterWindow for the
   * editor window it was made for; all other events are ignored.
   */
  class DefaultEditorWindowListener implements WindowListener {
    IEditorWindow mWindow;
    
    public DefaultEditorWindowListener(IEditorWindow window) {
      mWindow = window;
    }
    
    public void windowActivated(WindowEvent e) {
      focusWindow(mWindow);
    }

    public void windowClosed(WindowEvent e) {
      unregisterWindow(mWindow);
    }

    public void windowClosing(WindowEvent e) {
      // nothing to do
    }

    public void windowDeactivated(WindowEvent e) {
      // nothing to do
    }

    public void windowDeiconified(WindowEvent e) {
      // nothing to do
    }

    public void windowIconified(WindowEvent e) {
      // nothing to do
    }

    public void windowOpened(WindowEvent e) {
      // nothing to do
    }
    
  }
  
  /**
   * Creates a document-list window when run through SwingUIUpdate. Because run cannot throw a
   * checked exception, an OperationFailedException is stored and rethrown later by getResult on
   * the caller's thread.
   */
  private class CreateDocumentListWindowRunnable implements Runnable {
    private SwingDocumentListWindow mResult;
    private OperationFailedException mException;
    private final ShowWindowConfiguration mConfiguration;
    private final FolderName mHomeFolder;
    private final MTextClient mClient;
    private final WindowListener mWindowListener;

    public CreateDocumentListWindowRunnable(final ShowWindowConfiguration configuration, final FolderName homeFolder,
        final MTextClient client, final WindowListener windowListener) {
      mConfiguration = configuration;
      mHomeFolder = homeFolder;
      mClient = client;
      mWindowListener = windowListener;
    }
    
    SwingDocumentListWindow getResult() throws OperationFailedException {
      if (mException != null)
        throw mException;
      // No stored exception and no result means doRun never finished, which getResult reports as
      // an abort.
      if (mResult == null)
        throw new OperationAbortedException();
      return mResult;
    }
    
    public void run() {
      try {
        doRun();
      } catch (OperationFailedException e) {
        mException = e;
      }
    }
    
    public void doRun() throws OperationFailedException {
      SwingDocumentListWindow window = new SwingDocumentListWindow(SwingUI.this, mConfiguration.getDocumentUserInformation(), mClient);
      
      RootPaneContainer container = acquireRootPaneContainer(mConfiguration);
      RootPaneContainer resultContainer = window.createUI(container);
      
      // Only a JFrame container gets the caller's WindowListener; other containers are shown
      // without it.
      if (resultContainer instanceof JFrame) {
        ((JFrame)resultContainer).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        ((JFrame)resultContainer).addWindowListener(mWindowListener);
      }
      if (resultContainer instanceof Component) {
        ((Component)resultContainer).setVisible(true);
        ((Component)resultContainer).requestFocusInWindow();
      }
      
      // The home folder must be set first, because applyDocumentListWindowConfiguration reads it
      // from the window.
      window.setHomeFolder(mHomeFolder);
      applyDocumentListWindowConfiguration(mConfiguration, window, true);
      
      // Assigned only after every setup step has succeeded, so an earlier failure leaves the
      // result null.
      mResult = window;
    }
  }
}
