/*
 * Shows a source model tree built from a root node passed to the constructor and returns the node
 * the user picks. Every selection change stores the node in mSelectedNode and calls refreshStatus,
 * so OK is enabled only while a node is stored. On confirmation, computeResult puts that node into
 * the dialog's result array.
 */
package de.dorrevia.mtext.workbench.datamapping.dialogs;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceModelInput;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog for showing a tree with all source fields.
 * 
 */
public class DataSourceTreeDialog extends SelectionStatusDialog
{
    // ////////////////////////////////////
    // Attribute.
    // ////////////////////////////////////

    /**
     * TreeViewer for showing the available source fields
     */
    private TreeViewer mTreeViewerSourceModel;

    /**
     * The source model for the dialog.
     */
    private SourceModel mInitialContent = new SourceModel();

    /**
     * The node selected in the tree.
     */
    private SourceModelNode mSelectedNode;

    // ////////////////////////////////////
    // Konstruktor.
    // ////////////////////////////////////

    /**
     * Konstruktor des DataSourceTreeDialog.
     * 
     * @param parentShell Die parent-Shell.
     * @param sourceRoot Der Wurzelknoten des Quellmodells.
     */
    public DataSourceTreeDialog(Shell parentShell, SourceModelNode sourceRoot)
    {
        // The parent shell becomes the owner of the dialog.
        super(parentShell);

        // The given root is wrapped in a fresh SourceModel, which later becomes the viewer input
        // through SourceModelInput.
        mInitialContent.setRoot(sourceRoot);
    }

    // ////////////////////////////////////
    // Methoden.
    // ////////////////////////////////////

    @Override
    protected Control createDialogArea(Composite parent)
    {

        // Das komplette Dialog-Fenster.
        Composite result = (Composite) super.createDialogArea(parent);

        // Festlegen des Layouts.
        GridData gridDataResult = (GridData) result.getLayoutData();
        // Fixed pixel sizes, not sizes derived from the font, are applied to the dialog area that
        // the superclass created.
        gridDataResult.widthHint = 430;
        gridDataResult.heightHint = 355;
        gridDataResult.verticalIndent = 0;

        // Der Baum aller zur Verfuegung stehenden Quellfelder wird
        // aufgebaut.
        GridLayout gridLayoutResult = (GridLayout) result.getLayout();
        // One column, so the tree fills the whole width of the area.
        gridLayoutResult.numColumns = 1;
        gridLayoutResult.verticalSpacing = 2;
        mTreeViewerSourceModel = new TreeViewer(result);
        // The tree grabs both free width and free height, so it takes up all remaining space.
        mTreeViewerSourceModel.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        SourceModelTreeContentProvider contentProvider = new SourceModelTreeContentProvider();

        // A single provider object supplies both the tree structure and the labels.
        mTreeViewerSourceModel.setContentProvider(contentProvider);
        mTreeViewerSourceModel.setLabelProvider(contentProvider);

        mTreeViewerSourceModel.addSelectionChangedListener(new ISelectionChangedListener()
        {
            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged
             * (org.eclipse.jface.viewers.SelectionChangedEvent)
             */
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Stored on every change so that computeResult and refreshStatus see the latest
                // choice.
                mSelectedNode = (SourceModelNode) SWTUtils.getSelectionNode(mTreeViewerSourceModel);
                                
                refreshStatus();
            }
        }

        );


        mTreeViewerSourceModel.setInput(new SourceModelInput(mInitialContent));
        // Opens the first three levels so the user sees nested fields without expanding them by
        // hand.
        mTreeViewerSourceModel.expandToLevel(3);
        
        // Nothing is selected yet, so the initial status is ERROR and OK starts disabled.
        refreshStatus();

        return result;

    }

    @Override
    protected void computeResult()
    {        
        // The result array always holds exactly one element, the stored node.
        setSelectionResult(new Object[] { mSelectedNode });
    }
        
    protected void refreshStatus()
    {
        IStatus status;
        if (mSelectedNode == null)
        {
            // The message is empty, so OK is disabled without any visible error text.
            status = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", "");
        }
        else
        {
            status = Status.OK_STATUS;
        }
        
        updateStatus(status);        
    }
   
}
