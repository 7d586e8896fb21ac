package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeRecursiveDecorator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Zeigt einen Dialog zum Auswählen eines Nachrichtenknotens.
 * 
 */
public class SourceNodeDialog extends SelectionStatusDialog {
    /** Ausgewählte Knoten */
    private SourceModelNode[] mResult;

    /** interne Resourcen-Properties */
    private ResourceProperties mResourceProperties;

    /** Quelldatenmodell */
    private SourceModelComposite mSourceModelComposite;

    /**
     * Dieser Text wird bei jeder Aktualisierung der Statuszeile verwendet und
     * um einen Textabschnitt, der die Anzahl der selektierten Nodes angibt,
     * erweitert.
     */
    private String mStatusMessageBasic;

    /**
     * Konstruktor.
     * 
     * @param shell
     *            das übergeordnete Shell
     * @param resourceProperties
     *            Resourcen-Properties der bearbeiteten Resource
     */
    public SourceNodeDialog(Shell shell, ResourceProperties resourceProperties) {
        super(shell);

        this.mResourceProperties = resourceProperties;

        setTitle(Messages.getString("SourceNodeDialog.TITLE"));             //$NON-NLS-1$
        setMessage(Messages.getString("SourceNodeDialog.MESSAGE"));         //$NON-NLS-1$
        setStatusLineAboveButtons(true);
    }

    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) {
        // Dialog-Area erzeugen
        this.mSourceModelComposite =
            new SourceModelComposite(parent, SWT.NONE, null,
                "SOURCE_MODEL_DIALOG", this.mResourceProperties); //$NON-NLS-1$
        applyDialogFont(this.mSourceModelComposite);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Hints give a 500 by 500 starting size; the dialog stays resizable.
        gridData.widthHint = 500;
        gridData.heightHint = 500;
        this.mSourceModelComposite.setLayoutData(gridData);

        // Listener
        this.mSourceModelComposite.addTreeSelectionListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                onSelectedItem();
            }
        });

        // Registered after the composite's constructor has loaded the first model, so
        // createContents sends the first notification itself.
        this.mSourceModelComposite.addSourceModelChangeListener(
            new SourceModelComposite.SourceModelChangeListener() {
            public void modelChanged(SourceModel sourceModel) {
                onModelChanged(sourceModel);
            }
        });

        return this.mSourceModelComposite;
    }

    /**
     * Wird immer dann aufgerufen, wenn sich die Auswahl geändert hat.
     */
    private void onSelectedItem() {
        StringBuffer sb = new StringBuffer();
        IStatus status = null;

        // Status-Text bestimmen
        if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(this.mStatusMessageBasic)) {
            // The basic message, such as the recursion warning, stands on its own line above the
            // count.
            sb.append(this.mStatusMessageBasic);
            sb.append('\n');
        }

        int selectedNodes = 0;
        // Also called from onModelChanged, so the result and the OK button follow the model as
        // well as the selection.
        this.mResult = this.mSourceModelComposite.getSelections();
        {
            int errorState = 0;
            if (this.mResult != null && this.mResult.length > 0) {
                setEnabledOKButton(true);
                List<SourceModelNode> list = Arrays.asList(this.mResult);
                setResult(list);
                errorState = 0;
                // The count includes descendants: one checked node with two children, one of which
                // has a child, gives 4.
                selectedNodes = calcNodeCount(list);
            } else {
                setEnabledOKButton(false);
                // Nothing selected: the OK button is disabled and the count reads 0.
                errorState = IStatus.ERROR;
            }
            sb.append(MessageFormat.format(Messages.getString("SourceNodeDialog.Status.SelectedNodes"), //$NON-NLS-1$
                    selectedNodes));
            String statusMessage = sb.toString();
            // fire status change event

            status = new Status(errorState, "org.eclipse.ui", IStatus.OK, statusMessage, null); //$NON-NLS-1$  
        }

        // StatusLine anpassen
        updateStatus(status);
    }

    /*
     * @see org.eclipse.ui.dialogs.SelectionStatusDialog#getFirstResult()
     */
    public SourceModelNode[] getFirstResult() {
        return this.mResult;
    }

    /**
     * Schaltet den OK-Button gemäß dem übergebenen Parameter ein oder aus.
     * 
     * @param enabled
     *            <code>true</code>: Button einschalten; <code>false</code>:
     *            Button ausschalten.
     */
    private void setEnabledOKButton(boolean enabled) {
        Button okButton = getButton(IDialogConstants.OK_ID);
        // getButton returns null until the button bar exists; create() and createContents make
        // sure it does before this runs.
        okButton.setEnabled(enabled);
    }

    /*
     * @see Window#create()
     */
    public void create() {
        super.create();

        // der OK-Button existiert erst nach super.create()
        setEnabledOKButton(false);
    }

    /*
     * (non-Javadoc) Method declared on Window.
     */
    protected boolean isResizable() {
        return true;
    }

    /**
     * Calculate the number of selected nodes.
     * 
     * @param nodes List with nodes
     * @return the number of nodes in the given list, its children and their children.
     */
    private int calcNodeCount(List<SourceModelNode> nodes) {
        // Each node counts once, plus all its descendants.
        int result = 0;
        if (nodes == null || nodes.isEmpty()) {
            return result;
        }

        for (SourceModelNode node : nodes) {
            result++;

            // A recursive decorator counts as one node; its children are not followed, so the
            // recursion ends.
            if (node instanceof SourceModelNodeRecursiveDecorator) {
                // Rekursive Nodes nicht weiter unterteilen
            } else {
                List<SourceModelNode> children = node.getChildren();
                if (children != null && !children.isEmpty()) {
                    result += calcNodeCount(children);
                }
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.dialogs.SelectionStatusDialog#computeResult()
     */
    protected void computeResult() {
        SourceModelComposite sourceModelComposite = (SourceModelComposite) getDialogArea();
        // Read again from the composite, so the result matches the selection when the dialog is
        // confirmed.
        this.mResult = sourceModelComposite.getSelections();
        setResult(Arrays.asList(this.mResult));
    }

    /**
     * Reagiert auf Änderungen am NachrichtenModell.
     * 
     * @param sourceModel
     */
    private void onModelChanged(SourceModel sourceModel) {
        // Reset on every model change, so a recursion warning does not carry over to the next
        // model.
        this.mStatusMessageBasic = null;
        if (sourceModel != null) {
            // Only the warning text depends on recursion; selecting nodes is still allowed.
            boolean recursion = sourceModel.getRoot().containsRecursion();
            if (recursion) {
                this.mStatusMessageBasic =
                    Messages.getString("SourceNodeDialog.Status.RecursionWarning"); //$NON-NLS-1$
            }

            // Statustext aktualisieren
            onSelectedItem();
        }
    }

    /*
     * (non-Javadoc) Method declared on Window.
     */
    protected Control createContents(Composite parent) {
        // The button bar exists only after this call, so the notification must come afterwards.
        Control result = super.createContents(parent);

        // Trigger notification
        onModelChanged(mSourceModelComposite.getSourceModel());

        return result;
    }

    /**
     * Zeigt eine Status-Nachricht an. Erzwingt ein Layout des
     * zugrundeliegenden {@link Composite}s.
     * 
     * @param status
     *            Status, der angezeigt werden soll.
     */
    protected void updateStatus(IStatus status) {
        // The new status text may take more lines, because of the recursion warning.
        super.updateStatus(status);

        // force layouting after the status line has changed
        getButtonBar().getParent().layout(true, true);
    }
}
