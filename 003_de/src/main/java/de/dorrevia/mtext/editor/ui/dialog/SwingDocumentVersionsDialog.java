/*
 * Builds a modal, resizable dialog that shows one document's version list in a
 * SwingDocumentVersionsPanel placed above an OK/Cancel panel. Construction builds the content
 * pane, binds the properties and versions, sets title, help key and initial size, then passes the
 * read-only flag to the panel. show loads the stored window size and column widths from the
 * "DocumentVersionsDialog" sub-storage, and every hide writes them back. OK and Cancel record the
 * outcome in mResult, which getResult maps to 1 or 128.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SwingDocumentVersionsDialog extends SwingUIDialog implements
        DialogResources.DocumentVersionsDialogStrings {

    private static final long serialVersionUID = 5917570081250036200L;
    private JPanel jContentPane = null;
    private SwingOkCancelPanel panelOkCancel = null;
    /**
     * Set to true only by the OK listener and to false by Cancel; it starts false, so a dialog
     * closed any other way reports 128.
     */
    private boolean mResult;
    private SwingDocumentVersionsPanel panelDocumentVersions = null;
    /**
     * The same DocumentProperties object is handed to the panel, so checkbox edits made there show
     * up here at once.
     */
    private DocumentProperties mValues;
    private final SwingLocalizator mLocalizator;
    private final OptionStorage mOptionStorage;
    private final IDocumentVersionListCallback mVersionListCallback;

    public SwingDocumentVersionsDialog(Dialog owner,
            DialogConfiguration configuration, SwingLocalizator localizator,
            OptionStorage optionStorage,
            IDocumentVersionListCallback versionListCallback, DocumentProperties values,
            DocumentVersion[] versions, boolean readOnly, IHelpSystemProvider helpSystem)
            throws HeadlessException {
        super(owner, configuration);
        mLocalizator = localizator;
        mOptionStorage = optionStorage;
        mVersionListCallback = versionListCallback;
        // The three fields above must be assigned before this call, because building the content
        // pane creates the versions panel from mLocalizator and mVersionListCallback.
        initialize();
        setValues(values, versions);
        initDialog(localizator, helpSystem);
        // Runs last so the checkbox's enabled state reflects the flag; this constructor leaves the
        // button captions and OK visibility as the panel created them.
        setReadOnly(readOnly);
    }

    public SwingDocumentVersionsDialog(Frame owner,
            DialogConfiguration configuration, SwingLocalizator localizator,
            OptionStorage optionStorage,
            IDocumentVersionListCallback versionListCallback, DocumentProperties values,
            DocumentVersion[] versions, boolean readOnly, IHelpSystemProvider helpSystem)
            throws HeadlessException {
        super(owner, configuration);
        mLocalizator = localizator;
        mOptionStorage = optionStorage;
        mVersionListCallback = versionListCallback;
        initialize();
        initDialog(localizator, helpSystem);
        setValues(values, versions);
        setReadOnly(readOnly);
        // Read-only is read back from the panel, where it is just the disabled checkbox set one
        // line above. Read-only hides OK and captions the other button as Close; otherwise OK is
        // shown and the other button reads Cancel.
        if (getPanelDocumentVersions().isReadOnly()) {
            getPanelOkCancel()
                    .setButtonsText(mLocalizator, "DocumentVersionsDialogOK_BUTTON",
                            "DocumentVersionsDialogCLOSE_BUTTON");
            getPanelOkCancel().setOkVisible(false);
        } else {
            getPanelOkCancel()
                    .setButtonsText(mLocalizator, "DocumentVersionsDialogOK_BUTTON",
                            "DocumentVersionsDialogCANCEL_BUTTON");
            getPanelOkCancel().setOkVisible(true);
        }

    }

    private void initialize() {
        setContentPane(getJContentPane());
        // Uses the field directly; it is non-null only because getJContentPane has just created it
        // through getPanelOkCancel.
        panelOkCancel.setupDefaultButton(getRootPane());
        applyDialogConfiguration();
    }

    private void initDialog(SwingLocalizator localizator, IHelpSystemProvider helpSystem) {
        setTitle(localizator.getString("DocumentVersionsDialogDIALOG_CAPTION"));

        helpSystem.enableHelpKey(getRootPane(), "dokumenteigenschaften.htm");
        setModal(true);
        // pack is overridden below, so this fixes the size at 620 by 520 before show applies any
        // stored size.
        pack();
        setResizable(true);
        // Optionen zur Fenstergröße werden erst in show() geladen
        setLocationRelativeTo(getParent());
    }

    private void setValues(DocumentProperties values, DocumentVersion[] versions) {
        mValues = values;
        // The full name becomes the document name that the panel passes to the preview and diff
        // callbacks.
        getPanelDocumentVersions().setVersions(mValues.getFullName(), values, versions);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Built once; later calls return the same pane.
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            // Leaves no gap at the top and 2 pixels on the left, bottom and right.
            jContentPane.setBorder(new EmptyBorder(0, 2, 2, 2));
            jContentPane.add(getPanelOkCancel(), BorderLayout.SOUTH);
            jContentPane.add(getPanelDocumentVersions(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    /**
     * This method initializes panelOkCancel
     * 
     * @return de.dorrevia.mtext.editor.ui.dialog.SwingOkCancelPanel
     */
    private SwingOkCancelPanel getPanelOkCancel() {
        if (panelOkCancel == null) {
            panelOkCancel = new SwingOkCancelPanel();
            panelOkCancel.addOkListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The result is recorded before hide, which also saves the options.
                    mResult = true;
                    hide();
                }

            });
            panelOkCancel.addCancelListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    mResult = false;
                    hide();
                }

            });
        }
        return panelOkCancel;
    }

    @Override
    public void hide() {
        // Saving here covers OK, Cancel and any other hide, so size and column widths persist
        // whatever the outcome.
        saveOptions(mOptionStorage);
        super.hide();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Dialog#show()
     */
    @Override
    public void show() {
        // Options must be applied before super.show, because a modal show blocks until the dialog
        // is hidden.
        loadOptions(mOptionStorage);
        super.show();
    }

    /**
     * @return 1 nach OK, sonst 128
     */
    public int getResult() {
        // For example, OK gives 1, while Cancel or a dialog never confirmed gives 128.
        return mResult ? 1 : 128;
    }

    /**
     * This method initializes panelDocumentVersions
     * 
     * @return de.dorrevia.mtext.editor.ui.dialog.SwingDocumentVersionsPanel
     */
    private SwingDocumentVersionsPanel getPanelDocumentVersions() {
        if (panelDocumentVersions == null) {
            panelDocumentVersions =
                    new SwingDocumentVersionsPanel(mLocalizator, mVersionListCallback);
        }
        return panelDocumentVersions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Window#pack()
     */
    @Override
    public void pack() {
        super.pack();
        // Replaces whatever size the layout computed with a fixed 620 by 520.
        setSize(new Dimension(620, 520));
    }

    private void setReadOnly(boolean readOnly) {
        getPanelDocumentVersions().setReadOnly(readOnly);
    }

    void loadOptions(OptionStorage optionStorage) {
        // The parameter is narrowed to the same sub-storage name that saveOptions uses, so both
        // read and write one set of values.
        optionStorage = optionStorage.getSubStorage("DocumentVersionsDialog");
        DocumentVersionsDialogOptions options = new DocumentVersionsDialogOptions();
        options.load(optionStorage);
        getPanelDocumentVersions().applyOptions(options);
        Point size = options.getWindowSize();
        // With no stored size the dialog keeps the 620 by 520 from pack; with one it is resized
        // and centred on its parent again.
        if (size != null) {
            setSize(new Dimension(size.getX(), size.getY()));
            setLocationRelativeTo(getParent());
        }
    }

    void saveOptions(OptionStorage optionStorage) {
        optionStorage = optionStorage.getSubStorage("DocumentVersionsDialog");
        DocumentVersionsDialogOptions options = new DocumentVersionsDialogOptions();
        // Stored values are loaded first, so any option the panel and the size below don't set is
        // written back unchanged.
        options.load(optionStorage);
        getPanelDocumentVersions().updateOptions(options);
        Dimension d = getSize();
        // For example, a 700 by 600 dialog is stored as Point(700, 600), which loadOptions turns
        // back into a Dimension.
        options.setWindowSize(new Point(d.width, d.height));
        options.store(optionStorage);

    }
}
