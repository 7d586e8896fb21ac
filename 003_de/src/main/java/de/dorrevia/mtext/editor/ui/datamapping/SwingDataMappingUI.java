/*
 * Runs a Swing wizard where the user picks a target folder, then a template, then data, and then
 * asks the server to perform a data mapping whose outcome becomes the result. executeWizard
 * registers up to three pages on a Wizard under fixed ids. Each page's anonymous descriptor
 * decides its back and next targets and whether it may be left. Window geometry and panel settings
 * are loaded lazily from, and written back to, the option sub-storage "datamappingui". The data
 * page hands validity and binding setup to the shared TemplateDataSourceService singleton, whose
 * default provider is installed while that page is prepared. After a modal run that returns 0,
 * handleWizardResult reads each page's result by id and stores a DataMappingResult for getResult.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.ui.DataMappingComponentResource;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.DataMappingUIOptions;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.ApplicationFrame;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;
import de.dorrevia.mtext.util.gui.Wizard;
import de.dorrevia.mtext.util.gui.WizardPanelDescriptor;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * One instance keeps state across runs: every executeWizard call overwrites mDataMappingProvider,
 * and mResult is replaced only when a run completes with a selection.
 */
public class SwingDataMappingUI implements IDataMappingUI {
    private SwingLocalizator mLocalizator;

    /**
     * Set at the start of executeWizard. The data page and handleWizardResult read the provider
     * from here rather than from their parameters.
     */
    DataMappingProvider mDataMappingProvider;
    /**
     * Null until a run ends with a selected template. It is never cleared, so an earlier run's
     * result stays readable after a cancelled run.
     */
    private DataMappingResult mResult;

    private IComposite mParentWindow;
    private OptionStorage mOptionStorage;
    /**
     * Created and filled by getOptions. storeOptions reads this field directly, and every caller
     * in this class calls getOptions before it calls storeOptions.
     */
    private DataMappingUIOptions mOptions;
    private MTextClient mClient;

    /**
     * The three page ids serve as descriptor ids, as navigation targets, and as keys for reading
     * each page's result.
     */
    private static final String FOLDER_SELECTION_PAGE_ID = "folderSelectionPage"; //$NON-NLS-1$

    private static final String APPLICATION_SELECTION_PAGE_ID = "applicationSelectionPage"; //$NON-NLS-1$

    private static final String DATA_SELECTION_PAGE_ID = "dataSelectionPage"; //$NON-NLS-1$

    public SwingDataMappingUI(IComposite parent, OptionStorage optionStorage, MTextClient client) {
        mClient = client;
        mParentWindow = parent;
        mOptionStorage = optionStorage;
        mLocalizator = SwingLocalizator.getLocalizator(DataMappingComponentResource.class.getName());
    }

    @Override
    public Localizator getLocalizator() {
        // Locking makes the lazy fallback create at most one localizator when several threads call
        // at once.
        synchronized (this) {
            if (mLocalizator == null) {
                mLocalizator = SwingLocalizator.getLocalizator(DataMappingComponentResource.class.getName());
            }
            return mLocalizator;
        }
    }

    void storeOptions() {
        OptionStorage optionStorage = getOptionStorage();
        if (optionStorage != null) {
            // Uses the same sub-storage key as getOptions, so stored values load back on the next
            // run.
            optionStorage = optionStorage.getSubStorage("datamappingui"); //$NON-NLS-1$
            mOptions.store(optionStorage);
        }
    }

    OptionStorage getOptionStorage() {
        return mOptionStorage;
    }

    DataMappingUIOptions getOptions() {
        // The first call creates the defaults and then overlays any stored values. Without a
        // storage, only the defaults are used.
        if (mOptions == null) {
            mOptions = new DataMappingUIOptions();

            OptionStorage optionStorage = getOptionStorage();
            if (optionStorage != null) {
                optionStorage = optionStorage.getSubStorage("datamappingui"); //$NON-NLS-1$
                mOptions.load(optionStorage);
            }
        }
        return mOptions;
    }

    void loadWizardOptions(Wizard wizard) {
        DataMappingUIOptions options = getOptions();
        // Only saved values are applied. A null position or size leaves the wizard's own default
        // in place.
        Point position = options.getWindowPosition();
        if (position != null) {
            wizard.setPosition(position.getX(), position.getY());
        }
        Point size = options.getWindowSize();
        if (size != null) {
            wizard.setSize(size.getX(), size.getY());
        }
    }

    void storeWizardOptions(Wizard wizard) {
        DataMappingUIOptions options = getOptions();

        // Copies the current geometry into new Points. For the size, the width becomes x and the
        // height becomes y, matching how loadWizardOptions reads it back.
        Point pos = new Point(wizard.getPosition().getX(), wizard.getPosition().getY());
        options.setWindowPosition(pos);

        Point size = new Point(wizard.getSize().getWidth(), wizard.getSize().getHeight());
        options.setWindowSize(size);

        storeOptions();
    }

    int getApplicationSelectionPanelFilter() {
        return getOptions().getFilterPreset();
    }

    void setApplicationSelectionPanelFilter(int value) {
        // Each setter in this group persists at once, so a change survives even if the wizard
        // later fails.
        getOptions().setFilterPreset(value);
        storeOptions();
    }

    String getFileChooserLatestPath() {
        return getOptions().getFileChooserLatestPath();
    }

    void setFileChooserLatestPath(String value) {
        getOptions().setFileChooserLatestPath(value);
        storeOptions();
    }

    Point getWindowSize() {
        return getOptions().getWindowSize();
    }

    void setWindowSize(Point size) {
        getOptions().setWindowSize(size);
        storeOptions();
    }

    Point getWindowPosition() {
        return getOptions().getWindowPosition();
    }

    void setWindowPosition(Point position) {
        getOptions().setWindowPosition(position);
        storeOptions();
    }

    /**
     * Prepares the wizard panel for folder selection, add it to the wizard
     * (registerWizardPanelDescriptor(...))
     *
     * @return Wizard panel for folder selection
     */
    private FolderSelectionPanel prepareFolderSelectionPanel(Wizard wizard, DataMappingProvider provider) {
        // Stays null if building or registering the page throws. The error is then shown in a
        // dialog, and the null is passed on as the folder result provider.
        FolderSelectionPanel folderSelectionPanel = null;

        try {
            // Held in a final local so the anonymous descriptor can read the panel's result.
            final FolderSelectionPanel panel = new FolderSelectionPanel(provider.getServerSideProvider(),
                    mLocalizator);
            folderSelectionPanel = panel;

            WizardPanelDescriptor descriptor = new WizardPanelDescriptor(wizard, FOLDER_SELECTION_PAGE_ID,
                    folderSelectionPanel) {

                @Override
                public Object getPreviousPanelDescriptorId() {
                    // This is the first page, so there is no back target.
                    return null;
                }

                @Override
                public Object getNextPanelDescriptorId() {
                    return APPLICATION_SELECTION_PAGE_ID;
                }

                @Override
                protected boolean confirmValidity(boolean quiet) {
                    // The user cannot leave the page until a folder is chosen. In quiet mode the
                    // check returns false without showing a dialog.
                    if (panel.getResult() == null) {
                        if (!quiet) {
                            confirmError(mLocalizator.getString("DataMappingUI_mustSelectFolder")); //$NON-NLS-1$
                        }
                        return false;
                    }
                    return true;
                }
            };
            wizard.registerWizardPanelDescriptor(descriptor);
        } catch (Exception e) {
            confirmError(e);
        }
        return folderSelectionPanel;
    }

    protected boolean isTemplateTreeEmpty(DataMappingProvider provider) {
        // Returns true only when the unfiltered root has no subfolders. An
        // OperationFailedException leaves the result false.
        boolean result = false;

        IServerSideProvider server = provider.getServerSideProvider();
        try {
            SearchTreeRoot root = server.getTemplateSearchTreeRoot();
            // Clears any filter first, so emptiness is judged on the whole tree rather than on a
            // filtered view.
            root.setFilter(null);
            result = !root.getSubFolders().hasNext();
        } catch (OperationFailedException e) {
            // ignored: the tree is then treated as not empty
        }
        return result;
    }

    /**
     * Prepares the wizard panel for template selection, add it to the wizard
     * (registerWizardPanelDescriptor(...))
     *
     * @param hasPrevious                   True if the wizard panel is part of the folder
     *                                      selection wizard, false otherwise
     * @return Wizard panel for template selection
     */
    protected IWizardPanelResultProvider prepareApplicationSelectionPanel(final DataMappingProvider provider,
            Wizard wizard, final IWizardPanelResultProvider folderSelectionResultProvider, final boolean hasPrevious) {
        // Stays null if a panel cannot be built or registered, after the error dialog has been
        // shown.
        IWizardPanelResultProvider result = null;

        try {
            final IApplicationSelectionPanel panel;
            // Setting the system property "dorrevia.env.ignoreTemplateTree" to "true" forces the
            // flat panel whatever the tree holds.
            boolean ignoreTemplateTree = "true"
                    .equals(System.getProperty("dorrevia.env.ignoreTemplateTree")); //$NON-NLS-1$ //$NON-NLS-2$
            if (!ignoreTemplateTree && !isTemplateTreeEmpty(provider)) {
                // The tree panel takes its favourites setting from the stored options. Only the
                // flat panel below receives the folder result provider.
                DataMappingUIOptions opt = getOptions();
                panel = new TemplateSearchTreeApplicationSelectionPanel(provider,
                        UI.getInstance().getBitmapResolver(mClient), mLocalizator, wizard,
                        opt.isShowFavourites());
            } else {
                panel = new ApplicationSelectionPanel(provider.getServerSideProvider(),
                        UI.getInstance().getBitmapResolver(mClient), folderSelectionResultProvider, provider,
                        mLocalizator, wizard);
            }
            // The cast relies on the chosen panel class also implementing
            // IWizardPanelResultProvider. A failing cast is caught below and the method returns
            // null.
            result = (IWizardPanelResultProvider) panel;

            WizardPanelDescriptor descriptor = new WizardPanelDescriptor(wizard, APPLICATION_SELECTION_PAGE_ID,
                    (Component) panel) {
                // Belongs to this one descriptor, so stored options are loaded into the panel only
                // on its first activation. Later activations keep whatever the user has changed.
                private boolean mFirst = true;

                @Override
                public Object getPreviousPanelDescriptorId() {
                    // executeWizard passes false, so on that path this page offers no way back to
                    // the folder page.
                    if (hasPrevious) {
                        return FOLDER_SELECTION_PAGE_ID;
                    }
                    return null;
                }

                @Override
                public Object getNextPanelDescriptorId() {
                    // Chooses the next target. An invalid result gives null, meaning no next page.
                    // Finish enabled with continue disabled gives "finish", which skips the data
                    // page. Otherwise the data page follows.
                    if (panel.isResultValid()) {
                        if (panel.isFinishEnabled() && !panel.isContinueEnabled()) {
                            return "finish"; //$NON-NLS-1$
                        }
                        return DATA_SELECTION_PAGE_ID;
                    }
                    return null;
                }

                @Override
                public boolean isFinishEnabled() {
                    return panel.isFinishEnabled();
                }

                @Override
                protected boolean confirmValidity(boolean quiet) {
                    if (panel.getResult() == null) {
                        if (!quiet) {
                            confirmError(mLocalizator.getString("DataMappingUI_mustSelectApplication")); //$NON-NLS-1$
                        }
                        return false;
                    }
                    return true;
                }

                @Override
                public void controlGained() {
                    if (mFirst) {
                        panel.loadOptions(getOptions());
                        mFirst = false;
                    }
                }

                @Override
                public void controlLost() {
                    // Every time the page is left, the panel's settings are copied into the
                    // options and persisted.
                    panel.setOptions(getOptions());
                    storeOptions();
                }
            };
            wizard.registerWizardPanelDescriptor(descriptor);
        } catch (Exception e) {
            confirmError(e);
        }
        return result;
    }

    /**
     * Prepares the wizard panel for data selection, add it to the wizard
     * (registerWizardPanelDescriptor(...))
     */
    @SuppressWarnings("serial")
    protected void prepareDataSelectionPanel(DataMappingProvider provider, final Wizard wizard,
            final IWizardPanelResultProvider applicationSelectionPanel) {
        // The wizard model's property-change support is shared with both data panels so they can
        // notify the wizard.
        PropertyChangeSupport propertyChangeSupport = wizard.getModel().getPropertyChangeSupport();

        try {
            DataSelectionPanel defaultDataSelectionPanel = new DataSelectionPanel(provider,
                    applicationSelectionPanel, mLocalizator, propertyChangeSupport);

            // Makes the singleton's default provider a wrapper around this run's default panel,
            // replacing the one from any earlier run.
            getService().initDefaultProvider(defaultDataSelectionPanel);

            // Create new panel that switches between the possible types of data panels:
            // 1.) Services via serviceloader
            // 2.) Default panel
            final DataSelectionViaServicePanel panel = new DataSelectionViaServicePanel(mDataMappingProvider,
                    applicationSelectionPanel, propertyChangeSupport, mLocalizator);

            WizardPanelDescriptor descriptor = new WizardPanelDescriptor(wizard, DATA_SELECTION_PAGE_ID, panel) {

                @Override
                public Object getNextPanelDescriptorId() {
                    // "finish" is offered only when the current data-source provider reports the
                    // data as valid, checked quietly. Otherwise there is no next page.
                    if (confirmValidity(true)) {
                        return "finish"; //$NON-NLS-1$
                    }
                    return null;
                }

                /**
                 * Returns the id of the previous panel descriptor.
                 *
                 * @return The id of the previous panel descriptor.
                 */
                @Override
                public Object getPreviousPanelDescriptorId() {
                    return APPLICATION_SELECTION_PAGE_ID;
                }

                @Override
                protected boolean confirmValidity(boolean quiet) {
                    // Returns false while no current provider has been set in the service.
                    return getService().confirmValidity(quiet);
                }

                /**
                 * Control gained.
                 */
                @Override
                public void controlGained() {
                    // Each activation reloads the panel, restores the last file-chooser path, and
                    // sends the wizard a "focus" event going from false to true.
                    panel.reload();

                    defaultDataSelectionPanel.setFileChooserCurrentPath(getFileChooserLatestPath());

                    wizard.propertyChange(new PropertyChangeEvent(panel, "focus", Boolean.valueOf(false), Boolean //$NON-NLS-1$
                            .valueOf(true)));
                }

                /**
                 * Control lost.
                 */
                @Override
                public void controlLost() {
                    String path = defaultDataSelectionPanel.getFileChooserCurrentPath();
                    // A null path is not stored, so the previously saved path is kept.
                    if (path != null) {
                        setFileChooserLatestPath(path);
                    }
                }
            };
            wizard.registerWizardPanelDescriptor(descriptor);
        } catch (Exception e) {
            confirmError(e);
        }
    }

    Window getOwnerFrame() {
        // Prefers the window behind the parent: a SwingDialog's dialog or an IFrame's frame.
        // Otherwise it falls back to an application owner frame, built only when an application
        // icon exists, so the result may be null.
        Window window = null;
        if (mParentWindow != null) {
            if (mParentWindow instanceof SwingDialog) {
                window = ((SwingDialog) mParentWindow).getDialog();
            } else if (mParentWindow instanceof IFrame) {
                window = ((IFrame) mParentWindow).getFrame();
            }
        }

        if (window == null) {
            ImageIcon icon = SwingUtil.getApplicationIcon(mClient);
            if (icon != null) {
                window = ApplicationFrame.getOwnerFrame(icon);
            }
        }
        return window;
    }

    @Override
    public int executeWizard(DataMappingProvider provider, final FolderName folder)
            throws OperationFailedException {
        // Stored before any page is built, because the descriptors and handleWizardResult read
        // this field.
        mDataMappingProvider = provider;
        int ret;

        Window window = getOwnerFrame();
        try {
            Wizard wizard = new Wizard(window);
            wizard.setTitle(mLocalizator.getString("DataMappingUI_appTitle")); //$NON-NLS-1$

            IWizardPanelResultProvider folderSelectionResultProvider;
            // A given folder means the folder page is skipped. A stub stands in for it, always
            // valid, and creates its folder result once on first request.
            if (folder != null) {
                folderSelectionResultProvider = new IWizardPanelResultProvider() {
                    FolderSelectionPanelResult mResult = null;

                    @Override
                    public boolean isResultValid() {
                        return true;
                    }

                    @Override
                    public IWizardPanelResult getResult() {
                        if (mResult == null) {
                            mResult = new FolderSelectionPanelResult(folder);
                        }
                        return mResult;
                    }
                };
            } else {
                folderSelectionResultProvider = prepareFolderSelectionPanel(wizard, provider);
            }
            // hasPrevious is false, so the application page never links back to the folder page.
            IWizardPanelResultProvider applicationSelectionPanel = prepareApplicationSelectionPanel(provider,
                    wizard, folderSelectionResultProvider, false);

            prepareDataSelectionPanel(provider, wizard, applicationSelectionPanel);

            // Saved geometry is applied before the dialog is shown.
            loadWizardOptions(wizard);

            if (folder == null) {
                wizard.setCurrentPanel(FOLDER_SELECTION_PAGE_ID);
            } else {
                wizard.setCurrentPanel(APPLICATION_SELECTION_PAGE_ID);
            }
            // Blocks until the dialog closes. Only a return value of 0 leads to result handling;
            // any other value leaves mResult as it was.
            ret = wizard.showModalDialog();
            if (ret == 0) {
                if (folder == null) {
                    handleWizardResult(wizard);
                } else {
                    handleWizardResult(wizard, folder);
                }
            }
            // Geometry is saved whether the user finished or cancelled, but not when an exception
            // is thrown earlier.
            storeWizardOptions(wizard);
        } finally {
            // Runs even when the wizard throws. The owner window is released only if it is the
            // application frame.
            if ((window != null) && ApplicationFrame.isApplicationFrame(window)) {
                ApplicationFrame.release();
            }
        }
        return ret;
    }

    @Override
    public int executeWizard(DataMappingProvider provider) throws OperationFailedException {
        return executeWizard(provider, null);
    }

    protected void handleWizardResult(Wizard wizard) throws OperationFailedException {
        // The folder comes from the folder page's result. It is null if that page has no
        // FolderSelectionPanelResult.
        FolderName folder = null;
        IWizardPanelResult panelResult = wizard.getWizardPanelDescriptorResult(FOLDER_SELECTION_PAGE_ID);
        if ((panelResult != null) && (panelResult instanceof FolderSelectionPanelResult)) {
            folder = ((FolderSelectionPanelResult) panelResult).getSelectedFolder();
        }
        handleWizardResult(wizard, folder);
    }

    protected void handleWizardResult(Wizard wizard, FolderName folder) throws OperationFailedException {
        // If no selection was made, nothing changes and mResult keeps its previous value.
        SelectionResult selected = null;
        IWizardPanelResult panelResult = wizard.getWizardPanelDescriptorResult(APPLICATION_SELECTION_PAGE_ID);
        if ((panelResult != null) && (panelResult instanceof ApplicationSelectionPanelResult)) {
            ApplicationSelectionPanelResult applicationPanelResult = (ApplicationSelectionPanelResult) panelResult;
            selected = applicationPanelResult.getSelectionResult();
        }

        if (selected != null) {
            IDocumentTemplate template = selected.getTemplate();
            // Set before the mapping starts. If the mapping throws, mResult still holds the
            // selection, only without data.
            mResult = new DataMappingResult(selected, folder);

            // Only DOCUMENT_DATA_BINDING and TONIC_TEMPLATE templates are mapped. For any other
            // type, or a null template, the result carries just the selection and folder.
            if ((template != null)
                    && (ResourceType.DOCUMENT_DATA_BINDING.equals(template.getResourceType()) || ResourceType.TONIC_TEMPLATE
                            .equals(template.getResourceType()))) {
                try {
                    DocumentDataBinding binding;

                    // Check value from PluggablePanel/Service
                    WizardPanelDescriptor currentPanel = wizard.getModel().getCurrentPanel();
                    IWizardPanelResult result = (currentPanel == null) ? null : currentPanel.getResult();
                    if ((result != null) && (result instanceof DataSelectionViaServiceResult)) {
                        binding = ((DataSelectionViaServiceResult) result).getDataBinding();
                    } else {
                        binding = mDataMappingProvider.getDataBinding(template);
                    }

                    // The current data-source provider configures the binding before the server
                    // performs the mapping.
                    getService().setupDataBinding(binding);

                    IServerSideProvider server = mDataMappingProvider.getServerSideProvider();
                    EditorActionOpenData data = server.performDatamapping(template.getProjectName(),
                            UI.getInstance().getNewDocumentName(folder, true), null, null, binding);
                    mResult = new DataMappingResult(selected, folder, data);
                } catch (DocumentNotFoundException e) {
                    String message = MessageFormat.format("Resource \"{0}\" could not be found", //$NON-NLS-1$
                            e.getDocumentName());
                    String localizedMessage = mLocalizator.formatString("RESOURCE_NOT_FOUND", //$NON-NLS-1$
                            e.getDocumentName());
                    throw new OperationFailedException(message, localizedMessage, e);
                } catch (Exception e) {
                    throw new OperationFailedException(e);
                }
            }
        }
    }

    static TemplateDataSourceService getService() {
        return TemplateDataSourceService.getInstance();
    }

    /**
     * The exception is reported to Debug first. The dialog then shows the localized message, or
     * the exception's toString when that message is null or empty.
     */
    public void confirmError(Exception e) {
        Debug.reportException("SwingDataMappingUI Failure", e); //$NON-NLS-1$

        String message = e.getLocalizedMessage();
        if ((message == null) || (message.length() == 0)) {
            message = e.toString();
        }
        confirmError(message);
    }

    public void confirmError(String message) {
        // Each dialog in this group is modal and owned by the application owner frame, which is
        // released once the dialog returns.
        JOptionPane.showMessageDialog(ApplicationFrame.getOwnerFrame(null), message,
                mLocalizator.getString("DataMappingUI_errorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        ApplicationFrame.release();
    }

    /**
     * @param message
     */
    public void confirmInformation(String message) {
        JOptionPane.showMessageDialog(ApplicationFrame.getOwnerFrame(null), message,
                mLocalizator.getString("DataMappingUI_informationTitle"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
        ApplicationFrame.release();
    }

    /**
     * @param message
     * @return int
     */
    public int confirmYesNoCancel(String message) {
        // Returns the JOptionPane constant for the chosen button. Like the other confirm dialogs,
        // it uses the information title.
        int result = JOptionPane.showConfirmDialog(ApplicationFrame.getOwnerFrame(null), message,
                mLocalizator.getString("DataMappingUI_informationTitle"), //$NON-NLS-1$
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        ApplicationFrame.release();
        return result;
    }

    /**
     * @param message
     * @return int
     */
    public int confirmOkCancel(String message) {
        int result = JOptionPane.showConfirmDialog(ApplicationFrame.getOwnerFrame(null), message,
                mLocalizator.getString("DataMappingUI_informationTitle"), //$NON-NLS-1$
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        ApplicationFrame.release();
        return result;
    }

    /**
     * @param message
     * @return int
     */
    public int confirmYesNo(String message) {
        int result = JOptionPane.showConfirmDialog(ApplicationFrame.getOwnerFrame(null), message,
                mLocalizator.getString("DataMappingUI_informationTitle"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        ApplicationFrame.release();
        return result;
    }

    @Override
    public DataMappingResult getResult() {
        // Null until some run has completed with a selected template.
        return mResult;
    }

}
