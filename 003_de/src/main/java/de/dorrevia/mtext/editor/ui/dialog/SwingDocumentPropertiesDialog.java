/*
 * Shows a modal, tabbed properties dialog for one document, with pages for information, password,
 * signatures, metadata and versions. The pages are filled from a DocumentProperties object and can
 * be made read-only. Each constructor stores its collaborators, builds the content through lazy
 * getters, localizes the tabs, hands the values to every page and applies read-only. Leaving a
 * page, or accepting with OK, is refused when the current page's closePanel returns false. Every
 * show loads the stored window size and page options from the option storage, every hide writes
 * them back, and getResult reports 1 after OK and 128 otherwise.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SwingDocumentPropertiesDialog extends SwingUIDialog
        implements DialogResources.DocumentPropertiesDialogStrings {
    
    private static final long serialVersionUID = 5917570081250036200L;
    
    private JPanel jContentPane = null;
    private SwingOkCancelPanel panelOkCancel = null;
    /**
     * Starts false and becomes true only when OK is accepted; Cancel resets it to false.
     */
    private boolean mResult;
    private SwingTabbedPane paneMain = null;
    private SwingDocumentInfoPanel panelDocumentInfo = null;
    private SwingSignatureListPanel panelSignature = null;
    private SwingPasswordPanel panelPassword = null;
    private SwingMetadataPanel panelMetadata = null;
    private SwingDocumentVersionsPanel panelDocumentVersions = null;
    
    private final IHelpSystemProvider mHelpSystem;
    /**
     * The properties object the pages were filled from, stored by setValues.
     */
    private DocumentProperties mValues;
    private final SwingLocalizator mLocalizator;
    private final OptionStorage mOptionStorage;

    private final IDocumentVersionListCallback mVersionListCallback;
    private final IServerSideProvider mServerSideProvider;

    public SwingDocumentPropertiesDialog(Dialog owner, DialogConfiguration configuration,
            SwingLocalizator localizator, OptionStorage optionStorage, IDocumentVersionListCallback versionListCallback,
            DocumentProperties values, GlobalSettings globalSettings,
            DocumentVersion[] versions, boolean readOnly, boolean allPages,
            IHelpSystemProvider helpSystem, IServerSideProvider serverSideProvider) throws HeadlessException {
        
        super(owner, configuration);

        // Collaborators are assigned before initialize, because the lazy page getters it triggers
        // read mServerSideProvider, mLocalizator, mVersionListCallback and mHelpSystem.
        mLocalizator = localizator;
        mOptionStorage = optionStorage;
        mVersionListCallback = versionListCallback;
        mHelpSystem = helpSystem;
        mServerSideProvider = serverSideProvider;

        initialize();

        setValues(values, globalSettings, versions);
        initDialog(localizator, allPages, helpSystem);
        // Runs last so the read-only state also covers the values already loaded into the pages.
        setReadOnly(readOnly);
    }

    public SwingDocumentPropertiesDialog(Frame owner, DialogConfiguration configuration,
            SwingLocalizator localizator, OptionStorage optionStorage, IDocumentVersionListCallback versionListCallback,
            DocumentProperties values, GlobalSettings globalSettings,
            DocumentVersion[] versions, boolean readOnly, boolean allPages,
            IHelpSystemProvider helpSystem, IServerSideProvider serverSideProvider) throws HeadlessException {
        super(owner, configuration);

        // As in the other constructor, these fields must be set before initialize builds the
        // pages.
        mHelpSystem = helpSystem;
        mLocalizator = localizator;
        mOptionStorage = optionStorage;
        mVersionListCallback = versionListCallback;
        mServerSideProvider = serverSideProvider;

        initialize();

        initDialog(localizator, allPages, helpSystem);
        setValues(values, globalSettings, versions);
        setReadOnly(readOnly);
    }
     
    private void initialize() {
        setContentPane(getJContentPane());

        // Uses the field directly; it is non-null only because getJContentPane has just created
        // the OK/Cancel panel.
        panelOkCancel.setupDefaultButton(getRootPane());

        applyDialogConfiguration();
    }
    
    private void initDialog(SwingLocalizator localizator, boolean allPages, IHelpSystemProvider helpSystem) {

        setTitle(localizator.getString("DocumentPropertiesDialogDIALOG_CAPTION"));

        // Tab pages
        JTabbedPane mainPane = getPaneMain();
        // Indices 0 to 4 follow the addTab order in getPaneMain: information, password,
        // signatures, metadata, versions.
        localizator.setupTabPaneTitle("DocumentPropertiesDialogINFORMATION_TAB_CAPTION", mainPane, 0);
        mainPane.setIconAt(0, localizator.getIcon("DocumentPropertiesDialogPROPERTIES_icon"));

        localizator.setupTabPaneTitle("DocumentPropertiesDialogPASSWORD_TAB_CAPTION", mainPane, 1);
        mainPane.setIconAt(1, localizator.getIcon("DocumentPropertiesDialogPASSWORD_icon"));

        localizator.setupTabPaneTitle("DocumentPropertiesDialogSIGNATURES_TAB_CAPTION", mainPane, 2);
        mainPane.setIconAt(2, localizator.getIcon("DocumentPropertiesDialogSIGNATURES_icon"));
        
        localizator.setupTabPaneTitle("DocumentPropertiesDialogMETADATA_CAPTION", mainPane, 3);
        mainPane.setIconAt(3, localizator.getIcon("DocumentPropertiesDialogMETADATA_icon"));
        
        localizator.setupTabPaneTitle("DocumentPropertiesDialogVERSION_TAB_CAPTION", mainPane, 4);
        mainPane.setIconAt(4, localizator.getIcon("DocumentPropertiesDialogVERSIONS_icon"));
        
        getPanelDocumentInfo().localize(localizator);
        getPanelSignature().localize(localizator);
        getPanelPassword().localize(localizator);
        getPanelMetadata().localize(localizator);

        // Index 2 is removed before index 1 so that 1 still points at the password page;
        // afterwards only information, metadata and versions remain.
        if (!allPages) {
            mainPane.removeTabAt(2);
            mainPane.removeTabAt(1);
        }

        helpSystem.enableHelpKey(getRootPane(), "dokumenteigenschaften.htm");
        
        // Modal, so a later show() blocks until the OK or Cancel listener hides the dialog.
        setModal(true);
        // Calls the overriding pack, which fixes the size at 620 by 520 before the dialog is
        // centered on its parent.
        pack();
        setResizable(true);
        setLocationRelativeTo(getParent());
        
        getPanelDocumentInfo().getEditDescription().requestFocusInWindow(); 
    }

    private void setValues(DocumentProperties values, GlobalSettings environment,
            DocumentVersion[] versions) {
        mValues = values;
        
        // Neither values nor environment may be null, since both are dereferenced here and in the
        // calls below.
        getPanelDocumentInfo().setValues(mValues);
        getPanelSignature().setValues(mValues, environment, environment.isSignPasswordChecked());
        getPanelPassword().setValues(mValues);
        getPanelMetadata().setValues(mValues);
        getPanelDocumentVersions().setVersions(mValues.getFullName(), values, versions);
    }


    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getPanelOkCancel(), java.awt.BorderLayout.SOUTH);
            jContentPane.add(getPaneMain(), java.awt.BorderLayout.CENTER);
        }
        return jContentPane;
    }
    
    private SwingOkCancelPanel getPanelOkCancel() {
        if (panelOkCancel == null) {
            panelOkCancel = new SwingOkCancelPanel();
            panelOkCancel.addOkListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Asks the visible page whether it may be left; if closePanel returns false,
                    // the dialog stays open and mResult is unchanged.
                    Component selected = getPaneMain().getSelectedComponent();
                    boolean canChange = true;
                    if (selected instanceof DialogPanel) {
                        canChange = ((DialogPanel)selected).closePanel();
                    }
                    if (canChange) {
                        mResult = true;
                        hide();
                    }
                }
             });
            panelOkCancel.addCancelListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel closes without asking the current page.
                    mResult = false;
                    hide();
                }
            });
        }
        return panelOkCancel;
    }

    public void hide() {
        // Every hide, whether from OK, Cancel or elsewhere, writes the window size and page
        // options before the dialog disappears.
        saveOptions(mOptionStorage);
        super.hide();
    }

    public void show() {
        // Options are loaded before showing, so a saved window size replaces the fixed size set by
        // pack.
        loadOptions(mOptionStorage);
        super.show();
    }

    public int getResult() {
        // 1 for an accepted OK, 128 for anything else, including a dialog that was never shown.
        return mResult ? 1 : 128;
    }
    
    /**
     * This method initializes jTabbedPane
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getPaneMain() {
        if (paneMain == null) {
            paneMain = new SwingTabbedPane(getHelpSystem()) {
                private static final long serialVersionUID = 7562099656029203854L;

                // Refuses a tab change unless the page being left agrees through closePanel; pages
                // that are not DialogPanels can always be left.
                public void setSelectedIndex(int index) {
                    Component selected = getSelectedComponent();
                    boolean canChange = true;
                    if (selected instanceof DialogPanel) {
                        canChange = ((DialogPanel)selected).closePanel();
                    }
                    if (canChange) {
                        super.setSelectedIndex(index);
                    }
                }
            };
            // This tab order defines the indices initDialog uses, and initDialog replaces these
            // titles through setupTabPaneTitle.
            paneMain.addTab("-- Information", getPanelDocumentInfo(), "dokumenteigenschaften.htm");
            paneMain.addTab("-- Password", getPanelPassword(), "passwortvereinbaren.htm");
            paneMain.addTab("-- Signatures", null, getPanelSignature(), "unterschriftvereinbaren.htm");
            paneMain.addTab("-- Metadata", getPanelMetadata(), "documentmetadatadialog.htm");
            paneMain.addTab("-- Versions", getPanelDocumentVersions(), "documentmetadatadialog.htm");
        }
        return paneMain;
    }
    
    /**
     * This method initializes panelDocumentInfo
     */
    SwingDocumentInfoPanel getPanelDocumentInfo() {
        if (panelDocumentInfo == null) {
            panelDocumentInfo = new SwingDocumentInfoPanel(mServerSideProvider);
        }
        return panelDocumentInfo;
    }

    /**
     * This method initializes panelPassword
     */
    private SwingPasswordPanel getPanelPassword() {
        if (panelPassword == null) {
            panelPassword = new SwingPasswordPanel();
        }
        return panelPassword;
    }
    /**
     * This method initializes panelSignature
     */
    private SwingSignatureListPanel getPanelSignature() {
        if (panelSignature == null) {
            panelSignature = new SwingSignatureListPanel(getUIConfiguration(), getHelpSystem());
        }
        return panelSignature;
    }
    
    
    /**
     * This method initializes SwingMetadataPanel
     */
    private SwingMetadataPanel getPanelMetadata() {
        if (panelMetadata == null) {
            panelMetadata = new SwingMetadataPanel(mLocalizator);
        }
        return panelMetadata;
    }
    /**
     * This method initializes SwingDocumentVersionsPanel
     */
    private SwingDocumentVersionsPanel getPanelDocumentVersions() {
        if (panelDocumentVersions == null) {
            panelDocumentVersions = new SwingDocumentVersionsPanel(mLocalizator, mVersionListCallback);
        }
        return panelDocumentVersions;
    }
    public void pack() {
        super.pack();
        // The packed size is discarded in favour of a fixed 620 by 520.
        setSize(new Dimension(620, 520));
    }

    /**
     * Setzt den Schreibschutz aller Eingabeelemente
     * @param readOnly
     */
    private void setReadOnly(boolean readOnly) {
        getPanelDocumentInfo().setReadOnly(readOnly);
        getPanelPassword().setReadOnly(readOnly);
        getPanelSignature().setReadOnly(readOnly);
        getPanelMetadata().setReadOnly(readOnly);
        getPanelDocumentVersions().setReadOnly(readOnly);
    }

    private IHelpSystemProvider getHelpSystem() {
        return mHelpSystem;
    }

    /**
     * Optionen (nicht auf Password bezogene) aus dem OptionStorage laden
     * 
     * @param optionStorage
     */
    void loadOptions(OptionStorage optionStorage) {
        // Options live in a sub-storage named DocumentPropertiesDialog; saveOptions uses the same
        // name, so the two must change together.
        optionStorage = optionStorage.getSubStorage("DocumentPropertiesDialog");
        
        DocumentPropertiesDialogOptions options = new DocumentPropertiesDialogOptions();
        options.load(optionStorage);
        
        getPanelDocumentVersions().applyOptions(options);
        getPanelDocumentInfo().applyOptions(options);
        
        Point size = options.getWindowSize();
        // Without a stored size the fixed pack size stays; a stored Point(700, 560) makes the
        // dialog 700 by 560 and re-centers it on the parent.
        if (size != null) {
            setSize(new Dimension(size.getX(), size.getY()));
            setLocationRelativeTo(getParent());
        }
       
    }

    /**
     * Optionen (nicht auf Password bezogene) ins OptionStorage speichern
     * 
     * @param optionStorage
     */
    void saveOptions(OptionStorage optionStorage) {
        optionStorage = optionStorage.getSubStorage("DocumentPropertiesDialog");
        
        DocumentPropertiesDialogOptions options = new DocumentPropertiesDialogOptions();
        // Starting from the stored options keeps any value that the two panels and the window size
        // do not overwrite.
        options.load(optionStorage);
        
        getPanelDocumentVersions().updateOptions(options);
        getPanelDocumentInfo().updateOptions(options);
        
        Dimension d = getSize();
        // The size is stored as a Point with x as width and y as height, matching how loadOptions
        // reads it back.
        options.setWindowSize(new Point(d.width, d.height));
       
        options.store(optionStorage);
    }

}  //  @jve:decl-index=0:visual-constraint="10,10"
