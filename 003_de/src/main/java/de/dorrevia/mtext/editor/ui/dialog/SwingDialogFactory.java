/*
 * Builds the Swing versions of the editor's dialogs by overriding the factory methods of
 * GenericDialogFactory. Most methods turn the abstract IComposite parent into a concrete Swing
 * owner. A SwingDialog yields its dialog, an IFrame yields its frame, and anything else, null
 * included, yields a null Frame owner. Each method then constructs the matching Swing dialog or
 * controller and either returns it for the caller to drive or shows it and converts its outcome
 * into a return value. Error messages and the errors dialog run as Runnables through
 * SwingUIUpdate.modifyUI, and getParentWindow maps a raw AWT component back to an IComposite
 * through the widget factory.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.project.ModelSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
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
import de.dorrevia.mtext.editor.ui.BausteinSearchFolderDataProvider;
import de.dorrevia.mtext.editor.ui.BulletIndentsUtils;
import de.dorrevia.mtext.editor.ui.EditorConfiguration;
import de.dorrevia.mtext.editor.ui.Favourite;
import de.dorrevia.mtext.editor.ui.FavouriteRootFolder;
import de.dorrevia.mtext.editor.ui.HeaderFooterContainer;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.datamapping.IDataMappingUI;
import de.dorrevia.mtext.editor.ui.datamapping.SwingDataMappingUI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.gui.ApplicationFrame;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.Container;
import java.awt.Frame;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Main factory for generating Swing dialogs.
 */
public class SwingDialogFactory extends GenericDialogFactory {
    /**
     * The localizator is looked up by the DialogResources class name and handed to the base class.
     * The later getLocalizator and mLocalizator uses read that state back from the base class.
     */
    public SwingDialogFactory(WidgetFactory widgetFactory, IHelpSystemProvider helpSystem) {
        super(widgetFactory, SwingLocalizator.getLocalizator(DialogResources.class.getName()), helpSystem);
    }

    @Override
    public void errorMessage(final String helpId, final IComposite parent, final String message) {
        // The inherited display is wrapped in a Runnable and passed to SwingUIUpdate.modifyUI with
        // the flag true, instead of being called on the current thread. The parameters are final
        // so the anonymous class can capture them.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                _errorMessage(helpId, parent, message);
            }
        };
        SwingUIUpdate.modifyUI(r, true);
    }

    /**
     * Gives the Runnable a way to reach the inherited implementation. An unqualified errorMessage
     * call inside run would dispatch to this class's override and wrap the message again without
     * end. A plain super call there would refer to the anonymous class's own superclass.
     */
    private void _errorMessage(String helpId, IComposite parent, String message) {
        super.errorMessage(helpId, parent, message);
    }

    @Override
    public void errorMessage(final String helpId, final IComposite parent, final String message, final OperationFailedException.MessageType messageType) {
        // Same route as the three-argument overload, with the message type captured as well so the
        // inherited code can choose its presentation.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                _errorMessage(helpId, parent, message, messageType);
            }
        };
        SwingUIUpdate.modifyUI(r, true);
    }

    /**
     * Reaches the message-type variant of the base class for the Runnable.
     */
    private void _errorMessage(String helpId, IComposite parent, String message, OperationFailedException.MessageType messageType) {
        super.errorMessage(helpId, parent, message, messageType);
    }

    @Override
    public void errorMessage(final String helpId, final IComposite parent, final String message, final String caption, final boolean wordWrap) {
        // Caption and word-wrap flag are captured unchanged and passed on inside the Runnable.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                _errorMessage(helpId, parent, message, caption, wordWrap);
            }
        };
        SwingUIUpdate.modifyUI(r, true);
    }

    /**
     * Reaches the base implementation that takes a caption and a wrap flag.
     */
    private void _errorMessage(String helpId, IComposite parent, String message, String caption, boolean wordWrap) {
        super.errorMessage(helpId, parent, message, caption, wordWrap);
    }

    @Override
    public void errorMessage(final String helpId, final IComposite parent, final String message, final String caption, final boolean wordWrap,
            final OperationFailedException.MessageType messageType) {
        // The most complete overload, capturing all five values for the deferred base call.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                _errorMessage(helpId, parent, message, caption, wordWrap, messageType);
            }
        };
        SwingUIUpdate.modifyUI(r, true);
    }

    /**
     * Reaches the base variant that takes caption, wrap flag and message type together.
     */
    private void _errorMessage(String helpId, IComposite parent, String message, String caption, boolean wordWrap,
            OperationFailedException.MessageType messageType) {
        super.errorMessage(helpId, parent, message, caption, wordWrap, messageType);
    }

    @Override
    public IParagraphDialog newParagraphDialog(IComposite parent, SpellcheckerEngine spellEngine, boolean workbenchMode) {
        // The colour sub-factory is built from the raw parent before the owner is resolved, so all
        // three branches below receive the same instance.
        ColorDialogFactory colorDialogFactory = new ColorDialogFactory(parent, workbenchMode, getDialogConfiguration(), mLocalizator);
        // Owner resolution used throughout this class. SwingDialog is tested before IFrame, so an
        // object that is both gets the dialog as owner. A null parent fails both instanceof tests
        // and falls to the last branch.
        if (parent instanceof SwingDialog) {
            return new SwingParagraphDialog(((SwingDialog) parent).getDialog(), spellEngine, getDialogConfiguration(), getHelpSystem(), workbenchMode,
                    colorDialogFactory);
        } else if (parent instanceof IFrame) {
            return new SwingParagraphDialog(((IFrame) parent).getFrame(), spellEngine, getDialogConfiguration(), getHelpSystem(), workbenchMode,
                    colorDialogFactory);
        } else {
            // The cast gives the null a Frame type, so it binds to the same frame-owner
            // constructor a real IFrame would use.
            return new SwingParagraphDialog((Frame) null, spellEngine, getDialogConfiguration(), getHelpSystem(), workbenchMode, colorDialogFactory);
        }
    }

    @Override
    public IChangeUserPasswordDialog newChangeUserPasswordDialog(IComposite parent, IServerSideProvider serverSideProvider) {
        // Same owner resolution as the paragraph dialog. This dialog takes no colour factory but
        // gets the server-side provider the password change goes through.
        if (parent instanceof SwingDialog) {
            return new SwingChangeUserPasswordDialog(((SwingDialog) parent).getDialog(), serverSideProvider, getDialogConfiguration(), getHelpSystem());
        } else if (parent instanceof IFrame) {
            return new SwingChangeUserPasswordDialog(((IFrame) parent).getFrame(), serverSideProvider, getDialogConfiguration(), getHelpSystem());
        } else {
            return new SwingChangeUserPasswordDialog((Frame) null, serverSideProvider, getDialogConfiguration(), getHelpSystem());
        }
    }

    @Override
    public IFontDialog newFontDialog(IComposite parent, boolean workbenchMode) {
        ColorDialogFactory colorDialogFactory = new ColorDialogFactory(parent, workbenchMode, getDialogConfiguration(), mLocalizator);
        // Unlike most methods here, the font dialog receives the raw IComposite and the widget
        // factory and does no owner resolution of its own.
        return new SwingFontDialog(mWidgets, parent, mLocalizator, colorDialogFactory);
    }

    @Override
    public ICuaInfoDialog newCuaInfoDialog(IComposite parent) {
        if (parent instanceof SwingDialog) {
            return new SwingCuaInfoDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration());
        } else if (parent instanceof IFrame) {
            return new SwingCuaInfoDialog(((IFrame) parent).getFrame(), getDialogConfiguration());
        } else {
            return new SwingCuaInfoDialog((Frame) null, getDialogConfiguration());
        }
    }

    @Override
    public IBulletSettingsDialog newBulletDialog(IComposite parent, BulletIndentsUtils bulletUtils, GlobalSettings aGlobalSettings,
            Map aFontNameAliases, OptionStorage optionStorage, boolean workbenchMode, List<ParagraphStyle> bulletStyles,
            List<ParagraphStyle> graphicBulletStyles, List<ParagraphStyle> numberingStyles) {
        ColorDialogFactory colorDialogFactory = new ColorDialogFactory(parent, workbenchMode, getDialogConfiguration(), mLocalizator);
        // The controller receives the raw parent and this factory, so any sub-dialogs it opens
        // come from the same Swing factory.
        return new SwingBulletSettingsDialogController(parent, bulletUtils, this, aGlobalSettings, aFontNameAliases, optionStorage, getHelpSystem(),
                workbenchMode, colorDialogFactory, bulletStyles, graphicBulletStyles, numberingStyles);
    }

    @Override
    public IBausteinSearchDialog newBausteinSearchDialog(IComposite parent, IBausteinDialogListener dialogListener, OptionStorage optionStorage,
            GlobalSettings globalSettings, EditorConfiguration conf, FolderName aFolderName, IResourceProvider resourceProvider,
            ModelSearchTreeFactoryBase factory, String[] searchTreeRootPath, String[] searchTreeSelection) {
        // The folder data provider is created through this class's own public
        // newBausteinSearchFolderDataProvider, so an override of that method in a subclass also
        // takes effect here.
        return new SwingBausteinSearchDialogController(parent, this, dialogListener, optionStorage, globalSettings, conf, newBausteinSearchFolderDataProvider(
                factory, aFolderName), getHelpSystem(), resourceProvider, searchTreeRootPath, searchTreeSelection);
    }

    @Override
    public ISymbolDialog newSymbolDialog(IComposite parent, GlobalSettings aGlobalSettings, Map aFontNameAliases, FontInformation fontInfo) {
        // The controller gets the raw parent together with the global settings, font aliases and
        // current font information it shows symbols from.
        return new SwingSymbolDialogController(parent, getDialogConfiguration(), getHelpSystem(), aGlobalSettings, aFontNameAliases, fontInfo);
    }

    @Override
    public IFieldDialog newFieldDialog(IComposite parent, OptionStorage optionStorage) {
        // The field dialog is built by a controller whose name says variable, and it is handed the
        // option storage directly.
        return new SwingVariableDialogController(parent, getDialogConfiguration(), optionStorage, getHelpSystem());
    }

    @Override
    public ICellBordersDialog newCellBordersDialog(IComposite parent, boolean workbenchMode) {
        // Like the paragraph dialog, the colour factory is made once up front and shared by
        // whichever owner branch runs.
        ColorDialogFactory colorDialogFactory = new ColorDialogFactory(parent, workbenchMode, getDialogConfiguration(), mLocalizator);
        if (parent instanceof SwingDialog) {
            return new SwingCellBordersDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), getHelpSystem(), colorDialogFactory);
        } else if (parent instanceof IFrame) {
            return new SwingCellBordersDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), getHelpSystem(), colorDialogFactory);
        } else {
            return new SwingCellBordersDialog((Frame) null, getDialogConfiguration(), getHelpSystem(), colorDialogFactory);
        }
    }

    @Override
    public ITableSizePickerWindow newTableSizePickerWindow(IComposite parent) {
        SwingTableSizePickerWindow result;
        if (parent instanceof SwingDialog) {
            result = new SwingTableSizePickerWindow(((SwingDialog) parent).getDialog());
        } else if (parent instanceof IFrame) {
            result = new SwingTableSizePickerWindow(((IFrame) parent).getFrame());
        } else {
            result = new SwingTableSizePickerWindow((Frame) null);
        }
        // Window.pack sizes the window to its preferred size before it is returned. The caller
        // then only needs to position and show it.
        result.pack();
        return result;
    }

    @Override
    public void showAboutBox(IComposite parent, String versionId, String serverName, String serverDescription, String serverVersion) {
        SwingAboutBox about;
        if (parent instanceof SwingDialog) {
            about = new SwingAboutBox(((SwingDialog) parent).getDialog(), getDialogConfiguration(), getLocalizator(), getHelpSystem());
        } else if (parent instanceof IFrame) {
            about = new SwingAboutBox(((IFrame) parent).getFrame(), getDialogConfiguration(), getLocalizator(), getHelpSystem());
        } else {
            about = new SwingAboutBox((Frame) null, getDialogConfiguration(), getLocalizator(), getHelpSystem());
        }
        // The four server and version values and the dialog configuration are applied before pack.
        // As a result, pack measures the content as it will be shown. The box is then made visible
        // and nothing is returned.
        about.setVersion(versionId);
        about.setServerName(serverName);
        about.setServerDesc(serverDescription);
        about.setServerVersion(serverVersion);
        about.applyDialogConfiguration();
        about.pack();
        about.setVisible(true);
    }

    @Override
    public void showHelpWindow(IComposite parent, String helpId) {
        // The parent is not used. With no help system configured the call does nothing, and
        // otherwise only the help id is passed on.
        IHelpSystemProvider helpSystem = getHelpSystem();
        if (helpSystem != null) {
            helpSystem.showHelp(helpId);
        }
    }

    @Override
    public IConfigurationDialog newConfigurationDialog(IComposite parent) {
        SwingConfigurationDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingConfigurationDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), getHelpSystem());
        } else if (parent instanceof IFrame) {
            dialog = new SwingConfigurationDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), getHelpSystem());
        } else {
            dialog = new SwingConfigurationDialog((Frame) null, getDialogConfiguration(), getHelpSystem());
        }
        // The configuration is applied before pack, as in the about box. The dialog is returned
        // without being shown, so the caller decides when to display it.
        dialog.applyDialogConfiguration();
        dialog.pack();
        return dialog;
    }

    @Override
    public ISpellcheckDialog newSpellcheckDialog(IComposite parent, SpellcheckerEngine spellEngine, OptionStorage optionStorage,
            boolean showOnlyBlackListErrors) {
        SwingSpellDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingSpellDialog(((SwingDialog) parent).getDialog(), this, getDialogConfiguration(), spellEngine, optionStorage, getHelpSystem(),
                    showOnlyBlackListErrors);
        } else if (parent instanceof IFrame) {
            dialog = new SwingSpellDialog(((IFrame) parent).getFrame(), this, getDialogConfiguration(), spellEngine, optionStorage, getHelpSystem(),
                    showOnlyBlackListErrors);
        } else {
            dialog = new SwingSpellDialog((Frame) null, this, getDialogConfiguration(), spellEngine, optionStorage, getHelpSystem(), showOnlyBlackListErrors);
        }
        dialog.pack();
        // Centres the dialog over its owner. For an owner that is not showing,
        // Window.setLocationRelativeTo centres it on the screen instead.
        dialog.setLocationRelativeTo(dialog.getParent());
        return dialog;
    }

    @Override
    public IPictureDialog newPictureDialog(IComposite parent, FolderName base, BitmapImageResolver resolver, OptionStorage optionStorage)
            throws ImageRendererNotAvailableException {
        // The final false is the only difference from newInlinePictureDialog, which passes true.
        // Both may throw ImageRendererNotAvailableException.
        return new SwingPictureDialogController(parent, this, base, resolver, getHelpSystem(), optionStorage, false);
    }

    @Override
    public IPictureDialog newInlinePictureDialog(IComposite parent, FolderName base, BitmapImageResolver resolver, OptionStorage optionStorage)
            throws ImageRendererNotAvailableException {
        // Inline variant: the same controller as newPictureDialog, with the last flag set to true.
        return new SwingPictureDialogController(parent, this, base, resolver, getHelpSystem(), optionStorage, true);
    }

    @Override
    public SignatureType showSignatureDialog(IComposite parent, DocumentUserInformation userInfo, SignatureType defaultType, boolean verifyPassword) {
        SwingSignatureDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingSignatureDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), getHelpSystem());
        } else if (parent instanceof IFrame) {
            dialog = new SwingSignatureDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), getHelpSystem());
        } else {
            dialog = new SwingSignatureDialog((Frame) null, getDialogConfiguration(), getHelpSystem());
        }
        // The dialog is made modal and not resizable, and the default signature type is preset,
        // all before execute. The chosen type returned by execute is what this method returns.
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setSignatureType(defaultType);
        return dialog.execute(userInfo, verifyPassword);
    }

    @Override
    public boolean showDocumentPropertiesDialog(IComposite parent, OptionStorage optionStorage, DocumentProperties properties, GlobalSettings environment,
            DocumentVersion[] versions, IDocumentVersionListCallback versionListCallback, boolean readOnly, IServerSideProvider ssp) {
        // The full variant keeps the caller's readOnly flag and sets showAll to true.
        return showDocumentPropertiesDialog(parent, optionStorage, properties, environment, versions, versionListCallback, readOnly, true, ssp);
    }

    @Override
    public void showSimpleDocumentPropertiesDialog(IComposite parent, OptionStorage optionStorage, DocumentProperties properties,
            GlobalSettings environment, DocumentVersion[] versions, IDocumentVersionListCallback versionListCallback, IServerSideProvider ssp) {
        // The simple variant forces readOnly to true and showAll to false and ignores the boolean
        // the shared method returns.
        showDocumentPropertiesDialog(parent, optionStorage, properties, environment, versions, versionListCallback, true, false, ssp);
    }

    /**
     * The shared worker for both public property methods. It picks the owner, constructs the
     * dialog with every property input, shows it and reports whether it ended with result code 1.
     */
    private boolean showDocumentPropertiesDialog(IComposite parent, OptionStorage optionStorage, DocumentProperties properties, GlobalSettings environment,
            DocumentVersion[] versions, IDocumentVersionListCallback versionListCallback, boolean readOnly, boolean showAll, IServerSideProvider ssp) {
        SwingDocumentPropertiesDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingDocumentPropertiesDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), (SwingLocalizator) getLocalizator(),
                    optionStorage, versionListCallback, properties, environment, versions, readOnly, showAll, getHelpSystem(), ssp);
        } else if (parent instanceof IFrame) {
            dialog = new SwingDocumentPropertiesDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), (SwingLocalizator) getLocalizator(),
                    optionStorage, versionListCallback, properties, environment, versions, readOnly, showAll, getHelpSystem(), ssp);
        } else {
            dialog = new SwingDocumentPropertiesDialog((Frame) null, getDialogConfiguration(), (SwingLocalizator) getLocalizator(), optionStorage,
                    versionListCallback, properties, environment, versions, readOnly, showAll, getHelpSystem(), ssp);
        }
        dialog.setVisible(true);
        // Only result code 1 counts as confirmed. For example, a result of 0 or any other value
        // makes the method return false.
        if (dialog.getResult() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean showVersionsDialog(IComposite parent, OptionStorage optionStorage, DocumentProperties properties, DocumentVersion[] versions,
            IDocumentVersionListCallback versionListCallback, boolean readOnly) {
        // Same owner resolution and result handling as the properties dialog, but without the
        // environment settings, the showAll flag or the server-side provider.
        SwingDocumentVersionsDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingDocumentVersionsDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), (SwingLocalizator) getLocalizator(),
                    optionStorage, versionListCallback, properties, versions, readOnly, getHelpSystem());
        } else if (parent instanceof IFrame) {
            dialog = new SwingDocumentVersionsDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), (SwingLocalizator) getLocalizator(),
                    optionStorage, versionListCallback, properties, versions, readOnly, getHelpSystem());
        } else {
            dialog = new SwingDocumentVersionsDialog((Frame) null, getDialogConfiguration(), (SwingLocalizator) getLocalizator(), optionStorage,
                    versionListCallback, properties, versions, readOnly, getHelpSystem());
        }
        dialog.setVisible(true);
        // As with the properties dialog, true only for result code 1 and false for every other
        // code.
        if (dialog.getResult() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public ColumnsDialogResults showColumnDialog(IComposite parent, ColumnsDialogInput initialValues) {
        SwingColumnsDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingColumnsDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), (SwingLocalizator) getLocalizator(), getHelpSystem());
        } else if (parent instanceof IFrame) {
            dialog = new SwingColumnsDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), (SwingLocalizator) getLocalizator(), getHelpSystem());
        } else {
            dialog = new SwingColumnsDialog((Frame) null, getDialogConfiguration(), (SwingLocalizator) getLocalizator(), getHelpSystem());
        }
        // The initial values and the configuration are set before pack, and execute then produces
        // the ColumnsDialogResults handed back.
        dialog.setInitialValues(initialValues);
        dialog.applyDialogConfiguration();
        dialog.pack();
        return dialog.execute();
    }

    @Override
    public void showErrorsDialog(IComposite parent, Exception[] errors) {
        // Delegates with a null message, so only the exception list is given to the dialog.
        showErrorsDialog(parent, null, errors);
    }

    @Override
    public void showErrorsDialog(final IComposite parent, final String message, final Exception[] errors) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // ownerFrame stays null unless the fallback branch obtains a frame from
                // ApplicationFrame. This pairs the release call below with that one branch only.
                Frame ownerFrame = null;
                SwingEditorErrorDialog dialog;
                if (parent instanceof SwingDialog) {
                    dialog = new SwingEditorErrorDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(),
                            (SwingLocalizator) getLocalizator());
                } else if (parent instanceof IFrame) {
                    dialog = new SwingEditorErrorDialog(((IFrame) parent).getFrame(), getDialogConfiguration(),
                            (SwingLocalizator) getLocalizator());
                } else {
                    // With no usable parent, an owner frame is obtained from ApplicationFrame
                    // using the application icon loaded from the resource path.
                    ImageIcon icon = SwingUtil.getIcon("resource/appicon.gif");
                    ownerFrame = ApplicationFrame.getOwnerFrame(icon);
                    dialog = new SwingEditorErrorDialog(ownerFrame, getDialogConfiguration(), (SwingLocalizator) getLocalizator());
                }
                dialog.setErrors(message, errors);
                dialog.setVisible(true);
                // The frame is released only when it was obtained above; dialog and frame owners
                // taken from the parent are left untouched.
                if (ownerFrame != null) {
                    ApplicationFrame.release();
                }
            }
        };
        // The whole construct-and-show sequence goes through modifyUI with true, the same flag
        // used for error messages.
        SwingUIUpdate.modifyUI(r, true);
    }

    @Override
    public ISaveAsDialog newSaveAsDialog(AbstractWindow caller, IComposite parent, UI ui, IServerSideProvider provider, final DocumentName initialName,
            boolean multiple) {
        // The boolean picks the dialog mode: true gives SAVE_MULTIPLE_DOCUMENTS and false gives
        // SAVE_DOCUMENT.
        IDocumentChoserDialog.DialogType type = multiple ? IDocumentChoserDialog.DialogType.SAVE_MULTIPLE_DOCUMENTS
                : IDocumentChoserDialog.DialogType.SAVE_DOCUMENT;
        final SwingSaveAsDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingSaveAsDialog(caller, ui, this, ((SwingDialog) parent).getDialog(), provider, getHelpSystem(), type);
        } else if (parent instanceof IFrame) {
            dialog = new SwingSaveAsDialog(caller, ui, this, ((IFrame) parent).getFrame(), provider, getHelpSystem(), type);
        } else {
            dialog = new SwingSaveAsDialog(caller, ui, this, (Frame) null, provider, getHelpSystem(), type);
        }
        // Presetting the initial document is wrapped in a Runnable for modifyUI with the flags
        // false and true, while the dialog is returned right away. initialName must be non-null,
        // because the Runnable calls its getters.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dialog.setInitialDocument(initialName.getFolderName(), initialName.getName(), initialName.isNewDocumentName());
            }
        };
        SwingUIUpdate.modifyUI(r, false, true);
        return dialog;
    }

    @Override
    public IOpenDialog newOpenDialog(AbstractWindow caller, IComposite parent, UI ui, IServerSideProvider provider, FolderName initialFolder) {
        // Opening reuses the save-as dialog class in OPEN_DOCUMENT mode.
        SwingSaveAsDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingSaveAsDialog(caller, ui, this, ((SwingDialog) parent).getDialog(), provider, getHelpSystem(),
                    IDocumentChoserDialog.DialogType.OPEN_DOCUMENT);
        } else if (parent instanceof IFrame) {
            dialog = new SwingSaveAsDialog(caller, ui, this, ((IFrame) parent).getFrame(), provider, getHelpSystem(),
                    IDocumentChoserDialog.DialogType.OPEN_DOCUMENT);
        } else {
            dialog = new SwingSaveAsDialog(caller, ui, this, (Frame) null, provider, getHelpSystem(), IDocumentChoserDialog.DialogType.OPEN_DOCUMENT);
        }
        // Unlike the save path, the initial folder is set directly on the calling thread, with no
        // document name and with the new-name flag set to false.
        dialog.setInitialDocument(initialFolder, null, false);
        return dialog;
    }

    @Override
    public IBausteinSearchFolderDataProvider newBausteinSearchFolderDataProvider(ModelSearchTreeFactoryBase factory, FolderName section) {
        // Overridable hook that newBausteinSearchDialog also goes through to build its data
        // provider.
        return new BausteinSearchFolderDataProvider(factory, section);
    }

    @Override
    public void showAddSelectedAsFavouriteDialog(IComposite parent, OptionStorage optionStorage, IResourceProvider resourceProvider,
            FavouriteRootFolder favourites, boolean saveAsDialog, IFavouritesDialogListener listener, DocumentUserInformation currentUser) {
        SwingFavouritesDialog dialog;
        if (parent instanceof SwingDialog) {
            // The add-as-favourite path uses the organize-favourites help page and passes the
            // caller's saveAsDialog flag through.
            dialog = new SwingFavouritesDialog(((SwingDialog) parent).getDialog(), this, resourceProvider, favourites, listener, getHelpSystem(),
                    "organizefavouritesdialog.htm", currentUser, saveAsDialog);
        } else if (parent instanceof IFrame) {
            dialog = new SwingFavouritesDialog(((IFrame) parent).getFrame(), this, resourceProvider, favourites, listener, getHelpSystem(),
                    "organizefavouritesdialog.htm", currentUser, saveAsDialog);
        } else {
            dialog = new SwingFavouritesDialog((Frame) null, this, resourceProvider, favourites, listener, getHelpSystem(), "organizefavouritesdialog.htm",
                    currentUser, saveAsDialog);
        }
        // Insert mode is switched on here, unlike showOrganizeFavouritesDialog, which sets it off.
        dialog.setInsertDialog(true);
        // Options are loaded before show and saved after it, so whatever the dialog changed while
        // open is written back to the same storage. Nothing is returned.
        dialog.loadOptions(optionStorage);
        dialog.show();
        dialog.saveOptions(optionStorage);
    }

    @Override
    public void showOrganizeFavouritesDialog(IComposite parent, OptionStorage optionStorage, IResourceProvider resourceProvider,
            FavouriteRootFolder favourites, boolean isSaveAsDialog, IFavouritesDialogListener listener, DocumentUserInformation currentUser) {
        SwingFavouritesDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingFavouritesDialog(((SwingDialog) parent).getDialog(), this, resourceProvider, favourites, listener, getHelpSystem(),
                    "organizefavouritesdialog.htm", currentUser, isSaveAsDialog);
        } else if (parent instanceof IFrame) {
            dialog = new SwingFavouritesDialog(((IFrame) parent).getFrame(), this, resourceProvider, favourites, listener, getHelpSystem(),
                    "organizefavouritesdialog.htm", currentUser, isSaveAsDialog);
        } else {
            dialog = new SwingFavouritesDialog((Frame) null, this, resourceProvider, favourites, listener, getHelpSystem(), "organizefavouritesdialog.htm",
                    currentUser, isSaveAsDialog);
        }
        // The organize variant differs from the add variant only in turning insert mode off and in
        // the name of the save-as flag.
        dialog.setInsertDialog(false);
        dialog.loadOptions(optionStorage);
        dialog.show();
        dialog.saveOptions(optionStorage);
    }

    @Override
    public Favourite showInsertFavouriteDialog(IComposite parent, OptionStorage optionStorage, IResourceProvider resourceProvider,
            FavouriteRootFolder favourites, IFavouritesDialogListener listener, DocumentUserInformation currentUser) {
        SwingFavouritesDialog dialog;
        if (parent instanceof SwingDialog) {
            // Insert variant: it uses its own help page, always passes false for the save-as flag
            // and enables insert mode below.
            dialog = new SwingFavouritesDialog(((SwingDialog) parent).getDialog(), this, resourceProvider, favourites, listener, getHelpSystem(),
                    "insertfavouritedialog.htm", currentUser, false);
        } else if (parent instanceof IFrame) {
            dialog = new SwingFavouritesDialog(((IFrame) parent).getFrame(), this, resourceProvider, favourites, listener, getHelpSystem(),
                    "insertfavouritedialog.htm", currentUser, false);
        } else {
            dialog = new SwingFavouritesDialog((Frame) null, this, resourceProvider, favourites, listener, getHelpSystem(), "insertfavouritedialog.htm",
                    currentUser, false);
        }
        dialog.setInsertDialog(true);
        dialog.loadOptions(optionStorage);
        dialog.show();
        dialog.saveOptions(optionStorage);
        // The selected favourite is returned only when the dialog reports a positive result.
        // Otherwise the method returns null, and callers must handle that.
        if (dialog.isResult()) {
            return dialog.getSelectedFavourite();
        }
        return null;
    }

    @Override
    public SelectionResult showSelectApplicationDialog(IComposite parent, OptionStorage optionStorage, BitmapImageResolver resolver,
            IProjectInformation[] projects) {
        SwingSelectApplicationDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingSelectApplicationDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), optionStorage, resolver,
                    (SwingLocalizator) getLocalizator(), getHelpSystem(), "selectdocumentapplication.htm");
        } else if (parent instanceof IFrame) {
            dialog = new SwingSelectApplicationDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), optionStorage, resolver,
                    (SwingLocalizator) getLocalizator(), getHelpSystem(), "selectdocumentapplication.htm");
        } else {
            dialog = new SwingSelectApplicationDialog((Frame) null, getDialogConfiguration(), optionStorage, resolver, (SwingLocalizator) getLocalizator(),
                    getHelpSystem(), "selectdocumentapplication.htm");
        }
        // The project list is set before the dialog becomes visible, and getResult is read after
        // setVisible returns.
        dialog.setProjects(projects);
        dialog.setVisible(true);
        return dialog.getResult();
    }

    /**
     * Walks up the AWT parent chain and stops at the component whose parent is a JFrame, or at the
     * top when no JFrame is met; unless that component is a JDialog, the JFrame itself is then
     * taken. For a Window, getParent yields its owner, so a JDialog owned by a
     * JFrame ends the walk on that JDialog. The stopping component is wrapped only if it is itself
     * a JFrame or a JDialog. Non-Container controls and any other stopping point give null.
     */
    @Override
    public IComposite getParentWindow(Object control) {
        if (control instanceof Container) {
            Container parent = (Container) control;
            // Worked example: for a button in a JFrame's content pane, the chain goes button,
            // content pane, layered pane, root pane. The loop stops at the root pane, because that
            // pane's parent is the JFrame.
            while (parent.getParent() != null && !(parent.getParent() instanceof JFrame)) {
                parent = parent.getParent();
            }
            // Continuing the example, the root pane is not a JDialog, so the walk steps up to the
            // JFrame and a window is wrapped. For a button in a JDialog owned by a JFrame, the
            // loop stops at the JDialog itself, which is kept.
            if (!(parent instanceof JDialog) && parent.getParent() instanceof JFrame) {
                parent = parent.getParent();
            }
            // A dialog owned by another dialog under a JFrame resolves to the outer dialog, since
            // the loop only stops below a JFrame. A chain that never meets a JFrame ends at its
            // topmost component, which is wrapped only if it is a JFrame or a JDialog.
            WidgetFactory wf = getWidgetFactory();
            if (parent instanceof JFrame) {
                return wf.newWindow(parent, null);
            } else if (parent instanceof JDialog) {
                return wf.newDialog(parent, null);
            }
        }
        return null;
    }

    @Override
    public IDataMappingUI newDatamappingUI(IComposite parent, OptionStorage optionStorage, MTextClient client) {
        // The data-mapping UI receives the raw parent and the client, and there is no owner
        // resolution here.
        return new SwingDataMappingUI(parent, optionStorage, client);
    }

    @Override
    public String showPrinterSelectionDialog(IComposite parent, String defaultSelection) {
        SwingPrinterSelectionDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingPrinterSelectionDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), getHelpSystem());
        } else if (parent instanceof IFrame) {
            dialog = new SwingPrinterSelectionDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), getHelpSystem());
        } else {
            dialog = new SwingPrinterSelectionDialog((Frame) null, getDialogConfiguration(), getHelpSystem());
        }
        // The default printer is preselected before open, and the string open yields is returned
        // as the chosen printer.
        dialog.setInitialSelection(defaultSelection);
        return dialog.open();
    }

    @Override
    public PropertyValues showAttachmentConfigurationDialog(IComposite parent, OptionStorage optionStorage, ImportFileDialogCallback importFileCallback,
            FolderName base, BitmapImageResolver imageResolver, PropertyValues values, int currentPage, boolean readOnly, PropertyValues toRemove,
            HeaderFooterContainer documentHeaders) {
        SwingAttachmentDialog dialog;
        if (parent instanceof SwingDialog) {
            // The attachment dialog receives this factory, the import callback and the image
            // resolver. The edit path then calls the execute overload that takes existing values,
            // the start page and the read-only flag.
            dialog = new SwingAttachmentDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), this, getHelpSystem(), optionStorage,
                    importFileCallback, base, imageResolver);
        } else if (parent instanceof IFrame) {
            dialog = new SwingAttachmentDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), this, getHelpSystem(), optionStorage,
                    importFileCallback, base, imageResolver);
        } else {
            dialog = new SwingAttachmentDialog((Frame) null, getDialogConfiguration(), this, getHelpSystem(), optionStorage, importFileCallback, base,
                    imageResolver);
        }
        return dialog.execute(values, currentPage, readOnly, toRemove, documentHeaders);
    }

    @Override
    public PropertyValues showInsertAttachmentDialog(IComposite parent, OptionStorage optionStorage, ImportFileDialogCallback importFileCallback,
            FolderName base, BitmapImageResolver imageResolver, PropertyValues toRemove, HeaderFooterContainer documentHeaders) {
        SwingAttachmentDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingAttachmentDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), this, getHelpSystem(), optionStorage,
                    importFileCallback, base, imageResolver);
        } else if (parent instanceof IFrame) {
            dialog = new SwingAttachmentDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), this, getHelpSystem(), optionStorage,
                    importFileCallback, base, imageResolver);
        } else {
            dialog = new SwingAttachmentDialog((Frame) null, getDialogConfiguration(), this, getHelpSystem(), optionStorage, importFileCallback, base,
                    imageResolver);
        }
        // The insert path builds the same dialog but calls the shorter execute overload that
        // starts without existing values.
        return dialog.execute(toRemove, documentHeaders);
    }

    @Override
    public IResourceInfo showBrowseImageDialog(IComposite parent, FolderName base, BitmapImageResolver resolver, String title) throws ProviderException {
        SwingBrowseImageDialog dialog;
        if (parent instanceof SwingDialog) {
            dialog = new SwingBrowseImageDialog(((SwingDialog) parent).getDialog(), getDialogConfiguration(), title);
        } else if (parent instanceof IFrame) {
            dialog = new SwingBrowseImageDialog(((IFrame) parent).getFrame(), getDialogConfiguration(), title);
        } else {
            dialog = new SwingBrowseImageDialog((Frame) null, getDialogConfiguration(), title);
        }
        // The title is fixed at construction, while the base folder and resolver go to execute,
        // which may throw ProviderException.
        return dialog.execute(base, resolver);
    }

    @Override
    public IHyperlinkDialog newHyperlinkDialog(IComposite parent, OptionStorage optionStorage, List<Bookmark> documentBookmarks) {
        // New-link variant: the controller gets only the document's bookmarks, with no existing
        // hyperlink.
        return new SwingHyperlinkDialogController(parent, getDialogConfiguration(), optionStorage, getHelpSystem(), documentBookmarks);
    }

    @Override
    public IHyperlinkDialog editHyperlinkDialog(IComposite parent, OptionStorage optionStorage, List<Bookmark> documentBookmarks, Hyperlink hyperlink) {
        // Edit variant: the same controller, given the existing hyperlink as an extra argument.
        return new SwingHyperlinkDialogController(parent, getDialogConfiguration(), optionStorage, getHelpSystem(), documentBookmarks, hyperlink);
    }

    @Override
    public IMessageDialog newMessageDialog(String helpId, IComposite parent, int buttons) {
        // Delegates to the four-argument overload with false as its last argument.
        return newMessageDialog(helpId, parent, buttons, false);
    }

}
