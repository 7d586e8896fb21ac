package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.InvalidCommandNestingException;
import de.dorrevia.mtext.editor.model.InvalidMTextCommandException;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.SearchOptions;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.dialog.DocumentProperties;
import de.dorrevia.mtext.editor.ui.dialog.IBausteinDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.ImportFileDialogCallback;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent,
        IFavouritesLoadedListener
{
  /**
   * The editor input which abstracts the mtext component.
   */
  private EditorInput mEditorInput;
  
  /**
   * The search dialog if it has already been constructed.
   */
  private ISearchDialog mSearchDialog;
  
  /**
   * Search dialog listener.
   */
  private ISearchDialogListener mSearchDialogListener;

  /**
   * Cached previous document version.
   */
  private DocumentVersion mPreviousVersion;
  
  /**
   * Current GUI options.
   */
  EditorOptions mOptions;

  private <T extends ImageInfo> T checkImage(T image)
  {
    // With no image given, the element of a selected block or inline image view is used. The
    // result can still be null.
    if (image == null)
    {
      Caret caret = getCaret();
      Selection sel = caret.getSelection();
      if (sel != null)
      {
        Selectable view = sel.getSelectedObject();
        if (view != null && view instanceof ImageView)
        {
          return (T) ((ImageView) view).getElement();
        }
        else if (view != null && view instanceof InlineImageView)
        {
          return (T) ((InlineImageView) view).getElement();
        }
      }
    }
    return image;
  }

  @SuppressFBWarnings("SECPTI")
  private void importAttachmentFile(PropertyValues selected) throws OperationFailedException
  {
    String url = selected.getValue(DocumentSectionProperty.ATTACHMENT_URL);
    // Only file: URLs are imported. Any other value, or null, leaves the property unchanged
    // without error.
    if (url != null && url.startsWith("file:"))
    {
      try
      {
        File importFile = new File(new URI(url));
        InputStream data = new FileInputStream(importFile);
        String attachmentName = importFile.getName();
        importAttachment(selected, data, null, attachmentName);
      }
      catch (URISyntaxException e)
      {
        throw new OperationFailedException("Failed to import '" + url + "'. " + e.getMessage(), formatMessage(
                "IMPORT_ERROR", url) + "\n" + e.getLocalizedMessage(), e);
      }
      catch (IOException e)
      {
        throw new OperationFailedException("Failed to import '" + url + "'. " + e.getMessage(), formatMessage(
                "IMPORT_ERROR", url) + "\n" + e.getLocalizedMessage(), e);
      }
    }
  }

  private String importAttachment(PropertyValues selected, InputStream data, String serviceId,
      String attachmentName) throws OperationFailedException
  {
    String imageName = null;
    try
    {
      // A non-empty service id prefixes the name, for example "svc" and "a.png" give "svc/a.png".
      // The embedded name returned then replaces the attachment URL.
      if (serviceId != null && serviceId.length() > 0)
      {
        attachmentName = serviceId + "/" + attachmentName;
      }
      imageName = getDocument().addToEmbeddedImages(attachmentName, data);
      selected.setValue(DocumentSectionProperty.ATTACHMENT_URL, imageName);
    }
    catch (IOException e)
    {
      throw new OperationFailedException("Failed to import '" + attachmentName + "'. " + e.getMessage(),
          MessageFormat.format("Error importing \"{0}\" ", attachmentName), e);
    }
    return imageName;
  }

  abstract ImportFileDialogCallback getImportFileDialogCallback();

  private void performDocumentPropertiesDialog() throws OperationFailedException
  {
    Document doc = getDocument();
    setMetadataViolationBlacklist(doc);
    if (doc != null)
    {
      DocumentProperties props = new DocumentProperties(doc);
      // Changes are written back and the view refreshed only if the dialog was confirmed and
      // something changed.
      if (getDialogFactory().showDocumentPropertiesDialog(getWindow(), getUI().getOptionStorage(), props,
          getGlobalSettings(), getServerSideProvider().getDocumentVersions(doc.getName()), getVersionListCallback(),
          doc.isProtected(), getServerSideProvider()) && props.hasChanges())
      {
        props.writeToDocument(doc);
        performRefresh(true, null);
      }
    }
  }

  private void performShowVersionsDialog() throws OperationFailedException
  {
    Document doc = getDocument();
    setMetadataViolationBlacklist(doc);
    if (doc != null)
    {
      DocumentProperties props = new DocumentProperties(doc);
      // Unlike the properties dialog, a confirmed versions dialog writes back without checking for
      // changes and without a refresh.
      if (getDialogFactory().showVersionsDialog(getWindow(), getUI().getOptionStorage(), props,
          getServerSideProvider().getDocumentVersions(doc.getName()), getVersionListCallback(), doc.isProtected()))
      {
        props.writeToDocument(doc);
      }
    }
  }

  /**
   * Throws when no earlier version is known. With exactly one stored version, that version itself
   * becomes the diff base.
   */
  private void performPreviousVersionDiff() throws OperationFailedException
  {
    Document doc = getDocument();
    DocumentName name = doc.getName();
    IPreview preview = null;
    determinePreviousVersion(name);
    if (mPreviousVersion != null)
    {
      preview = getUI().prepareDocumentDiff(this, name, mPreviousVersion, getDocumentSourceContent(),
          getUserInformation(), getMTextClient());
      showPreviewWindow(name, preview);
    }
    else
    {
      throw new OperationFailedException("The document does not have multiple versions yet. ",
          formatMessage("MESSAGE_NO_PREVIOUS_VERSION"));
    }
  }

  /**
   * Determines the previous document version if not already set.
   *
   * @throws OperationFailedException
   */
  private void determinePreviousVersion(DocumentName name) throws OperationFailedException
  {
    if (mPreviousVersion == null)
    {
      DocumentVersion versions[] = getServerSideProvider().getDocumentVersions(name);
      int length = versions.length;
      if (length > 1)
      {
        mPreviousVersion = versions[length - 2];
      }
      else if (length > 0)
      {
        mPreviousVersion = versions[length - 1];
      }
    }
  }

  /**
   * Executes a bookmark search. A String is used as search string, an Integer as number of
   * repetitions. If data is null, the search starts from the cursor and shows confirmations.
   *
   * @param data null, search string or repetition count
   */
  public int performSearchBookmark(Object data, boolean requestFocus)
  {
    if (mSearchDialog == null)
    {
      setupSearchDialog();
    }
    int count = 0;
    SearchDialogOptions opt = new SearchDialogOptions();
    opt.setFontStyle(128);
    opt.setFontStyleMask(128);
    opt.setSearchFromCursor(data == null);
    opt.setShowConfirmation(data == null);
    String search = "";
    int repeat = 1;
    if (data instanceof String)
    {
      search = (String) data;
    }
    else if (data instanceof Integer)
    {
      repeat = ((Integer) data).intValue();
    }
    for (int i = 0; i < repeat; ++i)
    {
      count = mSearchDialogListener.search(search, opt);
      if (count == 0)
      {
        break;
      }
    }
    if (requestFocus)
    {
      requestFocus();
    }
    return count;
  }

  /**
   * Searches for the specified string. If the search dialog has not been set up yet and null is
   * passed, the search dialog is shown instead.
   *
   * @param value null or search string
   */
  private void performSearchString(String value)
  {
    if (mSearchDialog == null)
    {
      setupSearchDialog();
      if (value == null)
      {
        performSearchDialog();
        return;
      }
    }
    mSearchDialog.searchString(value);
  }

  private void performSearchAgain()
  {
    performSearchString(null);
  }

  private void performSearchDialog()
  {
    if (mSearchDialog == null)
    {
      setupSearchDialog();
    }
    // A selection containing any control character other than tab, such as a line break, is not
    // used to prefill the dialog.
    String selection = getCaret().getSelectionText();
    for (int i = 0; i < selection.length(); i++)
    {
      char c = selection.charAt(i);
      if (c < 32 && c != '\t')
      {
        selection = "";
      }
    }
    mSearchDialog.show(selection);
  }

  private void setupSearchDialog()
  {
    mSearchDialogListener = createSearchDialogListener();
    mSearchDialog = getDialogFactory().newSearchDialog(getWindow());
    mSearchDialog.addSearchListener(mSearchDialogListener);
  }

  private ISearchDialogListener createSearchDialogListener()
  {
    return new ISearchDialogListener()
    {
      protected SearchOptions createSearchOptions(SearchDialogOptions options)
      {
        Caret caret = getCaret();
        int docStart = 0;
        int docCursor = caret.getDocumentPosition();
        int docEnd = getDocument().getLength();
        return options.createSearchOptions(docStart, docEnd, docCursor);
      }

      @Override
      public int replace(String searchString, String replaceString, SearchDialogOptions options)
      {
        Caret caret = getCaret();
        int oldSelStart = caret.getSelectionStart();
        int oldSelEnd = caret.getSelectionEnd();
        // Position where a wrapped replace-all has to stop: the active end for backward search,
        // the active start for forward search.
        int breakAt = options.isBackwardSearch() ? caret.getActivePositionEnd() : caret.getActivePosition();
        // The caret is moved in front of the current selection (or just past it when searching
        // backwards), so the next search finds the selected match again and it can be replaced.
        if (caret.getSelectionLength() != 0)
        {
          if (options.isBackwardSearch())
          {
            caret.setDocumentPosition(oldSelEnd + 1, Drift.BOTTOM);
          }
          else
          {
            caret.setDocumentPosition(oldSelStart, Drift.BOTTOM);
          }
        }
        Document document = getDocument();
        boolean replaceAll = options.isReplaceAll();
        int replaceCounter = 0;
        int result = 0;
        getUndoManager().beginUpdate();
        boolean lastTime = false;
        boolean originalFromCursor = options.isSearchFromCursor();
        boolean again = false;
        // Runs at most one wrap-around per call, tracked by lastTime. Results are 0 for no match,
        // 1 for a match whose deletion is allowed, and 2 for a protected match, which is selected
        // but never replaced.
        do
        {
          again = replaceAll;
          SearchOptions searchOptions = createSearchOptions(options);
          // Every search after the first continues from the caret, whatever the dialog setting
          // was. The original setting is restored only before asking to wrap.
          options.setSearchFromCursor(true);
          result = searchInternal(document, searchString, searchOptions);
          if (result != 0)
          {
            int selStart = caret.getSelectionStart();
            int selEnd = caret.getSelectionEnd();
            int selLen = caret.getSelectionLength();
            // Make sure to avoid endless loops.
            if (lastTime && replaceAll)
            {
              if (options.isBackwardSearch() ? selStart < breakAt : selEnd > breakAt)
              {
                break;
              }
            }
            // Without replace-all, the first match is only selected. It is replaced only if it is
            // the selection the user already had.
            boolean selectIsSame = (oldSelStart == selStart && oldSelEnd == selEnd) || replaceAll;
            int replaceLen = selLen;
            if (result == 1 && selectIsSame)
            {
              document.replaceWord(selStart, selLen, replaceString, true);
              replaceLen = replaceString.length();
              ++replaceCounter;
            }
            if (options.isBackwardSearch())
            {
              searchOptions.setStart(selStart);
            }
            else
            {
              // The look-ahead continues after the inserted text so that the replacement itself is
              // not found again. Example: a 3-character match at 10 replaced by 5 characters gives
              // start 15.
              searchOptions.setStart(selStart + replaceLen);
            }
            // Break loop if no further match has been found
            if (!replaceAll && selectIsSame)
            {
              result = searchInternal(document, searchString, searchOptions);
              if (result == 0)
              {
                if (lastTime)
                {
                  again = false;
                }
                else
                {
                  again = repeatSearch(options);
                  lastTime = true;
                }
              }
            }
          }
          else
          {
            again = false;
            if (!lastTime)
            {
              options.setSearchFromCursor(originalFromCursor);
              again = repeatSearch(options);
              lastTime = true;
            }
          }
        }
        while (again);
        if (replaceAll && replaceCounter != 0)
        {
          showReplaceFinishedMessage(replaceCounter);
        }
        else if (result == 0)
        {
          showSearchFinishedMessage(searchString);
        }
        mSearchDialog.activate();
        // The undo manager groups all replacements of this call, so a replace-all is undone in one
        // step.
        getUndoManager().endUpdate();
        getUndoManager().newUndoLevel();
        return result;
      }

      @Override
      public int search(String text, SearchDialogOptions options)
      {
        Document document = getDocument();
        boolean lastTime = false;
        boolean showNotFoundMessage = true;
        boolean again;
        int result;
        do
        {
          again = false;
          SearchOptions searchOptions = createSearchOptions(options);
          result = searchInternal(document, text, searchOptions);
          if (result == 0)
          {
            if (lastTime)
            {
              again = false;
            }
            else
            {
              again = repeatSearch(options);
              // If the user declines the wrap, the extra "not found" message is suppressed.
              if (!again && options.isSearchFromCursor())
              {
                showNotFoundMessage = false;
              }
              lastTime = true;
            }
          }
          else
          {
            // A hit resets lastTime so that a later miss can offer the wrap-around again.
            lastTime = false;
          }
        }
        while (again);
        if (result == 0 && options.isShowConfirmation() && showNotFoundMessage)
        {
          showSearchFinishedMessage(text);
          mSearchDialog.activate();
        }
        return result;
      }

      /**
       * Repeats search with adapted start index that reenables finding an occurrence in the forward or backward direction, if it is wrapped around.
       *
       * @return true, if search shall be repeated
       */
      protected boolean repeatSearch(SearchDialogOptions options)
      {
        if (!options.isSearchFromCursor())
        {
          return false;
        }
        if (!options.isShowConfirmation())
        {
          return false;
        }
        if (showSearchLimitReached(options.isBackwardSearch()))
        {
          if (options.isBackwardSearch())
          {
            getCaret().moveDocumentEnd(false);
          }
          else
          {
            getCaret().moveDocumentStart(false);
          }
          return true;
        }
        else
        {
          return false;
        }
      }

      private int searchInternal(Document document, String text, SearchOptions searchOptions)
      {
        // pos holds the start of the match in X and its end in Y. The caret is left at the far end
        // in search direction, so the next search continues past this match.
        Point pos = document.findString(text, searchOptions);
        if (pos != null)
        {
          if (searchOptions.isBackwards())
          {
            getCaret().setDocumentPosition(pos.getX(), Drift.BOTTOM);
          }
          else
          {
            getCaret().setDocumentPosition(pos.getY(), Drift.BOTTOM);
          }
          getCaret().setSelection(pos.getX(), pos.getY(), true);
          return document.isOperationAllowed(pos.getX(), pos.getY(), DocumentOperation.DELETE, null) ? 1 : 2;
        }
        else
        {
          getCaret().clearSelection();
          return 0;
        }
      }

      public void cancelFilter()
      {
        // ignore cancel
      }

      public void close()
      {
        getCaret().clearSelection();
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  IBausteinDialogListener createBausteinDialogListener()
  {
    return new IBausteinDialogListener()
    {
      public void addModelsToFavourites(IWindow parent, IResourceInfoList models)
      {
        performAddModelsToFavourites(parent, models);
      }
    };
  }

  /**
   * Adds selected text components as favourites.
   */
  protected void performAddModelsToFavourites(IWindow parent, IResourceInfoList models)
  {
    if (getEditorInput().copyModelsToClipboard(models))
    {
      getDialogFactory().showAddSelectedAsFavouriteDialog(parent, getOptionStorage(), getResourceProvider(),
          getFavourites(), true, createFavouritesDialogListener(), getUserInformation().getCurrent());
    }
  }

  /**
   * Shows model search dialog and implements the
   * {@link IEditorWindow#showModelSearchDialog(FolderName, Locale, String, String[])}
   * method.
   */
  public IResourceInfoList showModelSearchDialog(FolderName base, Locale locale, String initialFilter,
      String[] searchTreeRoot) throws OperationFailedException
  {
    ModelSearchDialogExecution r = new ModelSearchDialogExecution(base, initialFilter, searchTreeRoot, locale);
    // An exception raised inside the dialog execution is stored there and rethrown on this
    // caller's thread.
    SwingUIUpdate.modifyUI(r, true);
    if (r.getException() != null)
    {
      throw r.getException();
    }
    else
    {
      return r.getResult();
    }
  }

  /**
   * Displays a dialog for searching and inserting models.
   *
   * @throws OperationFailedException
   */
  private Boolean performInsertModelDialog() throws OperationFailedException
  {
    FolderName base = getDocument().getBase();
    Locale locale = getExplainLocale();
    InsertionPointRules ipRules;
    try
    {
      ipRules = getCurrentInsertionPointRules(locale);
    }
    catch (ProviderException e)
    {
      throw new OperationFailedException(e);
    }
    Caret caret = getCaret();
    prepareModelSearchDialog(base, locale, mOptions.isFavouritesEnabled(), null, getBausteinSearchFolderRoot(),
        getBausteinSearchFolderSelection(), ipRules, getDocument().getSingletons(caret.getDocumentPosition()));
    // Only execute result 1 leads to insertion. Any other result returns FALSE.
    if (mBausteinSearchDialog.execute() == 1)
    {
      IResourceInfoList selected = mBausteinSearchDialog.getResult();
      ArrayList modelNames = new ArrayList();
      for (int i = 0; i < selected.getCount(); i++)
      {
        IResourceInfo info = selected.getInfo(i);
        modelNames.add(formatModelLine(info));
      }
      return (Boolean) internalPerformAction(EditorAction.INSERT_MODELS, modelNames);
    }
    else
    {
      return Boolean.FALSE;
    }
  }

  private String formatModelLine(IResourceInfo info)
  {
    String name = info.getProjectRelativeName();
    DocumentName ref;
    // The base is kept only for models found through a reference, and only while the option to
    // insert without base is off.
    if (info.isFromReference() && !mOptions.isInsertModelWithoutBase())
    {
      ref = new DocumentName(info.getBase(), name);
    }
    else
    {
      ref = new DocumentName(name);
    }
    return ref.toReference();
  }

  private EditorExplainResult performInsertModels(List modelNames) throws OperationFailedException
  {
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
    Document document = getDocument();
    // Snapshot of the document taken before insertion. It is used to restore the content if the
    // models turn out to be invalid at this position.
    CharArrayReaderWriter safeCopy = new CharArrayReaderWriter();
    saveDocument(safeCopy, false);
    UndoManager um = document.getUndoManager();
    um.beginUpdate();
    int[] positions;
    try
    {
      progress.start();
      EditorInput.InsertModelsResult imr = getEditorInput().insertModels(modelNames);
      positions = imr.getPositions();
      // Model indexes are kept because the character positions shift when the document is
      // refreshed. Positions are recomputed from the current model list after each change.
      int[] models = document.getModelIndexes(positions, false);
      List<MTextFormatException> errors = performRefresh(true, models);
      List currentModels = document.getModelPositions(false);
      for (int i = 0; i < models.length; i++)
      {
        Point pos = (Point) currentModels.get(models[i]);
        positions[i] = pos.getX();
      }
      if (!errors.isEmpty())
      {
        boolean cannotInsertHere = false;
        for (int i = 0; i < errors.size(); i++)
        {
          MTextFormatException e = errors.get(i);
          if (e instanceof InvalidCommandNestingException)
          {
            MTextCommand cmd = ((InvalidMTextCommandException) e).getCommand();
            // Only nesting errors on table, row, cell, text frame or MOV commands reject the
            // insertion. Other refresh errors are ignored here.
            if (MTextCommand.TABLE.equals(cmd) || MTextCommand.ROW.equals(cmd) || MTextCommand.CELL.equals(cmd) ||
                MTextCommand.TEXTFRAME.equals(cmd) || MTextCommand.MOV.equals(cmd))
            {
              cannotInsertHere = true;
              break;
            }
          }
        }
        if (cannotInsertHere)
        {
          // The grouped undo entry is dropped and the snapshot merged back, so the failed
          // insertion leaves no trace before the error is thrown.
          um.dropLastUndo();
          mergeExplainResult(document, safeCopy.toReader(), -1, false, null, null);
          String message;
          String localized;
          if (modelNames.size() == 1)
          {
            message = "Model " + modelNames.get(0) + " cannot be inserted at this position.";
            localized = formatMessage("CANNOT_INSERT_MODEL", modelNames.get(0));
          }
          else
          {
            message = "The selected models cannot be inserted at this position.";
            localized = formatMessage("CANNOT_INSERT_MODELS");
          }
          throw new OperationFailedException(message, localized);
        }
      }
      // An automatically inserted paragraph break in front of the first model is removed again
      // unless that paragraph is model-aligned and as long as deleting backwards is allowed there.
      // Positions are then refreshed because they all moved by one.
      if (imr.isEnterInserted() && positions.length > 0)
      {
        ParagraphProperties props = document.getParagraphProperties(positions[0]);
        if (!Boolean.TRUE.equals(props.getModelAligned()))
        {
          if (document.isOperationAllowed(positions[0], DocumentOperation.DELETE_BACKWARDS, null))
          {
            document.delete(false, positions[0] - 1, 1, true);
            currentModels = document.getModelPositions(false);
            for (int i = 0; i < models.length; i++)
            {
              Point pos = (Point) currentModels.get(models[i]);
              positions[i] = pos.getX();
            }
          }
        }
      }
    }
    finally
    {
      um.endUpdate();
      progress.stop();
      safeCopy.close();
    }
    EditorExplainResult result = null;
    try
    {
      result = performExplain(positions, false);
    }
    finally
    {
      // If explaining did not position the caret (including when it threw), the caret is moved
      // past the inserted models, but not while the editor is closing.
      if ((result == null || !result.isCaretPositionUpdated()) &&
          positions.length > 0 && !isClosing())
      {
        getEditorInput().skipModels(positions[0], positions.length);
      }
    }
    return result;
  }

  /**
   * Deletes the document, optionally after user confirmation.
   *
   * @param confirmationDialog if true, the confirmation dialog will be shown
   * @throws OperationFailedException
   */
  private void performDeleteDocument(boolean confirmationDialog) throws OperationFailedException
  {
    // Protected documents are rejected before the user is asked for confirmation.
    if (getDocument().isProtected())
    {
      throw new OperationFailedException("Cannot delete readonly document.", formatMessage("ERROR_DELETE_READONLY_DOCUMENT",
          getDocument().getName().getName()));
    }
    if (confirmationDialog)
    {
      if (!yesNoConfirm(formatMessage("CONFIRM_DELETE_DOCUMENT", new String[]
      {getDocument().getName().getName()}), "confirmdeletedocument.htm", 8))
      {
        throw new OperationAbortedException();
      }
    }
    // The extension is told that the deletion comes from the GUI before the window is disposed.
    IEditorExtension edExtension = getEditorExtension();
    if (edExtension != null)
    {
      edExtension.setDeleteInGUI(this, true);
    }
    dispose();
  }

  /**
   * Deletes the current model.
   *
   * @throws OperationFailedException
   */
  private void performDeleteCurrentModel() throws OperationFailedException
  {
    mEditorInput.checkDeleteSelection(false, true, false);
  }

  private void performInsertTableRow(boolean insertBefore) throws OperationFailedException
  {
    // Each table operation reports failure through its return value, which is turned into an
    // OperationFailedException with a localized message.
    if (!getEditorInput().insertTableRow(insertBefore))
    {
      String message = "Cannot insert table row at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_INSERT_TABLE_ROW"));
    }
  }

  private void performInsertTable(Point size) throws OperationFailedException
  {
    if (!getEditorInput().insertTable(size))
    {
      String message = "Cannot insert table at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_INSERT_TABLE"));
    }
  }

  private void performDeleteTable() throws OperationFailedException
  {
    if (!getEditorInput().deleteTable())
    {
      String message = "Cannot delete table at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_DELETE_TABLE"));
    }
  }

  private void performInsertTableColumn(boolean insertBefore) throws OperationFailedException
  {
    if (!getEditorInput().insertTableColumn(insertBefore))
    {
      String message = "Cannot insert table column at current position.";
      throw new OperationFailedException(message, formatMessage("ERROR_INSERT_TABLE_COL"));
    }
  }

  private void performDeleteTableColumn() throws OperationFailedException
  {
    if (!getEditorInput().deleteTableColumn())
    {
      String message = "Table column at current position cannot be removed.";
      throw new OperationFailedException(message, formatMessage("ERROR_DELETE_TABLE_COL"));
    }
  }

  private void performDeleteTableRow() throws OperationFailedException
  {
    if (!getEditorInput().deleteTableRow())
    {
      String message = "Table row at current position cannot be removed.";
      throw new OperationFailedException(message, formatMessage("ERROR_DELETE_TABLE_ROW"));
    }
  }
}
