package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentModifiedListener;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.SpellcheckerRunnable;
import de.dorrevia.mtext.editor.ui.dialog.IFontDialog;
import de.dorrevia.mtext.editor.ui.dialog.ITableDialog;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import de.dorrevia.mtext.util.misc.NamedThread;
import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base window for one document. It opens and closes documents, keeps action enablement in line
 * with the access rights, and runs editor actions either directly or through a background queue.
 */
public abstract class Editor extends AbstractWindow
  implements IEditorWindow, IProgressParent, IFavouritesLoadedListener
{
  /**
   * Thread to run asynchronous action queue.
   *
   */
  private class AsyncActionQueueThread extends NamedThread
  {
    private final ActionQueue mQueue;

    AsyncActionQueueThread(ActionQueue queue)
    {
      super();
      mQueue = queue;
      setDaemon(true);
    }

    public void run()
    {
      ActionQueue.Action action;
      while ((action = mQueue.pop()) != null)
      {
        try
        {
          // This calls internalPerformAction directly, so queued actions skip the enabled check
          // and the operation-in-progress check that performAction applies.
          internalPerformAction(action.getEditorAction(), action.getData());
        }
        catch (OperationFailedException e)
        {
          // A failing action is only logged. The loop goes on with the next queued action.
          Debug.reportException("Async action failed.", e);
        }
      }
    }
  }
  EditorView mEditorView;
  private EditorInput mEditorInput;

  private Ruler mHorzRuler;
  private VerticalRuler mVertRuler;

  private IFontDialog mFontDialog;
  private ITableDialog mTableDialog;
  // Rechtschreibpruefung run
  private SpellcheckerRunnable mSpellcheck;
  private Recorder mRecorder;
  private Document mLastConfigured = null;

  private final ActionQueue mAsyncActions = new ActionQueue();
  private AsyncActionQueueThread mAsyncActionsThread;

  /**
   * Access rights this document has been opened with.
   *
   */
  protected FolderAccessRights mAccessRights;
  Map mFontNameAliases;

  private StyleListUpdater mStyleListUpdater;
  private DocumentModifiedListener mModifiedListener = new DocumentModifiedListener()
  {
    public void documentModified(Document document, boolean modified)
    {
      updateActions();
    }
  };

  private SpellcheckerEngine mSpellcheckerEngine;

  // Document Status Methods
  // stores all selected models
  private ArrayList<ResourceInfo> mDoneModels;
  private ResourceInfo mOnCloseDoneModel;
  private boolean mModelParagraphEditing;

  /**
   * The old document is closed before the new one is set. If closing throws, the new document is
   * never set and the exception propagates.
   */
  public final void setDocument(Document document, FolderAccessRights rights,
    final boolean showDialog) throws OperationFailedException
  {
    Document oldDocument = getDocument();
    DocumentName oldName = null;
    if (oldDocument != null)
    {
      oldName = oldDocument.getName();
      try
      {
        // The last argument is true when the same document is being set again.
        fireDocumentClosed(oldDocument, showDialog, document == oldDocument);
      }
      catch (final OperationFailedException e)
      {
        // Only open error dialog for error here...
        if (e.isShowError())
        {
          errorMessage(e.getLocalizedMessage(), "errorclosingdocument.htm", e
            .getMessageType());
          // The error dialog has already been shown, so the flag is cleared to keep callers from
          // showing it a second time.
          e.setShowError(false);
        }
        throw e;
      }
    }
    internalSetDocument(document, rights);
    if (document != null)
    {
      fireDocumentOpened(document, document == oldDocument);
      // This fires whenever a document replaces any previous one, not only when the same document
      // is reopened.
      if (oldName != null)
      {
        fireOnDocumentReopen(oldName, document.getName());
      }
    }

  }

  /**
   * Moves listeners and per-document state to the new document. A null document leaves no rights
   * and skips spellcheck, done models and action setup.
   */
  void internalSetDocument(Document document, FolderAccessRights rights)
  {
    Document prev = getDocument();
    if (prev != null)
    {
      // The previous document must be detached, or it would keep triggering undo and updateActions
      // callbacks here.
      prev.getUndoManager().removeUndoManagerListener(mUndoListener);
      prev.removeDocumentModifiedListener(mModifiedListener);
      disposeAutoSaveThread();
    }
    if (document != mLastConfigured)
    {
      // Document has been changed. Force reconfigure of view.
      mLastConfigured = null;
    }
    if (document == null)
    {
      mAccessRights = AccessRights.NO_RIGHTS;
      return;
    }
    mAccessRights = rights;
    document.getUndoManager().addUndoManagerListener(mUndoListener);
    document.addDocumentModifiedListener(mModifiedListener);

    // Starten des Rechtschreibpruefungsthreads
    if (mSpellcheck != null)
    {
      // At most one spellcheck runs at a time. The old one is terminated before a new one is
      // created for this document.
      mSpellcheck.terminate();
      mSpellcheck = null;
    }
    // mSpellcheckerEngine must be set before any document is assigned.
    if (mSpellcheckerEngine.isInitialized())
    {
      mSpellcheck = new SpellcheckerRunnable(document, mSpellcheckerEngine);
      // Initialization of spelling engine can be slow - to not block
      // UI which document is being opened, initialize engine outside 
      // UI thread.
      Runnable r = new Runnable()
      {
        public void run()
        {
          Thread spellingThread = new Thread(null, mSpellcheck, "Editor Background Worker - Spellcheck");
          spellingThread.setDaemon(true);
          // The spellcheck thread runs one step below the priority of the thread that starts it.
          spellingThread.setPriority(spellingThread.getPriority() - 1);
          spellingThread.start();
        }
      };
      EventQueue.invokeLater(r);
    }
    else
    {
      // Without an initialized engine, online spelling is switched off so the document does not
      // expect spellcheck results.
      document.setOnlineSpelling(false);
    }

    document.setAllowParagraphEditing(mModelParagraphEditing);

    // Lade alle Model-Beschreibungen f√ºr das geladene Dokument
    loadDoneModels(document);

    // Setting up the bookmark listener
    setupBookmarkListener(document);

    boolean removeDoc = mAccessRights
      .isPermissionGranted(AccessPermission.REMOVE_DOCUMENTS);
    boolean printDoc = mAccessRights
      .isPermissionGranted(AccessPermission.PRINT_DOCUMENTS);
    enableAction(EditorAction.PRINT, null, printDoc);
    enableAction(EditorAction.PRINT_DIALOG, null, printDoc);
    enableAction(EditorAction.PRINT_REMOTE, null, printDoc);
    enableAction(EditorAction.PREVIEW, null, printDoc);
    enableAction(EditorAction.PDF_EXPORT, null, printDoc);
    enableAction(EditorAction.PRINT_LOCAL_OMS, null, printDoc);
    // The document-structure actions always start disabled for a newly set document.
    enableAction(EditorAction.EXPLAIN_IN_DOCUMENT_STRUCTURE, null, false);
    enableAction(EditorAction.DELETE_IN_DOCUMENT_STRUCTURE, null, false);
    enableAction(EditorAction.RESOLVE_IN_DOCUMENT_STRUCTURE, null, false);
    enableAction(EditorAction.RESOLVE_ALL_IN_DOCUMENT_STRUCTURE, null, false);
    // Deleting needs both the REMOVE_DOCUMENTS right and an unprotected document.
    enableAction(EditorAction.DELETE_DOCUMENT, null, removeDoc
      && !document.isProtected());
    // Signature insertion is decided once, for position 0, and is not re-checked per caret
    // position here.
    boolean maySign = document.isOperationAllowed(
      0,
      DocumentOperation.INSERT_SIGNATURE, null);
    final EditorAction [] actions =
    {
      EditorAction.INSERT_SIGNATURE, EditorAction.INSERT_SIGNATURE_DIALOG
    };
    for (EditorAction action: actions)
    {
      enableAction(action, null, maySign);
    }

  }

  abstract void setupBookmarkListener(Document document);
  
  // Method for loading done and onClose models
  private void loadDoneModels(Document document)
  {
    mDoneModels = new ArrayList<ResourceInfo>();
    mOnCloseDoneModel = null;
    ArrayList<ResourceInfo> allDoneModels = new ArrayList<ResourceInfo>();
    String state = document.getUserDefinedProperties().getProperty(
      "Metadata.State");
    if (state != null && state.length() > 0)
    {
      try
      {
        // Get all done models that exist for current document state
        getResourceProvider().listResources(allDoneModels, document.getBase(),
          KernelConstants.formatDoneModelNamePrefix(state),
          ResourceType.MODEL, null, true, getUI().getLocale());
        // Sort list according to name
        Collections.sort(allDoneModels, new Comparator<ResourceInfo>()
          {
            public int compare(ResourceInfo o1, ResourceInfo o2)
            {
              return o1.getName().getName().compareTo(o2.getName().getName());
            }
          }
        );

        // Remove duplicate named models.
        HashMap<String, DocumentName> included = new HashMap<String, DocumentName>();
        for (ResourceInfo resourceInfo: allDoneModels)
        {
          DocumentName currentFullName = resourceInfo.getFullName();
          String name = currentFullName.getName();
          if (included.containsKey(name))
          {
            DocumentName previous = included.get(name);
            FolderName previousBase = previous.getFolderName().getProjectFolder();
            FolderName currentBase = currentFullName.getFolderName().getProjectFolder();
            // Same-named models from different projects are dropped without a message. Only
            // same-project clashes are logged.
            if (previousBase.equals(currentBase))
            {
              Debug.message(MessageFormat.format(
                "Two done models with the same name found in the same " +
                "project. Only \"{0}\" will be used, \"{1}\" will be discarded.",
                previous, currentFullName), 3);
            }
          }
          else
          {
            mDoneModels.add(resourceInfo);
            included.put(name, currentFullName);
          }
        }
      }
      catch (ProviderException e)
      {
        // After a provider failure the list may be partly filled. The on-close lookup and the UI
        // update still run on whatever was added.
        Debug.reportException("Failed to read done model list", e);
      }
      String onClose = KernelConstants.formatOnCloseModelName(state);
      for (int i = 0; i < mDoneModels.size(); i++)
      {
        ResourceInfo modelInfo = mDoneModels.get(i);
        DocumentName modelName = modelInfo.getName();
        if (modelName.getName().equals(onClose))
        {
          mOnCloseDoneModel = modelInfo;
          // The on-close model is kept apart from the shown list. Only the first match is taken.
          mDoneModels.remove(i);
          break;
        }
      }
    }
    showDoneModelsUI(mDoneModels);
  }

  abstract void showDoneModelsUI(List<ResourceInfo> doneModels);

  /**
   * Return the caret of the underlying edit control.
   *
   * @return The caret.
   */
  public Caret getCaret()
  {
    return mEditorInput.getCaret();
  }

  public FontManager getFontManager()
  {
    return getUI().getFontManager();
  }

  private void performFontDialog()
  {
    // The dialog is created lazily and reused. It is re-initialized on every call with the current
    // insertion font.
    if (mFontDialog == null)
    {
      mFontDialog = getDialogFactory().newFontDialog(getWindow(),
        isWorkbenchMode());
    }
    mFontDialog.initialize(getGlobalSettings(), mFontNameAliases,
      getCaret().getInsertionFont());
    if (mFontDialog.execute() == 1)
    {
      ExtendedFontInformation font = mFontDialog.getResult();
      setSelectionFont(font);
    }
  }

  private void performInsertTableDialog() throws OperationFailedException
  {
    if (mTableDialog == null)
    {
      mTableDialog = getDialogFactory().newTableDialog(getWindow());
    }
    if (mTableDialog.execute() == 1)
    {
      // X holds the column count and Y the row count. A zero in either means no table is inserted.
      Point p = new Point(mTableDialog.getColumnCount(), mTableDialog
        .getRowCount());
      if (p.getX() > 0 && p.getY() > 0)
      {
        performInsertTable(p);
      }
    }
  }

  /**
   * Set the paragraph style of the selected text.
   *
   * @param styleName The name of the style.
   */
  private void setSelectionStyle(String styleName)
  {
    Document document = getDocument();
    ParagraphStyle style = document.getStyle(styleName);
    if (style != null)
    {
      Caret caret = getCaret();
      // The updater is reset before the style changes. An unknown style name changes nothing.
      mStyleListUpdater.reset();
      caret.setSelectionStyle(style);
    }
  }

  /**
   * Set the character font of the selected text.
   *
   * @param font The font.
   */
  private void setSelectionFont(ExtendedFontInformation font)
  {
    Caret caret = getCaret();
    Iterator it = caret.getActiveRangeIterator();
    while (it.hasNext())
    {
      Point range = (Point) it.next();
      getDocument().setFontAt(
        range.getX(),
        range.getY(),
        font,
        0xfef & (4095 - font.getUndefinedAttributes()), true);
    }
    caret.setInsertionFont(font);
  }

  /**
   * Set/reset an attribute (bold, italic, ...)
   *
   * @param attribute A Font attribute.
   * @see FontInformation#clearStyles(int)
   */
  private void setSelectionFontAttribute(int attribute)
  {
    Caret caret = getCaret();

    Document document = getDocument();
    FontInformation font = caret.getInsertionFont();

    // The toggle state comes from the insertion font, not the selected text. Every range then gets
    // the same new state.
    if ((font.getStyle() & attribute) > 0)
    {
      font.clearStyles(attribute);
    }
    else
    {
      font.setStyles(attribute);
    }

    Iterator it = caret.getActiveRangeIterator();
    while (it.hasNext())
    {
      Point range = (Point) it.next();
      document.setFontAt(range.getX(), range.getY(), font, attribute, true);
    }
    caret.setInsertionFont(font);

    // bookmark attribute
    if (attribute == 128)
    {
      refreshBookmarkList(document);
    }
  }

  private void performInsertNamedBookmark()
  {
    final Caret caret = getCaret();
    // The position is taken before the dialog opens, so it refers to the selection at the time of
    // the call.
    int pos = caret.isSomethingSelected() ?
        caret.getSelectionStart() : caret.getDocumentPosition();
    StringBuffer bookmarkName = new StringBuffer();
    if (getDialogFactory().inputQuery("isertnamedbookmarkdialog.htm", getWindow(),
      formatMessage("BOOKMARK_NAME_DIALOG_TITLE"),
      formatMessage("BOOKMARK_NAME_DIALOG_TEXT"), bookmarkName))
    {
      if (bookmarkName.length() > 0)
      {
        final Document document = getDocument();
        // The attribute change and the bookmark insert form one undo step. endUpdate runs even if
        // either throws.
        document.getUndoManager().beginUpdate();
        try
        {
          setSelectionFontAttribute(128);
          FontData font = getFontManager().getFont(caret.getInsertionFont());
          font = font.getModifiedStyle(128, 0);
          document.insertNamedBookmark(pos, bookmarkName.toString(), font, true);
        }
        finally
        {
          document.getUndoManager().endUpdate();
        }
      }
    }
  }

  private void setSelectionFontName(String name)
  {
    Caret caret = getCaret();
    FontInformation font = caret.getInsertionFont();
    String previousFont = font.getMTextName();
    // If the name is unchanged, the ranges are not rewritten, but the insertion font is still set
    // again.
    if (previousFont == null || !previousFont.equals(name))
    {
      // mFontNameAliases must be non-null here. A name without an alias is used as given.
      String fontName = (String) mFontNameAliases.get(name);
      if (fontName == null)
      {
        fontName = name;
      }
      font.setFontNames(fontName, fontName, name);
      font.clearStyles(512);
      font.setDensity(0);
      Iterator it = caret.getActiveRangeIterator();
      while (it.hasNext())
      {
        Point range = (Point) it.next();
        getDocument().setFontAt(range.getX(), range.getY(), font,
          512, true);
      }
    }
    caret.setInsertionFont(font);
  }

  private void setSelectionFontSize(Number size)
  {
    Caret caret = getCaret();
    FontInformation font = caret.getInsertionFont();
    double previousSize = font.getPointSize();
    double newSize = size.doubleValue();
    // A size of zero or below is ignored completely, and the insertion font is left alone.
    if (newSize <= 0)
    {
      return;
    }
    font.setPointSize(newSize);
    // Line spacing and density are reset even when the size is unchanged. Only the rewrite of the
    // ranges depends on the size changing.
    font.setLineSpacing(0);
    font.setDensity(0);
    if (previousSize <= 0 || previousSize != newSize)
    {
      Iterator it = caret.getActiveRangeIterator();
      while (it.hasNext())
      {
        Point range = (Point) it.next();
        getDocument().setFontAt(range.getX(), range.getY(), font, 0, true);
      }
    }
    caret.setInsertionFont(font);
  }

  void setAlignment(ParagraphAlign alignment)
  {
    getCaret().setSelectionAlignment(alignment);
  }

  public AbstractRuler getHorizontalRuler()
  {
    return mHorzRuler;
  }

  void setHorizontalRuler(Ruler value)
  {
    mHorzRuler = value;
  }

  VerticalRuler getVerticalRuler()
  {
    return mVertRuler;
  }

  void setVerticalRuler(VerticalRuler value)
  {
    if (mVertRuler != null)
    {
      // The listener is moved from the old ruler to the new one so that only the current ruler
      // reports changes.
      mVertRuler.removeVerticalRulerListener(getVerticalRulerListener());
    }
    mVertRuler = value;
    if (value != null)
    {
      mVertRuler.addVerticalRulerListener(getVerticalRulerListener());
      if (mEditorView != null)
      {
        // The current insertion positions are pushed right away so the new ruler matches the view
        // without waiting for the next caret move.
        mEditorViewListener.insertionPointPositionsChanged(mEditorView,
          mEditorView.getInsertionPointPositions());
      }
    }
  }

  public ActionQueue.Action performActionAsync(EditorAction action, Object data)
  {
    boolean recording = isRecording();
    if (recording && action.isRecordable())
    {
      mRecorder.recordPerformActionAsync(action, data);
    }
    // The lock makes sure only one consumer thread is started, however many callers push at the
    // same time.
    synchronized (mAsyncActions)
    {
      if (mAsyncActionsThread == null)
      {
        mAsyncActionsThread = new AsyncActionQueueThread(mAsyncActions);
        mAsyncActionsThread.start();
      }
    }
    ActionQueue.Action result = mAsyncActions.push(action, data);
    if (recording && action.isRecordable())
    {
      // leaveMethod closes the recording opened above. It runs only when recording is on and the
      // action is recordable.
      mRecorder.leaveMethod();
    }
    return result;
  }

  abstract void safePerformAction(final AbstractUIAction action, final Object data);

  public Object performAction(EditorAction action, Object data)
    throws OperationFailedException
  {
    // In MLE mode the operation-in-progress check is skipped.
    return performAction(action, data, !isMleMode());
  }

  public void performUIThreadAction(final EditorAction action, final Object data,
    final boolean checkOperationInProgress)
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          // Failures are reported here and never thrown to the caller of performUIThreadAction.
          performAction(action, data, checkOperationInProgress && !isMleMode());
        }
        catch (OperationFailedException e)
        {
          if (e.isShowError())
          {
            Debug
              .reportException("Operation failed. (" + action.toString() + ")", e);
            errorMessage(e.getLocalizedMessage(), "unknownerror.htm", e
              .getMessageType());
          }
        }
        catch (Exception ex)
        {
          Debug.reportException("Operation failed. (" + action.toString() + ")",
            ex);
          String msg = ex.getLocalizedMessage();
          if (msg == null)
          {
            // Some exceptions have no message, so toString() keeps the error dialog from being
            // empty.
            msg = ex.toString();
          }
          errorMessage(msg, "unknownerror.htm");
        }
      }
    };
    SwingUIUpdate.modifyUI(r, false, true);
  }

  public Object performAction(EditorAction action, Object data,
    boolean checkOperationInProgress)
    throws OperationFailedException
  {
    return performAction(action, data, checkOperationInProgress, false);
  }

  public Object performAction(EditorAction action, Object data,
    boolean checkOperationInProgress, boolean force)
    throws OperationFailedException
  {
    // Each action first restores the permanent status message and replaces any transient one.
    setStatusMessage(getPermanentStatusMessage());
    if (checkOperationInProgress && isEditorUpdating())
    {
      getEditorInput().beep();
      // Diese Variante wird nur in der Nachricht der Exception
      // niedergelegt.
      throw new OperationAbortedException(
          "Operations in progress, cannot perform action. ",
          formatMessage("ERROR_OPERATION_IN_PROGRESS"));
    }
    // force skips the enabled check. A disabled action returns null, the same as an action whose
    // result is null.
    if (force || isActionEnabled(action, data))
    {
      Object result = internalPerformAction(action, data);
      // This runs only after internalPerformAction returns normally.
      afterPerformAction(action, data, result);
      return result;
    }
    return null;
  }

  private boolean isEditorUpdating()
  {
    Document document = getDocument();
    if (isUpdating() || (document != null && document.isUpdating()))
    {
      return true;
    }
    return false;
  }

  boolean isOperationInProgress()
  {
    // In MLE mode this is always false, which matches performAction skipping the check there.
    if (isEditorUpdating() && !isMleMode())
    {
      return true;
    }
    return false;
  }

  abstract void afterPerformAction(final EditorAction action, final Object data,
    final Object result);
  
}
