/*
 * Shows the documents of one folder and turns list actions into operations on the selected
 * documents, run through the server-side provider and the UI. performAction is the entry point: it
 * resets the status message and then dispatches on the action's numeric ident to a private or
 * abstract perform method. The concrete subclass supplies the widget side through abstract hooks
 * such as getSelectedDocuments, findDocument, locateDocument and enableAction. The window keeps
 * the current and home folders, the list options, the last search and a status bar. Changing
 * folders runs that folder's autoexec procedure and then re-enables actions from the folder's
 * access rights. Extension listeners found at construction are called before each document opens
 * and are unregistered on dispose.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.DocumentListContext;
import de.dorrevia.mtext.api.editor.DocumentListExtensionListener;
import de.dorrevia.mtext.api.editor.DocumentListExtensionServiceProvider;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;
import de.dorrevia.mtext.editor.ui.dialog.DocumentProperties;
import de.dorrevia.mtext.editor.ui.dialog.IBausteinDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.IChangeUserPasswordDialog;
import de.dorrevia.mtext.editor.ui.dialog.IConfigurationDialog;
import de.dorrevia.mtext.editor.ui.dialog.ICuaInfoDialog;
import de.dorrevia.mtext.editor.ui.dialog.IImportDialog;
import de.dorrevia.mtext.editor.ui.dialog.IMessageDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISaveAsDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.util.context.ContextException;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Base class whose subclass supplies the dialogs, tree, list and status widgets. This class keeps
 * the folder, search, option and update state and performs the server operations.
 */
public abstract class DocumentListWindow extends AbstractWindow implements IEditorWindow
{
   /**
    * Project set as the base of the temporary document that list printing and preview build.
    */
   private static final String DOC_LIST_PRINT_PROJECT = "Configuration";
   /**
    * Model name from which each model line of the temporary print document is built, prefixed with
    * '#'.
    */
   private static final String DOC_LIST_PRINT_MODEL = "S$LDIR";
   /**
    * Document name, under the target folder, given to the temporary document built from the list
    * for printing and preview.
    */
   private static final String TMP_DOC_NAME = "$$TMP";

   /**
    * Key of the sub-storage, below the UI option storage, that DocumentListOptions are loaded from
    * and stored to.
    */
   static final String OPTION_STORAGE_NAME = "list";

   /**
    * List options; loaded in the constructor, replaced by setOptions and written back by
    * performSaveOptions.
    */
   private DocumentListOptions mOptions;

   /**
    * Folder the list shows. Only setCurrentFolder assigns it, so it is null until the first call.
    */
   private FolderName mCurrentFolder;

   /**
    * Fallback used by getTargetFolder. It is taken from the first physical folder passed to
    * setCurrentFolder unless setHomeFolder has set it first.
    */
   private FolderName mHomeFolder;

   /**
    * Origin of mCurrentFolder. Only the physical origin lets getTargetFolder return the current
    * folder and enables IMPORT. The window context reports other origins by their enum name.
    */
   private FolderOrigin mCurrentFolderOrigin;

   /**
    * Created on the first performSearch and reused afterwards; its listener records the text and
    * options of each search.
    */
   private ISearchDialog mSearchDialog;

   /**
    * Options of the last search run from the search dialog. Because repeatSearch changes this same
    * object, a wrap-around also clears its search-from-cursor flag.
    */
   private SearchDialogOptions mLastSearchOptions;

   /**
    * Text of the last search. performSearchAgain reruns the search only when both this and
    * mLastSearchOptions are non-null.
    */
   private String mLastSearchName;

   /**
    * Filter dialog: a search dialog set to type 0, created on the first performFilter and reused
    * afterwards.
    */
   private ISearchDialog mFilterDialog;

   /**
    * Nesting counter for beginUpdate and endUpdate. isUpdating is true while it is above zero, so
    * every begin needs a matching end.
    */
   private int mUpdating;

   /**
    * CUA info dialog, created on first use and given fresh data before each display.
    */
   private ICuaInfoDialog mCuaInfoDialog;
 
   /**
    * May be null. The setters that check it then do nothing, and getStatusMessage returns an empty
    * string.
    */
   private IDocumentListStatusBar mStatusBar;

   /**
    * Last total count shown, or -1 when it is not known or counts are hidden.
    * updateSelectedDocumentCount reuses it instead of counting again.
    */
   private int mDocumentCount = -1;

   /**
    * Object passed unchanged to the TONIC EditorOpener when it opens or creates documents.
    */
   private Object mEditorOpenerUserData;

   /**
    * Used to store and pass flags for the repeated import attempts of
    * multiple documents.
    */
   private static class ImportOptions
   {
      /**
       * Fixed for one import run. It is true when more than one file was chosen, and then an
       * existing name leads to the multi-choice overwrite dialog instead of a yes/no question.
       */
      private final boolean mMultipleFiles;
      /**
       * Starts at ASK, so the first file shows the import query. The resolution chosen there then
       * decides how the later files are named.
       */
      private IImportDialog.MultipleNamesResolution mMultipleNamesResolution = IImportDialog.MultipleNamesResolution.ASK;
      /**
       * Name entered in the last import query. It is reused unchanged for every following file
       * while the resolution is SAME_FOR_ALL.
       */
      private String mPreviousName;
      /**
       * Whether imported documents are opened in an editor after creation; set from the import
       * query.
       */
      private boolean mOpen;
      /**
       * Tri-state, null until the multi-file overwrite dialog returns one of the two codes that
       * set it. TRUE then overwrites every later existing name without asking, and FALSE skips
       * each of them.
       */
      private Boolean mOverwriteAll;

      public ImportOptions(boolean multipleFiles)
      {
         mMultipleFiles = multipleFiles;
      }

      public IImportDialog.MultipleNamesResolution getMultipleNamesResolution()
      {
         return mMultipleNamesResolution;
      }

      public void setMultipleNamesResolution(IImportDialog.MultipleNamesResolution multipleNamesResolution)
      {
         mMultipleNamesResolution = multipleNamesResolution;
      }

      public boolean isOpen()
      {
         return mOpen;
      }

      public void setOpen(boolean open)
      {
         mOpen = open;
      }

      public boolean isMultipleFiles()
      {
         return mMultipleFiles;
      }

      public String getPreviousName()
      {
         return mPreviousName;
      }

      public void setPreviousName(String previousName)
      {
         mPreviousName = previousName;
      }

      public Boolean getOverwriteAll()
      {
         return mOverwriteAll;
      }

      public void setOverwriteAll(Boolean overwriteAll)
      {
         mOverwriteAll = overwriteAll;
      }
   }

   /**
    * Result of the import file dialog: the chosen files and the chosen format. The format may be
    * null or ALL_FILES, and importFile then works out the format for each file separately.
    */
   static class FileDialogSelection
   {
      private final File[] mFile;
      private final ExportFileFormat mFormat;

      public FileDialogSelection(File[] file, ExportFileFormat format)
      {
         mFile = file;
         mFormat = format;
      }

      ExportFileFormat getFormat()
      {
         return mFormat;
      }

      File[] getFiles()
      {
         return mFile;
      }
   }

   /**
    * Stays null when no extension service provider exists. Otherwise it is filled once by
    * registerExtensionListeners and read on open and dispose.
    */
   private ArrayList<DocumentListExtensionListener> mExtensionListeners;

   /**
    * Loads the list options from the "list" sub-storage and then registers extension listeners.
    * Both run inside this constructor, before any subclass constructor body runs.
    */
   DocumentListWindow(DialogFactory dialogFactory, UI ui,
         DocumentUserInformationProvider userInformation, MTextClient client)
   {
      super(dialogFactory, ui, userInformation, client);
      mOptions = new DocumentListOptions();
      loadOptions(getOptionStorage());
      registerExtensionListeners();
   }

   @Override
   void dispose() throws OperationFailedException {
      // Extensions are unregistered while the window still exists, before the superclass disposes
      // it.
      unregisterExtensionListeners();
      super.dispose();
   }   

   private void loadOptions(OptionStorage stg)
   {
      mOptions.load(stg);
   }

   /**
    * Listener given to the list UI: each list update schedules a fresh total and selection count
    * in the status bar.
    */
   MTextDocumentListUI.DocumentListUpdatedListener createDocumentListUpdatedListener()
   {
      return new MTextDocumentListUI.DocumentListUpdatedListener()
         {
            @Override
            public void documentListUpdated()
            {
               showDocumentCount();
            }
         };
   }

   @Override
   public void close(boolean showDialog) throws OperationFailedException
   {
      // Goes through performAction, so closing also resets the status message first; showDialog
      // becomes the action data.
      performAction(DocumentListAction.CLOSE, showDialog);
   }

   /**
    * Resets the status bar to the permanent message, then switches on action.getIdent(). Only the
    * open idents (8, 9, 10) and the active help ident (34) return a value. Every other ident,
    * including an unknown one, returns null. For print, remote print, program and active-help
    * idents, checkParamType validates the data before the cast.
    */
   public Object performAction(DocumentListAction action, Object data) throws OperationFailedException
   {
      setStatusMessage(getPermanentStatusMessage());

      switch (action.getIdent())
      {
         case 6:
            performClose();
            break;
         case 5:
            // Null data counts as true; any other data must be a Boolean, or the cast throws.
            performExit(getUI(), data==null?true:((Boolean)data).booleanValue());
            break;
         case 7:
            performHelp((String)data);
            break;
         case 11:
            performSaveAs();
            break;
         case 12:
            performRename();
            break;
         case 19:
            // Ident 19 removes the selected folder when the folder tree has focus and deletes the
            // selected documents otherwise.
            if (isFolderTreeFocused())
            {
               performRemoveFolder(data);
            }
            else
            {
               performDelete();
            }
            break;
         case 20:
            performDelete();
            break;
         case 1:
            performNew();
            break;
         case 8:
            // Returns the editor that shows the given open data, or null for a TONIC document.
            return performOpen((EditorActionOpenData)data);
         case 9:
            // A null array means the current selection. The returned array has one slot per
            // document, null where no editor was obtained.
            return performOpenSelected((IDocumentInformation[])data, false);
         case 10:
            return performOpenSelected((IDocumentInformation[])data, true);
         case 24:
            performSearch();
            break;
         case 26:
            performFilter();
            break;
         case 33:
            cancelFilter();
            break;
         case 25:
            performSearchAgain();
            break;
         case 18:
            performRefresh();
            break;
         case 14:
            performNewFolder(data);
            break;
         case 15:
            performRemoveFolder(data);
            break;
         case 35:
            performCopy();
            break;
         case 17:
            performExport();
            break;
         case 16:
            performImport();
            break;
         case 21:
            checkParamType(action, data, PrintCommandParameters.class);
            performPreview((PrintCommandParameters)data);
            break;
         case 22:
            checkParamType(action, data, PrintCommandParameters.class);
            // Without parameters, whether the print dialog appears follows the UI print option.
            // With explicit parameters, no dialog is shown.
            performPrint((PrintCommandParameters)data, data==null?getUI().internalGetUIOptions().isPrintWithDialog():false);
            break;
         case 23:
            checkParamType(action, data, PrintCommandParameters.class);
            performPrint((PrintCommandParameters)data, true);
            break;
         case 31:
            performPreviewDocument();
            break;
         case 28:
            checkParamType(action, data, PrintCommandParameters.class);
            // Unlike ident 22, the UI print option applies here even when parameters are given.
            performPrintDocument((PrintCommandParameters)data, getUI().internalGetUIOptions().isPrintWithDialog());
            break;
         case 30:
            checkParamType(action, data, PrintCommandParameters.class);
            performPrintDocument((PrintCommandParameters)data, true);
            break;
         case 29:
            checkParamType(action, data, RemotePrintConfiguration.class);
            performRemotePrint((RemotePrintConfiguration)data);
            break;
         case 27:
            checkParamType(action, data, ProgramExecutionData.class);
            // Programs run in getTargetFolder, which is the home folder when the current folder is
            // not physical.
            performExecuteProgram(getTargetFolder(), (ProgramExecutionData)data);
            break;
         case 32:
            performCuaInfoDialog();
            break;
         case 36:
            performShowDocumentList(null);
            break;
         case 37:
            performFocusMenu();
            break;
         case 2:
            performExecuteProcedure((ExecuteProcedureActionData)data, false);
            break;
         case 3:
            performExecuteProcedure((ExecuteProcedureActionData)data, true);
            break;
         case 13:
            performAbout();
            break;
         case 38:
            performDocumentPropertiesDialog();
            break;
         case 39:
            performConfigurationDialog();
            break;
         case 40:
            performChangeUserPassword();
            break;
         case 41:
            performUnlock();
            break;
         case 34:
            checkParamType(DocumentListAction.ACTIVE_HELP, data, ActiveHelpExecutionData.class);
            // Returns the explain result from the active help to the caller.
            return performActiveHelp((ActiveHelpExecutionData)data);
         case 42:
            performShowPopupMenu();
            break;
         default:
      }
      return null;
   }

   /**
    * Does nothing on an empty selection. Otherwise it confirms with a message naming the single
    * document or giving the count. Each document is unlocked on the server and its information
    * reloaded. A failed reload is only logged, so the remaining documents are still unlocked.
    */
   private void performUnlock() throws OperationFailedException
   {
      IDocumentInformation[] documents = getSelectedDocuments();
      if (documents.length == 0)
      {
         return;
      }
      String confirmMessage;
      if (documents.length == 1)
      {
         confirmMessage = formatMessage("UNLOCK_CONFIRM_MESSAGE", documents[0].getName().getName());
      }
      else
      {
         confirmMessage = formatMessage("UNLOCK_MULTIPLE_CONFIRM_MESSAGE", documents.length);
      }

      if (!yesNoConfirm(confirmMessage, "confirmunlockselecteddocuments.htm", 8))
      {
         return;
      }

      // An exception from unlockDocument leaves the failed document and all later ones locked.
      IServerSideProvider ssp = getServerSideProvider();
      for (int i = 0; i < documents.length; i++)
      {
         ssp.unlockDocument(documents[i].getName());
         try
         {
            documents[i].reload();
         }
         catch (MTextCommonException e)
         {
            Debug.message("Failed to refresh document information. " + e.toString(), 3);
         }
      }
   }

   /**
    * Does nothing unless the server supports password changes. Each round creates a new dialog. An
    * execute result other than 1 ends the loop without changes. A failed change shows the error
    * and opens the dialog again, so the loop ends only after a successful change or a non-1
    * result.
    */
   private void performChangeUserPassword() throws OperationFailedException
   {
      boolean supported = getServerSideProvider().isChangeUserPasswordSupported();
      if (supported)
      {
         boolean cont = true;
         while (cont)
         {
            try
            {
               IChangeUserPasswordDialog mPasswdDialog = getDialogFactory().newChangeUserPasswordDialog(getWindow(), getServerSideProvider());
               if (mPasswdDialog.execute() == 1)
               {
                  char[] oldPassword = mPasswdDialog.getOldPassword();
                  char[] newPassword = mPasswdDialog.getNewPassword();
                  // The char arrays from the dialog are turned into Strings for the provider call.
                  getServerSideProvider().changeUserPassword(String.valueOf(oldPassword), String.valueOf(newPassword));
                  cont = false;
               }
               else
               {
                  cont = false;
               }
            }
            catch (OperationFailedException ex)
            {
               Debug.message("Operation failed. (ChangeUserPassword)", 2);
               Debug.message(ex.getLocalizedMessage(), 2);
               errorMessage(ex.getLocalizedMessage(), "unknownerror.htm", ex.getMessageType());
               cont = true;
            }
         }
      }
   }

   /**
    * Builds an empty Document named folder/document, with a dummy user, a new SwingFontManager for
    * the default font and the configured local encoding. The properties dialog uses it only to
    * carry embedded objects and user-defined properties. Building the folder name can throw
    * InvalidFolderNameException.
    */
   private Document createDocument(String folder, String document) throws ContextException,
     IOException, InvalidFolderNameException
   {
      UI ui = UI.getInstance();
      GlobalSettings globalSettings = ui.getGlobalSettings(getMTextClient());
      FontManager fontManager = new SwingFontManager();
      DocumentUserInformationProvider user = new DummyUserInformationProvider();
      DocumentName documentName = new DocumentName(new FolderName(folder), document);
      FontData defaultFont = fontManager.getFont(ui.getDefaultFont());
      String localEncoding = ui.getConfiguration().getEncoding();
      return new Document(user, documentName, defaultFont, globalSettings, localEncoding);
   }

   /**
    * Shows one properties dialog per selected document, in turn. For each one it reloads the
    * information, opens the document on the server, and copies its embedded objects and
    * user-defined properties into a scratch Document. The document is closed again before the
    * dialog shows. If reading fails with an IO or context error, the failure is logged and the
    * dialog still opens with a null document.
    */
   private void performDocumentPropertiesDialog() throws OperationFailedException
   {
      IDocumentInformation documents[] = getSelectedDocuments();
      for (int i=0; i<documents.length; i++)
      {
         try
         {
            // A failed reload is only logged; the dialog then works with the information already
            // held.
            documents[i].reload();
         }
         catch (MTextCommonException e)
         {
            Debug.message("Failed to refresh document information. " + e.toString(), 3);
         }
         DocumentName documentName = documents[i].getName();
         Document document = null;
         try
         {
            EditorActionOpenData openDocument = getServerSideProvider().openDocument(documentName, null, true);
            try
            {
               FolderName project = documents[i].getProject();
               // A document without a project gets a project named "Unknown", used only to build
               // the scratch document.
               if (project == null)
               {
                  project = FolderName.fromProjectName("Unknown");
               }
               document = createDocument(project.getName(), documentName.getName());
               document.readEmbeddedObjects(openDocument.getContent());
               document.setUserDefinedProperties(openDocument.getUserDefinedProperties());
            }
            finally
            {
               // Closing in finally releases the server-side open even when building or reading
               // the scratch document throws.
               getServerSideProvider().closeDocument(documentName);
            }
         }
         catch (IOException ex)
         {
            Debug.message("Unable to read document metadata. Reason: "+ex.getMessage(), 2);
         }
         catch (ContextException ex)
         {
            Debug.message("Unable to read document metadata. Reason: "+ex.getMessage(), 2);
         }
         DocumentProperties props = null;
         props = new DocumentProperties(documents[i], document);
         getDialogFactory().showSimpleDocumentPropertiesDialog(this.getWindow(),
               getUI().getOptionStorage(),
               props,
               getUI().getGlobalSettings(getMTextClient()),
               documents[i].getDocumentVersions(),
               getVersionListCallback(), getServerSideProvider());
      }
   }

   /**
    * Loads editor options from the "editor" sub-storage and fills the dialog with UI, editor, list
    * and printer options. Only a result of 1 applies the changes: editor options are stored, list
    * options go through setOptions, and UI and printer options are set and printer options stored.
    * Any other result discards everything.
    */
   private void performConfigurationDialog()
   {
      IConfigurationDialog dialog = getDialogFactory().newConfigurationDialog(getWindow());
      UI ui = getUI();
      OptionStorage stg = ui.getOptionStorage().getSubStorage("editor");
      EditorOptions options = new EditorOptions();
      options.load(stg);
      dialog.setOptions(getUIOptions(), options, null, getOptions(), ui.getPrinterOptions());

      if (dialog.execute() == 1)
      {
         dialog.getEditorOptions().store(stg);
         setOptions(dialog.getDocumentListOptions());
         ui.setUIOptions(dialog.getUIOptions());
         ui.setPrinterOptions(dialog.getPrinterOptions());
         ui.storePrinterOptions(true);
      }
   }

   /**
    * Replaces the list options, writes them to the "list" sub-storage and reapplies them, which
    * refreshes the document count display.
    */
   public void setOptions(DocumentListOptions value)
   {
      mOptions = value.createCopy();
      mOptions.store(getOptionStorage());
      applyOptions();
   }

   abstract void performFocusMenu();
   abstract void performShowPopupMenu();

   /**
    * Package-level hook that subclasses can extend. Here it only refreshes the document count.
    */
   void applyOptions()
   {
      showDocumentCount();
   }

   /**
    * Runs later on the AWT event thread. When the total is cached (not -1) it is reused, so only
    * the selected count is read again. It does nothing while counts are hidden.
    */
   private void updateSelectedDocumentCount()
   {
      if (getOptions().isShowDocumentCount())
      {
         Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               setStatusDocumentCount(mDocumentCount==-1?getDocumentCount():mDocumentCount, getSelectedDocumentCount());
            }
         };
         EventQueue.invokeLater(r);
      }
   }

   /**
    * With counts enabled, both counts are read later on the event thread. Otherwise the field is
    * cleared at once with -1, which also resets the cached total when a status bar exists.
    */
   private void showDocumentCount()
   {
      if (getOptions().isShowDocumentCount())
      {
         Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               setStatusDocumentCount(getDocumentCount(), getSelectedDocumentCount());
            }
         };
         EventQueue.invokeLater(r);
      }
      else
      {
         setStatusDocumentCount(-1, -1);
      }
   }

   @Override
   DocumentListWindow performShowDocumentList(FolderName showFolder)
   {
      if (showFolder != null)
      {
         setCurrentFolder(showFolder, FolderOrigin.physical);
      }
      requestFocus();
      return this;
   }

   /**
    * Uses the procedure target's document as context or, when it has none, a document with an
    * empty name in the target folder.
    */
   private EditorExplainResult performActiveHelp(ActiveHelpExecutionData data) throws OperationFailedException
   {
      DocumentName currentDocument = getProcedureTarget().getDocumentName();
      if (currentDocument == null)
      {
         currentDocument = new DocumentName(getTargetFolder(), "");
      }
      return performActiveHelp(data.getBase(), currentDocument, data.getModelName());
   }

   abstract boolean isFolderTreeFocused();

   abstract boolean isDocumentListFocused();

   protected abstract void setFilterOn(DocumentListFilterCondition filterCondition);

   protected abstract void setFilterOff();

   /**
    * Creates the filter dialog once and shows it each time. Its search callback turns non-blank
    * text into a condition that matches name or description with the same text, using the dialog's
    * case and whole-word options. Blank or null text leaves the current filter unchanged.
    */
   protected void performFilter()
   {
      if (mFilterDialog == null)
      {
         mFilterDialog = getDialogFactory().newSearchDialog(getWindow());
         mFilterDialog.setDialogType(0);
         mFilterDialog.addSearchListener(new ISearchDialogListener()
         {
            @Override
            public int replace(String searchString, String replaceString, SearchDialogOptions options)
            {
               return 0;
            }

            @Override
            public int search(String text, SearchDialogOptions options)
            {
               if (text != null && ! "".equals(text.trim()))
               {
                  DocumentListFilterCondition condition = new DocumentListFilterCondition();
                  condition.setName(text);
                  condition.setDescription(text);
                  condition.setNameOrDescription(true);
                  condition.setCaseSensitive(options.isCaseSensitive());
                  condition.setWholeWords(options.isWholeWords());
                  setFilterOn(condition);
                  mFilterDialog.setFilteringOn(true);
               }
               // The callback returns -1 whether or not a filter was set.
               return -1;
            }

            @Override
            public void cancelFilter()
            {
               DocumentListWindow.this.cancelFilter();
            }

            @Override
            public void close()
            {
            }
         });
      }
      mFilterDialog.show();
   }

   /**
    * Turns the filter off in the list. The dialog's filtering flag is cleared only if the dialog
    * has been created, so this also works before any filter was set.
    */
   protected void cancelFilter()
   {
      setFilterOff();
      if (mFilterDialog != null)
      {
         mFilterDialog.setFilteringOn(false);
      }
   }

   /**
    * Reruns the last search without a dialog when both text and options are known. Otherwise it
    * opens the search dialog.
    */
   protected void performSearchAgain()
   {
      if (mLastSearchOptions != null && mLastSearchName != null)
      {
         findDocument(mLastSearchName, mLastSearchOptions);
      }
      else
      {
         performSearch();
      }
   }

   /**
    * Creates the search dialog once, without replace and filter controls. Its callback stores text
    * and options and runs findDocument. On a 0 result it lets repeatSearch offer one wrap-around;
    * a second 0 stops. After a final miss it shows the not-found message and reactivates the
    * dialog. The result of the last findDocument is returned.
    */
   protected void performSearch()
   {
      if (mSearchDialog == null)
      {
         mSearchDialog = getDialogFactory().newSearchDialog(getWindow());
         mSearchDialog.setReplaceVisible(false);
         mSearchDialog.setFilterVisible(false);
         mSearchDialog.addSearchListener(new ISearchDialogListener()
         {
            @Override
            public int replace(String searchString, String replaceString, SearchDialogOptions options)
            {
               return 0;
            }

            @Override
            public int search(String text, SearchDialogOptions options)
            {
               mLastSearchOptions = options;
               mLastSearchName = text;
               boolean lastTime = false;
               boolean again;
               int result;
               do
               {
                  // The flag is reset on each pass, so a non-zero result always ends the loop.
                  again = false;
                  result = findDocument(text, options);
                  if (result == 0)
                  {
                     // lastTime is true only right after a wrap, so at most one wrap happens per
                     // search call.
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
                  else
                  {
                     lastTime = false;
                  }
               } while (again);
               if (result == 0)
               {
                  showSearchFinishedMessage(text);
                  mSearchDialog.activate();
               }
               return result;
            }

            @Override
            public void cancelFilter()
            {
            }

            @Override
            public void close()
            {
            }
         });
      }
      // Forgets the last search every time the dialog is opened, so search-again before a new
      // search opens the dialog instead.
      mLastSearchOptions = null;
      mLastSearchName = null;
      mSearchDialog.show();
   }

   /**
    * Only a search from the cursor can wrap. If the limit dialog is confirmed, searchFromCursor is
    * cleared in place, so the repeated findDocument searches from the start or end, and true is
    * returned.
    */
   protected boolean repeatSearch(SearchDialogOptions options)
   {
      if (! options.isSearchFromCursor())
      {
         return false;
      }
      if (showSearchLimitReached(options.isBackwardSearch()))
      {
         options.setSearchFromCursor(false);
         return true;
      }
      return false;
   }

   /**
    * The message key depends on the direction. True is returned only when the dialog returns 2.
    */
   protected boolean showSearchLimitReached(boolean backwards)
   {
      String messageId;
      if (backwards)
      {
         messageId = "MESSAGE_SEARCH_START_REACHED";
      }
      else
      {
         messageId = "MESSAGE_SEARCH_END_REACHED";
      }
      IMessageDialog dlg = getDialogFactory().newMessageDialog("editorsearchlimitreached.htm",
         getWindow(),
         1,
         10);
      dlg.setMessage(formatMessage(messageId));
      dlg.setCaption(formatMessage("CONFIRM_SEARCH_LIMIT_TITLE"));
      dlg.setDefaultButton(2);
      dlg.setCancelButton(8);
      int rc = dlg.execute();
      if (rc == 2)
      {
         return true;
      }
      return false;
   }

   abstract void appendAdditionalCuaInfo(List cuaInfoList);

   /**
    * Gets the base CUA info list for argument 2, lets the subclass append entries, then shows it
    * in the reused dialog.
    */
   private void performCuaInfoDialog()
   {
      List list = AbstractCuaMap.getCuaInfoList(2, this);
      appendAdditionalCuaInfo(list);

      if (mCuaInfoDialog  == null)
      {
         mCuaInfoDialog = getDialogFactory().newCuaInfoDialog(getWindow());
      }
      mCuaInfoDialog.setData(list);
      mCuaInfoDialog.execute();
   }

   abstract int findDocument(String text, SearchDialogOptions options);

   abstract void locateDocument(DocumentName documentName);

   protected void showSearchFinishedMessage(String searchString)
   {
      // Shows the search text inside the localized not-found message.
      getDialogFactory().showMessage("documentlistsearchnotfound.htm", getWindow(),
         formatMessage("MESSAGE_SEARCH_NOT_FOUND", new Object[] { searchString } ));
   }

   protected abstract IDocumentInformation[] getDocumentList();

   /**
    * Copies the string, replacing each '*' and ';' with the fixed tokens shown; null gives an
    * empty string. Example: "a;b*" becomes "a<A3B>b<A2A>". prepareTmpPrintDocument joins fields
    * with ';', so an unreplaced ';' in a name or description would add a field to the line.
    */
   private String handleSpecialCharacters(String oldString)
   {
      StringBuffer newString = new StringBuffer();

      if (oldString != null)
      {
         for (int i = 0; i < oldString.length(); i++)
         {
            char c = oldString.charAt(i);
            switch (c)
            {
               case '*':
                  newString.append( "<A2A>");
                  break;

               case ';':
                  newString.append( "<A3B>");
                  break;

               default:
                  newString.append(c);
            }
         }
      }
      return newString.toString();
   }

   /**
    * Builds an in-memory document listing the current folder for printing. It gets initial
    * content, the Configuration base, and a SET command assigning the target folder name to *FLD.
    * Then one model line per listed document is inserted, of the form '#S$LDIR;name;description'
    * with special characters replaced. Example: document "A;1" described "x" gives
    * "#S$LDIR;A<A3B>1;x".
    */
   protected Document prepareTmpPrintDocument() throws OperationFailedException
   {
      UI ui = getUI();
      String lDir = "#" + DOC_LIST_PRINT_MODEL;
      FontData defaultFont = ui.getFontManager().getFont(ui.getDefaultFont());
      FolderName fldrName = getTargetFolder();
      Document document = new Document(getUserInformation(),
         new DocumentName(fldrName, TMP_DOC_NAME),
         defaultFont,
         ui.getGlobalSettings(getMTextClient()),
         ui.getConfiguration().getEncoding());
      document.insertInitialContent(false);
      // Reset after inserting the initial content, so the freshly built document does not start
      // out marked as modified.
      document.setModified(false);

      // The base decides which project the models and procedures of the print document are
      // resolved from.
      document.setBase(FolderName.fromProjectName(DOC_LIST_PRINT_PROJECT));

      int position = 0;
      document.insertArithmeticCommand(0, defaultFont, MTextCommand.SET,
         VariableName.newVariableName("*FLD", ""), fldrName.getName(), null, false);

      // Reads every document the subclass lists, not only the selected ones.
      IDocumentInformation[] docsInfo = getDocumentList();

      StringBuffer line = new StringBuffer();
      List models = new ArrayList();
      for (int i = 0; i < docsInfo.length; i++)
      {
         IDocumentInformation docInfo = docsInfo[i];
         line.append(lDir);
         line.append(';');
         line.append(handleSpecialCharacters(docInfo.getName().getName()));
         line.append(';');
         line.append(handleSpecialCharacters(docInfo.getDocumentDescription()));
         models.add(line.toString());
         // Cleared after each line so the buffer can be reused for the next document.
         line.delete(0, line.length());
      }
      // All model lines are inserted in one call at the position held in position.
      document.insertModels(position, defaultFont, models, false);
      return document;
   }

   /**
    * Loads the temporary list document into a prepared editor, formats a preview and prints it. A
    * non-null error list aborts with OperationAbortedException. The errors dialog shows only when
    * that list is non-empty. A null preview skips printing, and the success message is set
    * whenever nothing threw. The wait cursor is stopped in finally.
    */
   private void performPrint(PrintCommandParameters parameters, boolean showDialog) throws OperationFailedException
   {
      IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
      try
      {
         progress.start();

         Editor editor = prepareEditor();
         editor.setDocument(prepareTmpPrintDocument(), getAccessRights(), true);
         IPreview preview = editor.preparePreview();
         if (preview != null)
         {
            if (preview.getErrors() != null)
            {
               List<MTextFormatException> errors = preview.getErrors();
               if (errors != null && errors.size() > 0)
               {
                  MTextFormatException[] errorArray = errors.toArray(new MTextFormatException[errors.size()]);
                  getDialogFactory().showErrorsDialog(getWindow(), errorArray);
               }
               throw new OperationAbortedException(MessageFormat.format(
                  "Error formatting document {0} for printing.", getCurrentFolder()),
                  formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", getCurrentFolder()));
            }
            editor.print(preview, parameters, showDialog, progress);
         }
         setStatusMessage(formatMessage("MESSAGE_PRINT_LIST_SUCCESS"));
      }
      finally
      {
         progress.stop();
      }
   }

   /**
    * Same preparation as performPrint, but the formatted preview is shown in a window named after
    * the temporary document. A null preview shows nothing.
    */
   private void performPreview(PrintCommandParameters parameters) throws OperationFailedException
   {
      IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
      try
      {
         progress.start();

         Editor editor = prepareEditor();
         editor.setDocument(prepareTmpPrintDocument(), getAccessRights(), true);
         IPreview preview = editor.preparePreview();
         if (preview != null)
         {
            editor.showPreviewWindow(editor.getDocument().getName(), preview);
         }
      }
      finally
      {
         progress.stop();
      }
   }

   /**
    * Prints each selected document remotely. If a dialog is requested, a local printer is chosen
    * first; null aborts. The choice is remembered in the UI options and set as
    * *MT-SELECTED-PRINTER in a new parameter set that holds the original entries. showDialog is
    * then cleared on data, so the per-document prints do not ask again. The original parameters
    * are restored in the outer finally, including on abort.
    */
   private void performRemotePrint(RemotePrintConfiguration data) throws OperationFailedException
   {
      IDocumentInformation[] docInfos = getSelectedDocuments();
      MultiProperties originalPrintParams = getExecutionEnvironment().getPrintParams();

      try
      {
         if (data.isShowDialog())
         {
            UIOptions uiOptions = getUIOptions();
            String localPrinterName = getDialogFactory().showPrinterSelectionDialog(getWindow(),
               uiOptions.getLastSelectedOmsLocalPrinter());
            if (localPrinterName == null)
            {
               throw new OperationAbortedException(); // no local printer selected
            }
            uiOptions.setLastSelectedOmsLocalPrinter(localPrinterName);
            data.setShowDialog(false);
            MultiProperties printParams = new MultiProperties();
            if (originalPrintParams != null)
            {
                printParams.addAll(originalPrintParams);
            }
            printParams.setProperty("*MT-SELECTED-PRINTER", localPrinterName);
            getExecutionEnvironment().setPrintParams(printParams);
         }

         IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
         try
         {
            progress.start();

            for (int i = 0; i < docInfos.length; i++)
            {
               performRemotePrint(docInfos[i].getName(), data);
            }
         }
         finally
         {
            progress.stop();
         }
      }
      finally
      {
         getExecutionEnvironment().setPrintParams(originalPrintParams);
      }
      // One document gets a message with its name. Any other count, including zero, gets the
      // multiple message.
      if (docInfos.length == 1)
      {
         setStatusMessage(formatPrintSuccessMessage(docInfos[0].getName(), data));
      }
      else
      {
         setStatusMessage(formatPrintMultipleSuccessMessage(data));
      }
   }
   /**
    * Picks the message key by the destination's type: one for OMS, one for FILE_OUTPUT and one for
    * any other type. Each key gets the destination name as its argument.
    */
   String formatPrintMultipleSuccessMessage(RemotePrintConfiguration config)
   {
      switch (getUI().getDestinationType(getMTextClient(), config.getDestinationName()))
      {
         case OMS:
            return formatMessage("MESSAGE_REMOTE_PRINT_OMS_MULTIPLE_SUCCESS",
               new String[] { config.getDestinationName() });

         case FILE_OUTPUT:
            return formatMessage("MESSAGE_REMOTE_PRINT_FILE_MULTIPLE_SUCCESS",
               new String[] { config.getDestinationName() });

         default:
            return formatMessage("MESSAGE_REMOTE_PRINT_MULTIPLE_SUCCESS",
               new String[] { config.getDestinationName() });
      }
   }

   /**
    * An editor already open for the document prints it itself after receiving this window's print
    * parameters. Otherwise the UI prints the document from the server.
    */
   private void performRemotePrint(DocumentName documentName, RemotePrintConfiguration data)
      throws OperationFailedException
   {
      Editor editor = getUI().findEditorWindow(documentName);
      if (editor != null) // the document can be printed from an already opened editor
      {
         editor.getExecutionEnvironment().setPrintParams(getExecutionEnvironment().getPrintParams());
         editor.performAction(EditorAction.PRINT_REMOTE, data);
      }
      else
      {
         getUI().printDocumentRemote(getServerSideProvider(), this, documentName,
            data, getExecutionEnvironment().getPrintParams());
      }
   }

   /**
    * Formats each selected document through the UI. The MFD and additional destinations come from
    * parameters, and both are null when parameters are null. With show-preview set, a preview
    * window prints it, with or without a dialog. Otherwise format errors abort and printDocument
    * prints directly. A null preview skips that document.
    */
   private void performPrintDocument(PrintCommandParameters parameters,
      boolean showDialog) throws OperationFailedException
   {
      UI ui = getUI();
      IDocumentInformation[] docInfos = getSelectedDocuments();
      IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
      try
      {
         progress.start();

         String mfdDestination;
         String[] additionalDestinations;
         if (parameters == null)
         {
            mfdDestination = null;
            additionalDestinations = null;
         }
         else
         {
            mfdDestination = parameters.getMfdDestinationName();
            additionalDestinations = parameters.getAdditionalDestinationsNames();
         }

         MultiProperties printParams = getExecutionEnvironment().getPrintParams();
         for (int i = 0; i < docInfos.length; i++)
         {
            IPreview preview = ui.prepareDocumentPreview(this, docInfos[i].getName(), null,
               mfdDestination, additionalDestinations, printParams, getDebugger());
            if (preview != null)
            {
               if (parameters != null && parameters.isShowPreview())
               {
                  PreviewWindow wnd = showPreviewWindow(docInfos[i].getName(), preview, false);
                  // The preview window receives the same parameters and runs PRINT_DIALOG or PRINT
                  // depending on showDialog.
                  wnd.performAction(showDialog?PreviewAction.PRINT_DIALOG:PreviewAction.PRINT, parameters);
               }
               else
               {
                  if (preview.getErrors() != null)
                  {
                     List<MTextFormatException> errors = preview.getErrors();
                     if (errors != null && errors.size() > 0)
                     {
                        MTextFormatException[] errorArray = errors.toArray(new MTextFormatException[errors.size()]);
                        getDialogFactory().showErrorsDialog(getWindow(),
                           formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", docInfos[i].getName()), errorArray);
                     }
                     // The abort ends the loop, so later documents are not printed while earlier
                     // ones stay printed.
                     throw new OperationAbortedException(MessageFormat.format(
                        "Error formatting document {0} for printing.", docInfos[i].getName()),
                        formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", docInfos[i].getName()));
                  }
                  printDocument(docInfos[i].getName(), preview, parameters, showDialog, progress);
               }
            }
         }
      }
      finally
      {
         progress.stop();
      }
      // The success message uses the single name for one document and the multiple form for any
      // other count.
      if (docInfos.length == 1)
      {
         setStatusMessage(formatMessage("MESSAGE_PRINT_SUCCESS",
             new String[] { docInfos[0].getDocumentName() }));
      }
      else
      {
         setStatusMessage(formatMessage("MESSAGE_PRINT_MULTIPLE_SUCCESS"));
      }
   }

   /**
    * Retries the export until it succeeds or handleStorageException returns false, in which case
    * the storage exception is rethrown. Each attempt reads params.getPassword() again, so a
    * handler that updates params takes effect on the next try.
    */
   void performExportDocument(DocumentName documentName, ExportFileInformation exportInfo, boolean closeOutputStream)
      throws OperationFailedException
   {
      UI ui = getUI();
      StorageOperationParameters params =
         new StorageOperationParameters(documentName, true, ui.getCurrentDocumentPassword(), false, false);
      while (true)
      {
         try
         {
            internalExportDocument(documentName, exportInfo, params.getPassword(), closeOutputStream);
            return;
         }
         catch (DocumentStorageException e)
         {
            if (! ui.handleStorageException(StorageOperation.OPEN_READ_ONLY, this, params, e))
            {
               throw e;
            }
         }
      }
   }

   /**
    * Builds a formatted Document from opened data: non-proportional font from the reader
    * configuration, print parameters, properties, and bitmap and barcode resolvers set before
    * loading. Read-only data makes the document protected. Errors collected by the reader are
    * shown and abort the export. Encoding, IO and format failures are wrapped in
    * OperationFailedException.
    */
   private Document openDocumentStream(EditorActionOpenData data) throws OperationFailedException
   {
      MTextDocumentReaderConfiguration config = getUI().newReaderConfiguration(null);
      MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(
         getResourceProvider(), null, false, true, null, null, null);
      List errors = new ArrayList();

      try
      {
         GlobalSettings globalSettings = getUI().getGlobalSettings(getMTextClient());
         SourceContent content = data.getContent();
         Document result = new Document(getUserInformation(),
                                        data.getDocName(),
                                        config.getNonProportionalFont(),
                                        globalSettings, getConfiguration().getEncoding());
         result.setPrintParams(data.getPrintParams());
         assignDocumentProperties(data, result);
         result.setBitmapResolver(getUI().getBitmapResolver(getMTextClient()));
         result.setBarcodeResolver(getUI().getBarcodeResolver());
         // loadDocument returns the Document to use from here on; the protection flag is set on
         // that returned object.
         result = reader.loadDocument(result,
                                      config,
                                      globalSettings,
                                      data.getDocName(),
                                      content,
                                      errors,
                                      -1,
                                      null);
         result.setProtected(data.isReadOnly());

         if (! errors.isEmpty())
         {
            MTextFormatException[] errorArray = new MTextFormatException[errors.size()];
            for (int i=0; i<errorArray.length; i++)
            {
               errorArray[i] = (MTextFormatException)errors.get(i);
            }
            IWindow window = getWindow();
            // Without a window of its own, the errors dialog is parented to the active window, or
            // to null when there is none.
            if (window == null)
            {
               IEditorWindow activeWindow = getUI().getActiveWindow();
               if (activeWindow != null)
               {
                  window = activeWindow.getWindow();
               }
            }
            getDialogFactory().showErrorsDialog(window, errorArray);
            throw new OperationAbortedException("Error reading document for export.");
         }
         return result;
      }
      catch (UnsupportedEncodingException ex)
      {
         throw new OperationFailedException(ex);
      }
      catch (IOException ex)
      {
         throw new OperationFailedException(ex);
      }
      catch (MTextFormatException ex)
      {
         throw new OperationFailedException(ex);
      }
   }

   /**
    * Exports in one of three ways. PDF is written straight by the server. For any other format the
    * document is opened on the server, and then either every export filter supporting the MIME
    * type converts it, a compound Content with UTF-8 main content and embedded objects is saved,
    * or plain text is written. The opened document is closed in finally. IO and compression
    * failures become OperationFailedException.
    */
   private void internalExportDocument(DocumentName documentName, ExportFileInformation exportInfo, String password, boolean closeOutputStream)
      throws OperationFailedException
   {
      ExportFileFormat format = exportInfo.getFormat();
      PageRange pageRange = exportInfo.getPages();
      try
      {
         IServerSideProvider serverSideProvider = getServerSideProvider();
         if (ExportFileFormat.PDF.equals(format))
         {
            OutputStream out = exportInfo.openStream();
            try
            {// PDF export is done on server side
               serverSideProvider.exportDocument(documentName,
                  getExecutionEnvironment().getPrintParams(), password, format.getMimeType(), out, pageRange);
            }
            finally
            {
               // The stream is closed only when the caller asked for it, so a caller can write
               // more to its own stream.
               if (closeOutputStream)
               {
                  out.close();
               }
            }
         }
         else
         {
            EditorActionOpenData data = serverSideProvider.openDocument(documentName, password, true);
            try
            {
               if (format.isExternalFormat())
               {
                  Document document = openDocumentStream(data);
                  Iterator<ExportFilterProvider> it = getUI().getExportFilterProviders();
                  // Every provider that supports the MIME type converts the document, each into a
                  // stream it opens and closes.
                  while (it.hasNext())
                  {
                     ExportFilterProvider next = it.next();
                     if (next.isFormatSupported(format.getMimeType()))
                     {
                        OutputStream out = exportInfo.openStream();
                        try
                        {
                           next.convert(format.getMimeType(), document, out);
                        }
                        finally
                        {
                           out.close();
                        }
                     }
                  }
               }
               else if (ExportFileFormat.MTEXT_COMPOUND_DOCUMENT.equals(format))
               {
                  Content content = new Content();
                  SourceContent src = data.getContent();
                  content.setMainContent(src.getDocumentContent(), "UTF-8");
                  EmbeddedObjects embedded = src.getEmbeddedObjects();
                  embedded.saveToContent(content);
                  OutputStream out = exportInfo.openStream();
                  try
                  {
                     content.saveContent(out);
                  }
                  finally
                  {
                     // Always flushed, so the data reaches a caller-owned stream that stays open.
                     out.flush();
                     if (closeOutputStream)
                     {
                        out.close();
                     }
                  }
               }
               else
               {
                  // Uses the format's default encoding, or the configured local encoding when the
                  // format has none.
                  String encoding = format.getDefaultEncoding();
                  if (encoding == null)
                  {
                     encoding = getUI().getConfiguration().getEncoding();
                  }
                  exportTextFile(exportInfo.openStream(), encoding, data, closeOutputStream);
               }
            }
            finally
            {
               serverSideProvider.closeDocument(documentName);
            }
         }
      }
      catch (IOException e)
      {
         throw new OperationFailedException(e);
      }
      catch (Content.ContentCompressionException e)
      {
         throw new OperationFailedException(e);
      }
   }

   /**
    * Copies the text character by character, dropping each '\r' and writing each '\n' as the
    * system line separator. Example: "a\r\nb" and "a\nb" both become a, separator, b, while a lone
    * '\r' just disappears. The writer, and with it the stream, is closed only when asked;
    * otherwise it is flushed.
    */
   private void exportTextFile(OutputStream exportFile, String encoding, EditorActionOpenData data, boolean closeOutputStream)
      throws UnsupportedEncodingException, FileNotFoundException, IOException
   {
      BufferedReader bufRdr = new BufferedReader(data.getContent().getDocumentContent());
      Writer wr = CharsetHelper.newOutputStreamWriter(exportFile, encoding);
      BufferedWriter bufWr = new BufferedWriter(wr);
      int c;
      while ((c = bufRdr.read()) != -1)
      {
         switch (c)
         {
            case '\n':
               bufWr.write(Constants.getSystemLineSeparator());
               break;

            case '\r':
               break;

            default:
               bufWr.write(c);
         }
      }
      if (closeOutputStream)
      {
         bufWr.close();
      }
      else
      {
         bufWr.flush();
      }
      bufRdr.close();
   }

   abstract void printDocument(DocumentName documentName, IPreview preview, PrintCommandParameters parameters,
      boolean showDialog, IProgress progress) throws OperationFailedException;

   /**
    * Formats each selected document with this window's print parameters and opens a preview window
    * for it. The wait cursor starts before the try, so any failure after it still stops it.
    */
   protected void performPreviewDocument() throws OperationFailedException
   {
      IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
      progress.start();
      try
      {
         UI ui = getUI();
         IDocumentInformation[] docInfos = getSelectedDocuments();
         for (int i = 0; i < docInfos.length; i++)
         {
            IPreview preview = ui.prepareDocumentPreview(this, docInfos[i].getName(), null, null, null,
               getExecutionEnvironment().getPrintParams(), getDebugger());
            showPreviewWindow(docInfos[i].getName(), preview, true);
         }
      }
      finally
      {
         progress.stop();
      }
   }

   protected abstract Editor prepareEditor() throws OperationFailedException;

   /**
    * Opens the data-mapping wizard for the target folder. Its rights come from that folder as
    * found under the root, or are full rights when the folder is not found.
    */
   private void performNew() throws OperationFailedException
   {
      IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
      progress.start();
      try
      {
         ShowWindowConfiguration config = new ShowWindowConfiguration();
         config.setDocumentUserInformation(getUserInformation());
         UI ui = getUI();
         IServerSideProvider ssp = getServerSideProvider();
         IDocumentFolder folder = ssp.getRootDocumentFolder().getFolderByName(getTargetFolder());
         FolderAccessRights rights = (folder == null)?AccessRights.FULL_RIGHTS:folder.getAccessRights();
         ui.showDatamappingWizard(this, config, getTargetFolder(), rights, getMTextClient());
      }
      finally
      {
         progress.stop();
      }
   }

   abstract IDocumentInformation[] getSelectedDocuments();

   abstract int getSelectedDocumentCount();

   /**
    * A null array means the current selection. A document already in an editor gets focus and that
    * editor. TONIC documents go to openTonicDoc and leave their slot null. The others open through
    * the UI with the shared parameters, and null open data also leaves the slot null.
    */
   private Editor[] performOpenSelected(IDocumentInformation[] selected, boolean readOnly) throws OperationFailedException
   {
      IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
      progress.start();
      // One parameter object is reused for every document. Only the name and read-only flag are
      // set per document, so the password stays as the previous open left it.
      StorageOperationParameters params = new StorageOperationParameters(null, false);
      params.setPassword(getUI().getCurrentDocumentPassword());
      try
      {
         if (selected == null) // all selected documents are opened
         {
            selected = getSelectedDocuments();
         }
         UI ui = getUI();
         Editor[] result = new Editor[selected.length];
         for (int i = 0; i < selected.length; i++)
         {
            IDocumentInformation selectedDoc = selected[i];
            DocumentName name = selectedDoc.getName();
            result[i] = ui.findEditorWindow(name);
            params.setDocumentName(name);
            params.setReadOnly(readOnly);
            if (result[i] != null)
            {
               ui.setFocusToWindow(result[i]);
            }
            else
            {
               if (isTonicDoc(selectedDoc))
               {
                  openTonicDoc(name, readOnly);
               }
               else
               {
                  EditorActionOpenData data = ui.openDocument(getServerSideProvider(), this, params);
                  if (data != null)
                  {
                     result[i] = performOpen(data);
                  }
               }
            }
         }
         return result;
      }
      finally
      {
         progress.stop();
      }
   }

   /**
    * Compares the document type with TONIC by identity.
    */
   private boolean isTonicDoc(IDocumentInformation selectedDoc)
   {
      DocumentType documentType = selectedDoc.getDocumentType();
      if (documentType == DocumentType.TONIC)
      {
         return true;
      }
      return false;
   }

   /**
    * Gives focus to an existing window whose name equals the document's full name. Otherwise it
    * opens the document with the service-loaded TONIC opener. Without an opener it throws with a
    * localized message.
    */
   void openTonicDoc(DocumentName name, boolean readOnly)
      throws OperationFailedException
   {
      UI ui = getUI();
      int count = ui.getWindowCount();
      for (int i = 0; i < count; i++)
      {
         IEditorWindow window = ui.getWindow(i);
         if (window.getWindowName().equals(name.getFullName()))
         {
            ui.setFocusToWindow(window);
            return;
         }
      }
      EditorOpener editorOpener = getTonicEditorOpener();
      if (editorOpener != null)
      {
         editorOpener.openDocument(name, getMTextClient(), readOnly, mEditorOpenerUserData);
      }
      else
      {
         String message = MessageFormat.format("The selected M/TEXT TONIC document \"{0}\" cannot be opened since the TONIC editor support is not installed.", name.getName());
         String localizedMessage = formatMessage("CANNOT_OPEN_TONIC", name.getName());
         throw new OperationFailedException(message, localizedMessage);
      }
   }

   /**
    * Returns false when no TONIC opener is installed. Otherwise it creates the document and
    * registers a callback on that opener that refreshes the list after each save.
    */
   boolean createTonicDoc(FolderName project, String title, SourceContent content, Map<DocumentProperty, Object> properties)
      throws OperationFailedException
   {
      EditorOpener editorOpener = getTonicEditorOpener();
      if (editorOpener != null)
      {
         editorOpener.createDocument(project, title, content, properties, getMTextClient(), mEditorOpenerUserData);
         editorOpener.addDocumentSavedCalback(new EditorOpener.DocumentSavedCalback()
         {
            @Override
            public void documentSaved()
            {
               refreshDocumentList();
            }
         });
         return true;
      }
      return false;
   }

   /**
    * Each call builds a new ServiceLoader with the thread context class loader and returns its
    * first provider, or null when there is none.
    */
   public static EditorOpener getTonicEditorOpener()
   {
      ServiceLoader<EditorOpener> editorOpeners = ServiceLoader.load(EditorOpener.class);
      if (editorOpeners.iterator().hasNext())
      {
         return editorOpeners.iterator().next();
      }
      return null;
   }

   /**
    * Same lookup as getTonicEditorOpener, for ErrorReportHandler.
    */
   public static ErrorReportHandler getErrorReportHandler()
   {
      ServiceLoader<ErrorReportHandler> errorReportHandlers = ServiceLoader.load(ErrorReportHandler.class);
      if (errorReportHandlers.iterator().hasNext())
      {
         return errorReportHandlers.iterator().next();
      }
      return null;
   }

   /**
    * TONIC data is passed to openTonicDoc and null is returned. Otherwise extension listeners are
    * told first, and one that throws stops the open. An editor then shows the data and runs the
    * autoexec for the document's base; a procedure failure is only logged. Finally the editor
    * performs LOCATE_POSITION with EDITABLE_POSITION.
    */
   protected Editor performOpen(EditorActionOpenData data) throws OperationFailedException
   {
      if (DocumentType.TONIC.equals(data.getDocumentType()))
      {
         openTonicDoc(data.getDocName(), data.isReadOnly());
         return null;
      }

      fireOpenDocumentEvent(data);

      ShowWindowConfiguration config = new ShowWindowConfiguration();
      config.setDocumentUserInformation(getUserInformation());
      Editor editor = getUI().showEditorWindow(config, data, getMTextClient());
      try
      {
         editor.executeAutoexec(editor.getDocument().getBase(), null, null);
      }
      catch (ProcedureInterpretException e)
      {
         Debug.message(e.getMessage(), 3);
      }
      editor.performAction(EditorAction.LOCATE_POSITION, LocatePosition.EDITABLE_POSITION);
      return editor;
   }

   private void performClose() throws OperationFailedException
   {
      dispose();
   }

   private void performHelp(String topic)
   {
      getDialogFactory().showHelpWindow(getWindow(), "dasdokumentverzeichnis.htm");
   }

   /**
    * Any data that is not FolderActionData, including null, is replaced by data for the current
    * folder and the tree panel before the superclass handles it.
    */
   @Override
   public void performRemoveFolder(Object data) throws OperationFailedException
   {
      if (data == null || ! (data instanceof FolderActionData))
      {
         data = new FolderActionData(getCurrentFolderInformation(), getFolderTreePanel());
      }
      super.performRemoveFolder(data);
   }

   /**
    * Same substitution as performRemoveFolder, for creating a folder.
    */
   @Override
   public void performNewFolder(Object data) throws OperationFailedException
   {
      if (data == null || ! (data instanceof FolderActionData))
      {
         data = new FolderActionData(getCurrentFolderInformation(), getFolderTreePanel());
      }
      super.performNewFolder(data);
   }

   abstract SwingDocumentListTreePanel getFolderTreePanel();

   abstract IDocumentFolder getCurrentFolderInformation();

   abstract FileDialogSelection showImportFileDialog();

   /**
    * Imports every chosen file into the target folder with one shared ImportOptions, so answers
    * given for one file apply to the next. Skipped files return null and are not counted. An abort
    * from importFile ends the loop before the refresh. Afterwards the list is refreshed, the last
    * imported document is located, and the status shows its name or the count, which can be zero.
    */
   void performImport() throws OperationFailedException
   {
      FileDialogSelection selection = showImportFileDialog();
      if (selection != null)
      {
         FolderName folder = getTargetFolder();
         File[] files = selection.getFiles();

         DocumentName lastDocumentName = null;
         ImportOptions options = new ImportOptions(files.length > 1);
         int imported = 0;
         for (int i = 0; i < files.length; i++)
         {
            DocumentName documentName = importFile(folder, selection.getFormat(), files[i], options);
            if (documentName != null)
            {
               lastDocumentName = documentName;
               imported++;
            }
         }

         refreshDocumentList();
         if (lastDocumentName != null)
         {
            locateDocument(lastDocumentName);
         }
         String message;
         // With exactly one import, lastDocumentName is non-null and names that document.
         if (imported == 1)
         {
            message = formatMessage("IMPORTED_ONE", lastDocumentName);
         }
         else
         {
            message = formatMessage("IMPORTED_COUNT", imported);
         }
         setStatusMessage(message);
      }
   }

   /**
    * Works out the format and the target name, decides whether an existing document may be
    * overwritten, then creates the document on the server in a retry loop. It returns the final
    * name, or null when this file is skipped. An abort stops the whole import.
    */
   private DocumentName importFile(FolderName folder, ExportFileFormat fmt, File file, ImportOptions options)
       throws OperationFailedException
   {
      UI ui = getUI();
      String fileName = file.getName();
      if (fmt != null)
      {
         // A format chosen in the dialog becomes the default, even when it is ALL_FILES.
         setDefaultImportFormat(fmt);
      }
      if (fmt == null || ExportFileFormat.ALL_FILES.equals(fmt))
      {
         // With no concrete format, it is detected from the file or else asked for; no answer
         // aborts the import.
         fmt = ExportFileFormat.fromExistingFile(file);
         if (fmt == null)
         {
            fmt = selectFileFormat();
            if (fmt == null)
            {
               throw new OperationAbortedException();
            }
         }
      }
      if (! fmt.isImportFormat())
      {
         throw new OperationFailedException(MessageFormat.format(
            "Import of the file format \"{0}\" is not supported ({1}).", fmt.getName(), file),
            formatMessage("UNSUPPORTED_IMPORT_FILE_FORMAT", fmt.getName()));
      }
      // The name starts as the validated file name. The import query can edit this buffer in
      // place.
      StringBuffer name = new StringBuffer(validateDocumentName(fileName));
      // ASK shows the import query and stores its answers for later files. SAME_FOR_ALL reuses the
      // previous name. Any other resolution keeps the name taken from the file.
      switch (options.getMultipleNamesResolution())
      {
         case ASK:
            final DialogFactory.ImportQueryResult queryResult = getDialogFactory().importQuery(
               getWindow(),
               formatMessage("IMPORT_DLG_TITLE"),
               formatMessage("IMPORT_DLG_FILE_INFO", file.getAbsolutePath()) + "\n\n" + formatMessage("IMPORT_DLG_MESSAGE"),
               formatMessage("IMPORT_DLG_OPEN_MESSAGE"),
               options.isMultipleFiles(),
               name);
            // Leaving the import query without a positive result aborts the whole import.
            if (! queryResult.isResult())
            {
               throw new OperationAbortedException();
            }
            options.setMultipleNamesResolution(queryResult.getMultipleNamesResolution());
            options.setOpen(queryResult.isOpenImported());
            options.setPreviousName(name.toString());
            break;

         case SAME_FOR_ALL:
            name = new StringBuffer(options.getPreviousName());
            break;
      }
      boolean overwrite = false;
      Boolean overwriteAll = options.getOverwriteAll();
      // An overwrite-all of TRUE skips the existence check entirely.
      if (overwriteAll != null && overwriteAll)
      {
         overwrite = true;
      }
      else // check if document with this name already exists
      {
         // findDocument is called with null options; a non-zero result is taken as the name
         // already existing in the list.
         if (findDocument(name.toString(), null) != 0)
         {
            if (options.isMultipleFiles())
            {
               overwriteAll = options.getOverwriteAll();
               if (overwriteAll == null)
               {
                  // The multi-file dialog's codes are handled as shown. One skips this file and
                  // one aborts the import. One overwrites this file and one overwrites and sets
                  // overwrite-all TRUE. The last sets it FALSE and skips. Any other code falls
                  // through with overwrite false.
                  int choice = getDialogFactory().yesNoCancelAll("confirmoverwritedocument.htm", getWindow(),
                     formatMessage("CONFIRM_OVERWRITE", name), null);
                  switch (choice)
                  {
                     case 8:
                        return null;

                     case 128:
                        throw new OperationAbortedException();

                     case 2:
                        overwrite = true;
                        break;

                     case 1026:
                        overwrite = true;
                        options.setOverwriteAll(Boolean.TRUE);
                        break;

                     case 1032:
                        options.setOverwriteAll(Boolean.FALSE);
                        return null;
                  }
               }
               else if (! overwriteAll)
               {
                  return null;
               }
               else
               {
                  overwrite = true;
               }
            }
            else
            {
               // With a single file, declining the overwrite aborts the import.
               if (! yesNoConfirm(formatMessage("CONFIRM_OVERWRITE", name), "confirmoverwritedocument.htm",
                       8))
               {
                  throw new OperationAbortedException();
               }
               overwrite = true;
            }
         }
      }

      DocumentName documentName = new DocumentName(folder, name.toString());
      try
      {
         Content content = importFile(file, fmt);

         StorageOperationParameters params = new StorageOperationParameters(
            documentName, false, ui.getCurrentDocumentPassword(), overwrite, false);
         params.setMultipleDocuments(options.isMultipleFiles());
         // A null overwrite-all is passed as false.
         params.setOverwriteForAll(overwriteAll == null?false:overwriteAll);
         IServerSideProvider ssp = getServerSideProvider();
         // The main content is read as UTF-8 only to find the procedure base; the reader is closed
         // in finally.
         BufferedReader baseReader = new BufferedReader(CharsetHelper.newInputStreamReader(content.getMainContentStream(), "UTF-8"));
         FolderName base;
         try
         {
            base = AbstractProcedureInterpret.findBase(baseReader);
         }
         finally
         {
            baseReader.close();
         }
         while (true)
         {
            EditorActionOpenData data;
            try
            {
               // Activating providers have their activated resources reset before every attempt,
               // including retries.
               if (ssp instanceof IActivatingServerSideProvider)
               {
                  ((IActivatingServerSideProvider) ssp).resetActivatedResources();
               }
               data = ssp.createDocument(null,
                                         base,
                                         documentName,
                                         null,
                                         content,
                                         null,
                                         params.getPassword(),
                                         params.isOverwrite(),
                                         false);
            }
            catch (DocumentStorageException e)
            {
               // When the handler declines, the storage exception is wrapped in
               // OperationAbortedException. Otherwise the creation is tried again.
               if (! ui.handleStorageException(
                  StorageOperation.SAVEAS, this, params, e))
               {
                  throw new OperationAbortedException(e);
               }
               continue;
            }
            // The server may return a different name; the returned name is what gets closed,
            // opened and returned.
            documentName = data.getDocName();
            if (options.isOpen())
            {
               // A TONIC document is closed on the server before performOpen hands it to the TONIC
               // opener. Other documents stay open for their editor, or are closed again if
               // opening fails.
               if (DocumentType.TONIC == data.getDocumentType())
               {
                  ssp.closeDocument(documentName);
               }
               try
               {
                  performOpen(data);
               }
               catch (OperationFailedException e)
               {
                  ssp.closeDocument(documentName);
                  throw e;
               }
            }
            else
            {
               ssp.closeDocument(documentName);
            }
            break;
         }
      }
      catch (IOException ex)
      {
         throw new OperationFailedException(ex);
      }
      return documentName;
   }

   abstract void performExport() throws OperationFailedException;
   abstract void updateOptions();
   abstract void performRefresh();
   abstract void refreshDocumentList();

   void performSaveAs() throws OperationFailedException
   {
      performSaveAs(StorageOperation.SAVEAS);
   }

   void performRename() throws OperationFailedException
   {
      performSaveAs(StorageOperation.RENAME);
   }

   /**
    * Copies or renames each selected document. A save-as dialog is created anew for each document
    * until "for all" is chosen. A result other than 1 ends the whole operation. Example: two
    * documents a and b, for-all chosen with target F/x: since "x" does not end with '*', they
    * become F/a and F/b.
    */
   private void performSaveAs(StorageOperation operation) throws OperationFailedException
   {
      IDocumentInformation[] documents = getSelectedDocuments();
      boolean multiple = documents.length > 1;
      ISaveAsDialog dlg = null;
      try
      {
         boolean nameForAll = false;
         boolean overwriteForAll = false;
         boolean overwrite = false;
         UI ui = getUI();
         for (int i = 0; i < documents.length; i++)
         {
            DocumentName documentName = documents[i].getName();
            // After "for all" the existing dialog is kept, and its name and flags apply without
            // executing it again.
            if (! nameForAll || dlg == null)
            {
               if (dlg != null)
               {
                  dlg.destroy();
                  dlg = null;
               }
               dlg = createSaveAsDialog(ui, multiple, documentName);
            }
            int dialogResult;
            if (! nameForAll && dlg != null)
            {
               dialogResult = dlg.execute();
               overwrite = dlg.isOverwriteConfirmed();
            }
            else
            {
               dialogResult = 1;
            }
            if (dialogResult != 1 || dlg == null)
            {
               return;
            }
            DocumentName newName = dlg.getDocumentName();
            nameForAll = dlg.isForAll();

            // Only a name ending in '*' is passed through unchanged; any other name keeps the
            // source document's own name in the chosen folder.
            if (nameForAll && ! newName.getName().endsWith("*"))
            {
               newName = new DocumentName(newName.getFolderName(), documentName.getName());
            }

            StorageOperationParameters params = new StorageOperationParameters(
               documentName, newName, true, ui.getCurrentDocumentPassword(), overwrite, false);
            params.setMultipleDocuments(multiple);
            params.setOverwriteForAll(overwriteForAll);

            while (true)
            {
               try
               {
                  if (StorageOperation.RENAME.equals(operation))
                  {
                     newName = getServerSideProvider().renameDocument(
                        documentName, params.getPassword(), newName, params.isOverwrite());
                  }
                  else
                  {
                     newName = getServerSideProvider().copyDocument(
                        documentName, params.getPassword(), newName, params.isOverwrite());
                  }
               }
               catch (DocumentStorageException e)
               {
                  if (! ui.handleStorageException(
                     operation, this, params, e))
                  {
                     throw e;
                  }
                  // After a handled error, the operation is tried again only when the parameters
                  // now ask to overwrite; otherwise the loop ends without another attempt.
                  if (params.isOverwrite())
                  {
                     continue;
                  }
               }
               break;
            }
            // Overwrite carries over to the next document only when the handler set
            // overwrite-for-all.
            overwriteForAll = params.isOverwriteForAll();
            overwrite = params.isOverwrite() && overwriteForAll;
            // The new name is located when it is in the same folder; otherwise the source document
            // stays located.
            if (newName.getFolderName().equals(documentName.getFolderName()))
            {
               locateDocument(newName);
            }
            else
            {
               locateDocument(documentName);
            }
         }
      }
      finally
      {
         // Destroys the dialog in every exit path, including an early return or an exception.
         if (dlg != null)
         {
            dlg.destroy();
         }
      }
   }

   /**
    * Creates the save-as dialog under a wait cursor, which is stopped in finally even if creation
    * throws.
    */
   private ISaveAsDialog createSaveAsDialog(UI ui, boolean multiple, DocumentName documentName)
   {
      ISaveAsDialog dlg;{
         IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
         try
         {
            progress.start();
            dlg =getDialogFactory().newSaveAsDialog(this, getWindow(), ui,
                  getServerSideProvider(), documentName, multiple);
         }
         finally
         {
            progress.stop();
         }
      }
      return dlg;
   }

   /**
    * Does nothing on an empty selection. After one confirmation, each document is deleted with a
    * retry. A storage error the handler declines is rethrown, which leaves the remaining documents
    * undeleted.
    */
   void performDelete() throws OperationFailedException
   {
      IDocumentInformation[] documents = getSelectedDocuments();
      if (documents.length == 0)
      {
         return;
      }

      String confirmMessage;
      if (documents.length == 1)
      {
         confirmMessage = formatMessage("DELETE_CONFIRM_MESSAGE", documents[0].getName().getName());
      }
      else
      {
         confirmMessage = formatMessage("DELETE_MULTIPLE_CONFIRM_MESSAGE", documents.length);
      }

      if (! yesNoConfirm(confirmMessage, "confirmdeleteselecteddocuments.htm", 8))
      {
         return;
      }

      IServerSideProvider ssp = getServerSideProvider();
      UI ui = getUI();
      for (int i = 0; i < documents.length; i++)
      {
         StorageOperationParameters params = new StorageOperationParameters(
            documents[i].getName(), true, ui.getCurrentDocumentPassword(), false, false);
         while (true)
         {
            try
            {
               ssp.deleteDocument(documents[i].getName(), params.getPassword());
            }
            catch (DocumentStorageException e)
            {
               if (! ui.handleStorageException(StorageOperation.OPEN_READ_ONLY, this, params, e))
               {
                  throw e;
               }
               // A handled storage error tries the deletion again with the possibly updated
               // password.
               continue;
            }
            break;
         }
      }
   }

   /**
    * Lets the subclass copy its widget state into the options first, then writes them to the
    * "list" sub-storage and persists that storage and the UI options.
    */
   @Override
   void performSaveOptions()
   {
      updateOptions();
      OptionStorage stg = getOptionStorage();
      mOptions.store(stg);
      stg.store();
      getUI().storeOptions();
   }

   private OptionStorage getOptionStorage()
   {
      OptionStorage stg = getUI().getOptionStorage();
      return stg.getSubStorage(OPTION_STORAGE_NAME);
   }

   DocumentListOptions getOptions()
   {
      return mOptions;
   }

   public FolderName getCurrentFolder()
   {
      return mCurrentFolder;
   }

   /**
    * Returns the current folder when it is physical and its first path element is non-empty.
    * Otherwise it returns the home folder, which may be null. Example: a physical folder whose
    * first element is "" yields the home folder.
    */
   public FolderName getTargetFolder()
   {
      if (FolderOrigin.physical.equals(mCurrentFolderOrigin)
          && mCurrentFolder.getFirstPathElement().length() > 0)
      {
         return mCurrentFolder;
      }
      return mHomeFolder;
   }

   public FolderOrigin getCurrentFolderOrigin()
   {
      return mCurrentFolderOrigin;
   }

   /**
    * The first physical folder becomes home unless a home is already set. A null folder only
    * records the folder and origin. A non-null one updates the caption, runs its autoexec with
    * failures only logged, and recomputes the actions. The method always returns true.
    */
   boolean setCurrentFolder(FolderName currentFolder, FolderOrigin origin)
   {
      if (FolderOrigin.physical.equals(origin)
          && mHomeFolder == null)
      {
         mHomeFolder = currentFolder;
      }
      mCurrentFolder = currentFolder;
      mCurrentFolderOrigin = origin;

      if (currentFolder != null)
      {
         updateCaption();
         try
         {
            executeAutoexec(currentFolder, null, null);
         }
         catch (ProcedureInterpretException e)
         {
            Debug.message(e.getMessage(), 3);
         }
         updateActions();
      }
      return true;
   }

   abstract void updateCaption();

   abstract void enableAction(DocumentListAction action, Object parameter, boolean enabled);

   abstract boolean isActionEnabled(DocumentListAction action, Object parameter);

   /**
    * Shows or hides the action through the inherited overload, passing false as its first
    * argument.
    */
   public void showAction(final AbstractUIAction action, Object parameter, ActionDependentComponents changeComponents, boolean show)
   {
      showAction(false, action, parameter, changeComponents, show);
   }

   /**
    * Passes the list action to the inherited visibility check as an AbstractUIAction.
    */
   public boolean isActionVisible(DocumentListAction action, Object parameter, ActionDependentComponents component)
   {
      return isActionVisible((AbstractUIAction)action, parameter, component);
   }

   /**
    * Only the label FLOATTOOLB, in any case, is handled: it sets the detachable-toolbars UI option
    * and applies it. Other labels are ignored.
    */
   @Override
   void showCuaItem(String label, boolean show)
   {
      if ("FLOATTOOLB".equalsIgnoreCase(label))
      {
         getUI().internalGetUIOptions().setDetachableToolbars(show);
         applyDetachableToolbarsOption(show);
      }
   }

   @Override
   public IProcedureTargetWindow getProcedureTarget()
   {
      // A new target object is created on each call.
      return new DocumentListProcedureTarget(getUI(), this, getMTextClient());
   }

   @Override
   public IProcedureContext getProcedureContext()
   {
      return new DocumentListProcedureTarget(getUI(), this, getMTextClient());
   }

   abstract void applyDetachableToolbarsOption(boolean show);

   @Override
   public void beginUpdate()
   {
      // Must be paired with endUpdate; isUpdating reports true while any begin is still open.
      mUpdating++;
   }

   @Override
   public void endUpdate()
   {
      mUpdating--;
   }

   @Override
   public boolean isUpdating()
   {
      if (mUpdating > 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Without current folder information the result is NO_RIGHTS, so every permission-gated action
    * is disabled.
    */
   protected FolderAccessRights getAccessRights()
   {
      IDocumentFolder folder = getCurrentFolderInformation();
      return (folder == null)?AccessRights.NO_RIGHTS:folder.getAccessRights();
   }

   /**
    * Recomputes the selection-dependent actions, shows CHANGE_USER_PASSWORD only when the server
    * supports it, and enables IMPORT only for a physical folder.
    */
   @Override
   void updateActions()
   {
      selectionChanged(getSelectedDocuments());
      showAction(DocumentListAction.CHANGE_USER_PASSWORD, null, ActionDependentComponents.ALL,
            getServerSideProvider().isChangeUserPasswordSupported());
      enableAction(DocumentListAction.IMPORT, null, FolderOrigin.physical.equals(mCurrentFolderOrigin));
   }

   /**
    * Skipped while the window is closing. Each action is enabled from the folder's permissions and
    * whether anything is selected. For example, OPEN_SELECTED needs read, write and a selection,
    * while OPEN_SELECTED_READ_ONLY needs only read and a selection. The selected count is
    * refreshed at the end.
    */
   void selectionChanged(IDocumentInformation[] selected)
   {
      if (isClosing())
      {
         return;
      }
      FolderAccessRights rights = getAccessRights();
      boolean readDoc = rights.isPermissionGranted(AccessPermission.READ_DOCUMENTS);
      boolean removeDoc = rights.isPermissionGranted(AccessPermission.REMOVE_DOCUMENTS);
      boolean writeDoc = rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS);
      boolean printDoc = rights.isPermissionGranted(AccessPermission.PRINT_DOCUMENTS);
      boolean createFolder = rights.isPermissionGranted(AccessPermission.CREATE_FOLDERS);
      boolean removeFolder = rights.isPermissionGranted(AccessPermission.REMOVE_FOLDERS);
      boolean hasSelection = selected.length > 0;
      boolean isAnyLocked = false;
      // A lock state of 1 on any selected document is enough; the scan stops at the first one.
      for (int i = 0; i < selected.length; i++)
      {
         int lockState = selected[i].getLockState();
         if (lockState == 1)
         {
            isAnyLocked = true;
            break;
         }
      }
      boolean canDeleteFolder = removeFolder &&canDeleteSelectedFolder();
      enableAction(DocumentListAction.EXPORT, null, hasSelection);
      // DELETE follows the focus: folder removal rules with the tree focused, document removal
      // rules otherwise.
      if (isFolderTreeFocused())
      {
         enableAction(DocumentListAction.DELETE, null, canDeleteFolder);
      }
      else
      {
         enableAction(DocumentListAction.DELETE,
                      null,
                      removeDoc && hasSelection);
      }
      enableAction(DocumentListAction.DELETE_DOCUMENT,
                   null,
                   removeDoc && hasSelection);
      enableAction(DocumentListAction.UNLOCK,
            null,
            rights.isPermissionGranted(AccessPermission.UNLOCK_DOCUMENTS) && isAnyLocked && hasSelection);
      enableAction(DocumentListAction.RENAME, null, writeDoc && hasSelection);
      enableAction(DocumentListAction.SAVE_AS, null, readDoc && hasSelection);
      enableAction(DocumentListAction.OPEN_SELECTED, null, readDoc && writeDoc && hasSelection);
      enableAction(DocumentListAction.OPEN_SELECTED_READ_ONLY, null, readDoc && hasSelection);
      enableAction(DocumentListAction.PREVIEW_DOCUMENT, null, printDoc && hasSelection);
      enableAction(DocumentListAction.PRINT_DOCUMENT, null, printDoc && hasSelection);
      enableAction(DocumentListAction.DOCUMENT_PROPERTIES_DIALOG, null, hasSelection);
      enableAction(DocumentListAction.REMOVE_FOLDER, null, canDeleteFolder);
      enableAction(DocumentListAction.NEW_FOLDER, null, createFolder);
      enableAction(DocumentListAction.PRINT, null, printDoc);
      enableAction(DocumentListAction.PRINT_DIALOG, null, printDoc);
      enableAction(DocumentListAction.PREVIEW, null, printDoc);
      updateSelectedDocumentCount();
   }

   /**
    * Skipped while closing. It recomputes only the folder- and print-related actions, which do not
    * depend on the selection, and refreshes the document count.
    */
   void folderContentChanged()
   {
      if (isClosing())
      {
         return;
      }
      FolderAccessRights rights = getAccessRights();
      boolean printDoc = rights.isPermissionGranted(AccessPermission.PRINT_DOCUMENTS);
      boolean createFolder = rights.isPermissionGranted(AccessPermission.CREATE_FOLDERS);
      boolean removeFolder = rights.isPermissionGranted(AccessPermission.REMOVE_FOLDERS);
      boolean canDeleteFolder = removeFolder && canDeleteSelectedFolder();
      enableAction(DocumentListAction.REMOVE_FOLDER, null, canDeleteFolder);
      enableAction(DocumentListAction.PRINT, null, printDoc);
      enableAction(DocumentListAction.PRINT_DIALOG, null, printDoc);
      enableAction(DocumentListAction.PREVIEW, null, printDoc);
      enableAction(DocumentListAction.REMOVE_FOLDER, null, canDeleteFolder);
      enableAction(DocumentListAction.NEW_FOLDER, null, createFolder);
      if (isFolderTreeFocused())
      {
         enableAction(DocumentListAction.DELETE, null, canDeleteFolder);
      }
      showDocumentCount();
   }

   abstract int getDocumentCount();

   /**
    * True only for a current folder that exists, is not the root and is empty.
    */
   private boolean canDeleteSelectedFolder()
   {
      IDocumentFolder currentFolder = getCurrentFolderInformation();
      return (currentFolder == null) ? false : ! currentFolder.isRoot() && currentFolder.isEmpty();
   }

   abstract void scrollTo(int position);

   private void performCopy()
   {
      copyListToClipboard(getSelectedDocuments());
   }

   abstract void copyListToClipboard(IDocumentInformation[] documents);

   /**
    * Accepts the prefixes "Action" and "DocumentListAction" in any case; any other prefix yields
    * null.
    */
   @Override
   AbstractUIAction actionByName(String prefix, String name)
   {
      if (! "Action".equalsIgnoreCase(prefix) && ! "DocumentListAction".equalsIgnoreCase(prefix))
      {
         return null;
      }
      return DocumentListAction.fromName(name);
   }

   @Override
   IBausteinDialogListener createBausteinDialogListener()
   {
      return null;
   }

   /**
    * Null tree roots are passed on as an empty array, and the search tree is made visible only
    * when roots were given. The dialog's result is returned for an execute result of 1, null
    * otherwise.
    */
   @Override
   public IResourceInfoList showModelSearchDialog(FolderName base, Locale locale,
      String initialFilter, String[] searchTreeRoot) throws OperationFailedException
   {
      prepareModelSearchDialog(base, locale, false, initialFilter, searchTreeRoot == null?new String[0]:searchTreeRoot,
         null, null, null);
      if (searchTreeRoot != null)
      {
         mBausteinSearchDialog.setSearchTreeVisible(true);
      }
      if (mBausteinSearchDialog.execute() == 1)
      {
         return mBausteinSearchDialog.getResult();
      }
      return null;
   }

   public void setStatusMessage(String value)
   {
      if (mStatusBar != null)
      {
         mStatusBar.setMessage(value);
      }
   }

   public String getStatusMessage()
   {
      // Returns an empty string while no status bar is set.
      return (mStatusBar == null)?"":mStatusBar.getMessage();
   }

   IDocumentListStatusBar getStatusBar()
   {
      return mStatusBar;
   }

   void setStatusBar(IDocumentListStatusBar statusBar)
   {
      mStatusBar = statusBar;
   }

   void setStatusFilterInfo(String message)
   {
      if (mStatusBar != null)
      {
         mStatusBar.setFilterInfoMessage(message);
      }
   }

   String getStatusFilterInfo()
   {
      return mStatusBar.getFilterInfoMessage();
   }

   /**
    * Caches the total and sets the count text, but only when a status bar exists. -1 gives empty
    * text, 0 the none message, and 1 the one message with the selected count. Any other value
    * gives the multi message. Example: 5 documents with 2 selected formats DOCUMENT_COUNT_MULTI
    * with 5 and 2.
    */
   void setStatusDocumentCount(int value, int selected)
   {
      if (mStatusBar != null)
      {
         mDocumentCount = value;
         String info;
         switch (value)
         {
            case -1:
               info = "";
               break;

            case 0:
               info = formatMessage("DOCUMENT_COUNT_NONE");
               break;

            case 1:
               info = formatMessage("DOCUMENT_COUNT_ONE", selected);
               break;

            default:
               info = formatMessage("DOCUMENT_COUNT_MULTI", new Object[] { value, selected });
               break;
         }
         mStatusBar.setDocumentCountInfo(info);
      }
   }

   @Override
   protected UIWindowContext createWindowContext()
   {
      // Each call creates a new context tied to this window.
      return new DocumentListWindowContext();
   }

   /**
    * The listener list is created only when at least one provider exists. A provider that returns
    * a null listener is skipped. Each listener registers with its own fresh context.
    */
   private void registerExtensionListeners()
   {
      Iterator<DocumentListExtensionServiceProvider> providers = getUI().getExtensionServiceProviders(DocumentListExtensionServiceProvider.class);
      if (providers.hasNext())
      {
         mExtensionListeners = new ArrayList();
         DocumentListWindowContext context = new DocumentListWindowContext();
         while (providers.hasNext())
         {
            DocumentListExtensionServiceProvider next = providers.next();
            DocumentListExtensionListener listener = next.newDocumentListExtensionListener();
            if (listener != null)
            {
               mExtensionListeners.add(listener);
               listener.register(context);
            }
         }
      }
   }

   /**
    * Calls unregister on each listener in registration order, passing a new context.
    */
   private void unregisterExtensionListeners()
   {
      if (mExtensionListeners != null)
      {
         int cnt = mExtensionListeners.size();
         DocumentListWindowContext context = new DocumentListWindowContext();
         for (int i=0; i<cnt; i++)
         {
            DocumentListExtensionListener listener = mExtensionListeners.get(i);
            listener.unregister(context);
         }
      }
   }

   /**
    * Tells each listener, in registration order, before a document opens. A listener that throws
    * stops the later listeners and the open.
    */
   private void fireOpenDocumentEvent(EditorActionOpenData data) throws OperationFailedException
   {
      if (mExtensionListeners != null)
      {
         int cnt = mExtensionListeners.size();
         DocumentListWindowContext context = new DocumentListWindowContext();
         for (int i=0; i<cnt; i++)
         {
            DocumentListExtensionListener listener = mExtensionListeners.get(i);
            listener.beforeOpenDocument(context, data);
         }
      }
   }

   @Override
   protected AutoexecProcedureTargetType getAutoexecProcedureTargetType()
   {
      // Autoexec procedures for this window are looked up with the LIST target type.
      return AutoexecProcedureTargetType.LIST;
   }
   
   public FolderName getHomeFolder()
   {
      return mHomeFolder;
   }

   /**
    * Setting a home folder before the first physical setCurrentFolder keeps that call from
    * replacing it.
    */
   public void setHomeFolder(FolderName homeFolder)
   {
      mHomeFolder = homeFolder;
   }

   abstract DocumentName getNextDocument(DocumentName documentName, boolean forward);

   public void setEditorOpenerUserData(Object editorOpenerUserData)
   {
      mEditorOpenerUserData = editorOpenerUserData;
   }

   /**
    * Context handed to extensions; canClose always returns true.
    */
   private class DocumentListWindowContext extends AbstractWindow.WindowContext implements DocumentListContext
   {
      @Override
      protected boolean canClose()
      {
         return true;
      }

      /**
       * Returns null when no origin is set. For a physical folder it returns the folder's name, or
       * null without a folder. Any other origin is returned as its enum constant name.
       */
      @Override
      public String getCurrentFolder()
      {
         FolderOrigin currentFolderOrigin = DocumentListWindow.this.getCurrentFolderOrigin();
         if (currentFolderOrigin == null)
         {
            return null;
         }
         if (FolderOrigin.physical.equals(currentFolderOrigin))
         {
            FolderName result = DocumentListWindow.this.getCurrentFolder();
            return result == null?null:result.getName();
         }
         return currentFolderOrigin.name();
      }
   }
}
