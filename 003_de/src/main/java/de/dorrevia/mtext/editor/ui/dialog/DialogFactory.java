/*
 * Declares, as an abstract class, the creation points for the editor's dialogs, message boxes and
 * prompts, and concrete subclasses supply every abstract method. The base class itself holds only
 * the DialogConfiguration passed to its protected constructor and returns it from
 * getDialogConfiguration. Its one other concrete method is a showSignatureDialog overload that
 * forwards to the abstract one with SignatureType.LEFT. Most methods take an IComposite parent.
 * Prompts such as inputQuery and importQuery pass text back through a caller-owned StringBuffer
 * alongside their return value, and importQuery bundles its several answers in the nested
 * ImportQueryResult holder.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.project.ModelSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.Hyperlink;
import de.dorrevia.mtext.editor.model.IBausteinSearchFolderDataProvider;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.AbstractWindow;
import de.dorrevia.mtext.editor.ui.BulletIndentsUtils;
import de.dorrevia.mtext.editor.ui.EditorConfiguration;
import de.dorrevia.mtext.editor.ui.Favourite;
import de.dorrevia.mtext.editor.ui.FavouriteRootFolder;
import de.dorrevia.mtext.editor.ui.HeaderFooterContainer;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.datamapping.IDataMappingUI;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DialogFactory
{
   /**
    * Final and set once in the constructor, so it stays the same for the factory's lifetime. The
    * constructor does no null check, so it holds whatever a subclass passes, null included.
    */
   private final DialogConfiguration mDialogConfiguration;

   /**
    * Protected, so only subclasses and classes in this package can call it. The configuration is
    * stored as given and later returned unchanged by getDialogConfiguration.
    */
   protected DialogFactory(final DialogConfiguration pDialogConfiguration)
   {
      mDialogConfiguration = pDialogConfiguration;
   }
   
   /**
    * pModal is handed straight to the implementation. Here and in the abstract creators below, the
    * base class adds no behaviour, so what each returns, and whether it is already shown, is up to
    * the subclass.
    */
   public abstract IFontDialog newFontDialog(final IComposite pParent, final boolean pModal);
   
   public abstract ITableDialog newTableDialog(final IComposite pParent);
   
   public abstract ICuaInfoDialog newCuaInfoDialog(final IComposite pParent);
   
   public abstract ISearchDialog newSearchDialog(final IComposite pParent);

   /**
    * Unlike the dialog creators this takes no parent, so nothing in the signature ties the
    * returned WidgetFactory to a window.
    */
   public abstract WidgetFactory getWidgetFactory();
   
   public abstract IInputDialog newInputDialog(final String pTitle, final IComposite pParent, final int pFlags);
   
   /**
    * Adds an Iterator<String> of initial elements and a change listener to the shorter overload.
    * An Iterator can be walked only once, so each call needs its own iterator.
    */
   public abstract IInputDialog newInputDialog(final String pTitle, final IComposite pParent, final int pFlags, final Iterator<String> pInitialElements, final IValueChangedListener pListener);
   
   /**
    * Returns the same IInputDialog type as newInputDialog but takes no title, only the parent and
    * the int flags.
    */
   public abstract IInputDialog newPasswordDialog(final IComposite pParent, final int pFlags);

   public abstract IParagraphDialog newParagraphDialog(final IComposite pParent, final SpellcheckerEngine pSpellcheckerEngine, final boolean pCheckStyleNames);
   
   /**
    * Takes three separate ParagraphStyle lists plus font map, settings and option storage as
    * arguments, so the implementation needs no further state from the factory to build the dialog.
    */
   public abstract IBulletSettingsDialog newBulletDialog(final IComposite pParent, final BulletIndentsUtils pBulletsUtils, final GlobalSettings pGlobalSettings, final Map pFixedFontMap, final OptionStorage pOptionStorage, final boolean pEnableStartNumber, final List<ParagraphStyle> pHeadingParagraphStyles, final List<ParagraphStyle> pListParagraphStyles, final List<ParagraphStyle> pBulletParagraphStyles);

   /**
    * Declares the checked ImageRendererNotAvailableException, so every caller must catch or
    * rethrow it. newInlinePictureDialog at the end of the class has the same parameter types and
    * the same checked exception.
    */
   public abstract IPictureDialog newPictureDialog(final IComposite pParent, final FolderName pIncludesFolder, final BitmapImageResolver pImageResolver, final OptionStorage pOptionStorage)
      throws ImageRendererNotAvailableException;

   /**
    * Builds a data provider rather than a dialog and takes no parent window. Its tree factory and
    * start folder parameters match those of newBausteinSearchDialog below.
    */
   public abstract IBausteinSearchFolderDataProvider newBausteinSearchFolderDataProvider(final ModelSearchTreeFactoryBase pTreeFactory, final FolderName pStartFolder);
   
   /**
    * Receives all of its collaborators, including option storage, settings, editor configuration,
    * resource provider and tree factory, as arguments, and reports through the given
    * IBausteinDialogListener. The two String arrays are passed on as given.
    */
   public abstract IBausteinSearchDialog newBausteinSearchDialog(final IComposite pParentWindow,
                                                                 IBausteinDialogListener pListener,
                                                                 OptionStorage pOptionStorage,
                                                                 GlobalSettings pGlobalSettings,
                                                                 EditorConfiguration pEditorConfiguration,
                                                                 FolderName pStartFolder,
                                                                 IResourceProvider pResourceProvider,
                                                                 ModelSearchTreeFactoryBase pTreeFactory,
                                                                 String[] pOuterFieldsCheckedText,
                                                                 String[] pOuterFieldsNames);

   public abstract ISymbolDialog newSymbolDialog(IComposite pParent, GlobalSettings pGlobalSettings, Map pCharReplacementsMap, final FontInformation pFontInfo);

   public abstract ICellBordersDialog newCellBordersDialog(IComposite pParent, boolean pDefaultAllBorders);

   public abstract ITableSizePickerWindow newTableSizePickerWindow(IComposite pParent);

   public abstract IFieldDialog newFieldDialog(IComposite pParent, OptionStorage pOptionStorage);

   public abstract IHyperlinkDialog newHyperlinkDialog(IComposite pParent, OptionStorage pOptionStorage, List<Bookmark> pExistingBookmarks);   
   
   /**
    * Differs from newHyperlinkDialog only by the extra Hyperlink argument. Both return the same
    * IHyperlinkDialog interface type.
    */
   public abstract IHyperlinkDialog editHyperlinkDialog(IComposite pParent, OptionStorage pOptionStorage, List<Bookmark> pExistingBookmarks, Hyperlink pHyperlink);

   public abstract IConfigurationDialog newConfigurationDialog(IComposite pParent);

   public abstract ISpellcheckDialog newSpellcheckDialog(IComposite pParent, SpellcheckerEngine pSpellcheckerEngine, OptionStorage pOptionStorage, final boolean pStartAutomatically);

   /**
    * Takes both an AbstractWindow and an IComposite, plus the UI and an IServerSideProvider. The
    * boolean pDocument is forwarded for the implementation to interpret.
    */
   public abstract ISaveAsDialog newSaveAsDialog(AbstractWindow pParent, IComposite pWindow, UI pUI, IServerSideProvider pDocStore, DocumentName pDocumentName, boolean pDocument);
   
   public abstract IOpenDialog newOpenDialog(AbstractWindow pParent, final IComposite pWindow, UI pUI, IServerSideProvider pResourceProvider, FolderName pDefaultFolder);
   
   /**
    * The inputQuery overloads report through their boolean return and write the entered text into
    * the caller's StringBuffer pResult. The caller creates and owns the buffer and should read it
    * only after the call returns.
    */
   public abstract boolean inputQuery(String pTitle, IComposite pParent, String pInputQuery, StringBuffer pResult);
   
   /**
    * Same as the shorter form but also passes pDefaultValue to the implementation.
    */
   public abstract boolean inputQuery(String pTitle, IComposite pParent, String pInputQuery, String pDefaultValue, StringBuffer pResult);  
   
   /**
    * Widest form, which also hands an IValueChangedListener to the implementation.
    */
   public abstract boolean inputQuery(String pTitle, IComposite pParent, String pInputQuery, String pDefaultValue, StringBuffer pResult,
                                      final IValueChangedListener pValueChangedListener);

   /**
    * Immutable holder returned by importQuery, because a Java method returns only one value. It
    * carries the boolean result, the open-imported flag and an
    * IImportDialog.MultipleNamesResolution, and all three fields are final and set only in the
    * constructor.
    */
   public static class ImportQueryResult
   {
      private final boolean mResult;
      private final boolean mOpenImported;
      private final IImportDialog.MultipleNamesResolution mMultipleNamesResolution;
      
      /**
       * Stores the three arguments as given. A null resolution stays null and is returned
       * unchanged by getMultipleNamesResolution.
       */
      public ImportQueryResult(final boolean pResult, final boolean pOpenImported, final IImportDialog.MultipleNamesResolution pMultipleNamesResolution)
      {
         mResult                  = pResult;
         mOpenImported            = pOpenImported;
         mMultipleNamesResolution = pMultipleNamesResolution;
      }
      
      public boolean isResult()
      {
         return mResult;
      }
      
      public boolean isOpenImported()
      {
         return mOpenImported;
      }
      
      public IImportDialog.MultipleNamesResolution getMultipleNamesResolution()
      {
         return mMultipleNamesResolution;
      }
      
   }
   
   /**
    * Returns its answers in an ImportQueryResult and writes the chosen name into the caller's
    * StringBuffer pNewDocumentName, so a caller reads both after the call.
    */
   public abstract ImportQueryResult importQuery(final IComposite pParent, final String pTitle, final String pText, final String pDefaultName, final boolean pAllowOpen, final StringBuffer pNewDocumentName);     
   
   public abstract IMessageDialog newMessageDialog(final String pMessage, final IComposite pParentShell, final int pType);
   
   /**
    * With the same leading arguments, a boolean fourth argument selects this pShowNext overload
    * and an int selects the pButtonMask overload below, so a literal true or false versus an int
    * decides which one Java binds.
    */
   public abstract IMessageDialog newMessageDialog(final String pMessage, final IComposite pParentShell, final int pType, final boolean pShowNext);
   
   public abstract IMessageDialog newMessageDialog(final String                                  pText,
                                                   final IComposite                              pParentShell,
                                                   final int                                     pType,
                                                   final int                                     pButtonMask);
   
   /**
    * Combines both the int pButtonMask and the boolean pShowNext in one signature.
    */
   public abstract IMessageDialog newErrorSaveMessageDialog(final String pText, final IComposite pParentShell, final int pType, final int pButtonMask, final boolean pShowNext);
   
   public abstract void showMessage(final String pTitle, final IComposite pParent, final String pText);
   
   public abstract void showMessage(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails);
   
   public abstract void errorMessage(final String pTitle, final IComposite pParent, final String pText);
   
   /**
    * The errorMessage overloads add, in growing combinations, detail text, a pMayBeIgnored flag
    * and an OperationFailedException.MessageType, and the last form takes all of them.
    */
   public abstract void errorMessage(final String pTitle, final IComposite pParent, final String pText, final OperationFailedException.MessageType pCompleteVersionRequired);
   
   public abstract void errorMessage(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails, final boolean pMayBeIgnored);
   
   public abstract void errorMessage(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails, final boolean pMayBeIgnored, final OperationFailedException.MessageType pCompleteVersionRequired);

   public abstract boolean okCancel(final String pTitle, final IComposite pParent, final String pText);
   
   public abstract boolean okCancel(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails);
   
   /**
    * Unlike okCancel, yesNoCancel and yesNoCancelAll return an int because a boolean cannot tell
    * three or more answers apart. The codes are defined by the implementation.
    */
   public abstract int yesNoCancel(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails);
   
   public abstract int yesNoCancelAll(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails);
   
   /**
    * Returns a boolean like okCancel. The int pDefaultButton is passed through, and this class
    * fixes none of its values.
    */
   public abstract boolean yesNoConfirm(final String pTitle, final IComposite pParent, final String pText, final String pTextDetails, final int pDefaultButton);
   
   public abstract void showAboutBox(final IComposite pParent, final String pProduct, final String pVersion, final String pCopyright, final String pURL);
   
   public abstract void showHelpWindow(final IComposite pParent, final String pURL);

   /**
    * Fills in SignatureType.LEFT as the default type and forwards the other arguments unchanged. A
    * call here therefore gives the same result as calling the abstract overload with LEFT
    * explicitly.
    */
   public SignatureType showSignatureDialog(final IComposite           pParent, 
                                            final DocumentUserInformation pUserInformation, 
                                            final boolean              pVerifyPassword)
   {
      return showSignatureDialog(pParent, pUserInformation, SignatureType.LEFT, pVerifyPassword);
   }
   
   public abstract SignatureType showSignatureDialog(final IComposite            pParent, 
                                                     final DocumentUserInformation  pUserInformation, 
                                                     final SignatureType         pDefaultSignatureType, 
                                                     final boolean               pVerifyPassword);
   
   /**
    * Returns a boolean. showSimpleDocumentPropertiesDialog below takes the same arguments minus
    * pCanChangeDefaultSettings and returns nothing.
    */
   public abstract boolean showDocumentPropertiesDialog(final IComposite                 pParent, 
                                                        final OptionStorage              pOptionStorage, 
                                                        final DocumentProperties         pDocumentProperties, 
                                                        final GlobalSettings             pGlobalSettings, 
                                                        final DocumentVersion[]             pDocumentVersions, 
                                                        final IDocumentVersionListCallback pListCallback, 
                                                        final boolean                    pCanChangeDefaultSettings,
                                                        final IServerSideProvider               pUI);

   /**
    * Shares the properties, the version array and the list callback with the properties dialogs,
    * but takes neither GlobalSettings nor an IServerSideProvider.
    */
   public abstract boolean showVersionsDialog(final IComposite                 pParent, 
                                              final OptionStorage              pOptionStorage, 
                                              final DocumentProperties         pDocumentProperties, 
                                              final DocumentVersion[]             pDocumentVersions,                                              
                                              final IDocumentVersionListCallback pListCallback, 
                                              final boolean                    pCanChangeDefaultSettings);
   
   public abstract void showSimpleDocumentPropertiesDialog(final IComposite                 pParent, 
                                                           final OptionStorage              pOptionStorage, 
                                                           final DocumentProperties         pDocumentProperties, 
                                                           final GlobalSettings             pGlobalSettings, 
                                                           final DocumentVersion[]             pDocumentVersions, 
                                                           final IDocumentVersionListCallback pListCallback,
                                                           final IServerSideProvider               pUI);
   
   /**
    * Input and output travel as ColumnsDialogInput and ColumnsDialogResults objects rather than as
    * separate parameters and out-buffers.
    */
   public abstract ColumnsDialogResults showColumnDialog(final IComposite pParent, final ColumnsDialogInput pInput);

   public abstract void showErrorsDialog(final IComposite pParent, final Exception[] pErrors);

   /**
    * Same as the shorter overload but with an explicit title. Both take the errors as an Exception
    * array.
    */
   public abstract void showErrorsDialog(final IComposite pParent, final String pDialogTitle, final Exception[] pErrors);

   /**
    * The three favourites methods share option storage, resource provider, root folder, listener
    * and user information. Only showInsertFavouriteDialog returns a value, a Favourite, and it has
    * no pModal flag. The organize and add-selected forms return void and take pModal.
    */
   public abstract void showOrganizeFavouritesDialog(final IComposite               pParent,
                                                     final OptionStorage            pOptionStorage, 
                                                     final IResourceProvider        pResourceProvider, 
                                                     final FavouriteRootFolder      pRootFavouriteFolder, 
                                                     final boolean                  pModal,
                                                     final IFavouritesDialogListener pListener,
                                                     final DocumentUserInformation     pDocumentUserInformation);
   
   public abstract void showAddSelectedAsFavouriteDialog(final IComposite               pParent,
                                                         final OptionStorage            pOptionStorage, 
                                                         final IResourceProvider        pResourceProvider, 
                                                         final FavouriteRootFolder      pRootFolder,
                                                         final boolean                  pModal,
                                                         final IFavouritesDialogListener pListener,
                                                         final DocumentUserInformation     pDocumentUserInformation);

   public abstract Favourite showInsertFavouriteDialog(final IComposite               pParent,
                                                       final OptionStorage            pOptionStorage, 
                                                       final IResourceProvider        pResourceProvider, 
                                                       final FavouriteRootFolder      pRootFolder,
                                                       final IFavouritesDialogListener pListener,
                                                       final DocumentUserInformation     pDocumentUserInformation);
   
   /**
    * Receives the candidates as an IProjectInformation array and returns a SelectionResult.
    */
   public abstract SelectionResult showSelectApplicationDialog(final IComposite           pParent, 
                                                               final OptionStorage        pOptionStorage, 
                                                               final BitmapImageResolver  pImageResolver,
                                                               final IProjectInformation[] pProjectInformationArray);
   
   /**
    * Returns the configuration given to the constructor, the only state this base class holds.
    * DialogPanel in this package receives a DialogConfiguration through its own
    * setDialogConfiguration.
    */
   public DialogConfiguration getDialogConfiguration()
   {
      return mDialogConfiguration;
   }
   
   /**
    * The parameter is typed Object and named pDummy, and the base class puts no constraint on it.
    */
   public abstract IComposite getParentWindow(final Object pDummy);

   /**
    * Takes an MTextClient directly, where several other creators take an IServerSideProvider.
    */
   public abstract IDataMappingUI newDatamappingUI(IComposite                pParent, 
                                                   OptionStorage                  pOptionStorage, 
                                                   MTextClient pDocumentService);

   public abstract IFileFormatDialog newFileFormatDialog(IComposite pParent);

   public abstract IChangeUserPasswordDialog newChangeUserPasswordDialog(IComposite pParent, IServerSideProvider pResourceProvider);

   /**
    * Returns a String rather than a dialog object. pSuggestedPrinterName is handed to the
    * implementation as given.
    */
   public abstract String showPrinterSelectionDialog(IComposite pParent, String pSuggestedPrinterName);

   /**
    * Returns PropertyValues. showInsertAttachmentDialog below drops pInitialTabIndex, pIsModal and
    * pAttachmentDefaults and keeps the rest in the same order.
    */
   public abstract PropertyValues showAttachmentConfigurationDialog(
                 IComposite                      pParent,
                 OptionStorage                   pOptionStorage,
                 ImportFileDialogCallback        pImportFileCallback, 
                 FolderName                      pIncludesFolder,
                 BitmapImageResolver             pImageResolver,
                 PropertyValues                  pAttachmentPropertyValues,
                 int                             pInitialTabIndex, 
                 boolean                         pIsModal,
                 PropertyValues                  pAttachmentDefaults,
                 HeaderFooterContainer           pFolderContainer);

   public abstract PropertyValues showInsertAttachmentDialog(
                 IComposite                      pParent,
                 OptionStorage                   pOptionStorage,
                 ImportFileDialogCallback        pImportFileCallback, 
                 FolderName                      pIncludesFolder,
                 BitmapImageResolver             pImageResolver,
                 PropertyValues                  pAttachmentPropertyValues,
                 HeaderFooterContainer           pFolderContainer);

   /**
    * Declares the checked ProviderException rather than the ImageRendererNotAvailableException of
    * the picture creators, so callers must handle it.
    */
   public abstract IResourceInfo showBrowseImageDialog(IComposite pParent, final FolderName pIncludesFolder, final BitmapImageResolver pImageResolver, final String pInitialSelectedImageName) throws ProviderException;

   /**
    * Has the same parameter types and checked exception as newPictureDialog, so a caller can
    * choose either one without changing its arguments or its exception handling.
    */
   public abstract IPictureDialog newInlinePictureDialog(IComposite pParent, FolderName pIncludesFolder, BitmapImageResolver pImageResolver, OptionStorage pOptionStorage) throws ImageRendererNotAvailableException;
}
