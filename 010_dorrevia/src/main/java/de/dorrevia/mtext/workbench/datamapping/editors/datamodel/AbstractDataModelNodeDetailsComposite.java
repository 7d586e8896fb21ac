/*
 * Abstract base for the detail panels shown for a selected data model node, with shared wiring for
 * loading, read-only state and two optional editors. load stores the node, lets the subclass fill
 * its controls in doLoad, then calls updateControls with the read-only flag. During loading
 * mLoading is set, and the listeners on the hidden checkbox and the deprecation combo ignore the
 * change events that filling the controls fires. User edits go through a
 * DataModelEditorUndoRedoOperations instance as INTERNAL changes. Node added, removed and renamed
 * events all funnel into the dataModelStructureChanged hook.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeRef;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;
import de.dorrevia.mtext.workbench.common.swt.LazyCCombo;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractDataModelNodeDetailsComposite extends Composite implements
        IDataModelEditorCompositeListener
{
    /**
     * Kind of panel a subclass reports through getType.
     */
    public static enum DataModelNodeDetailsType
    {
        EMPTY, PARENT, LEAF
    }

    /**
     * True only inside load; listeners check it to tell programmatic updates from user edits.
     */
    protected boolean mLoading;
    protected TreeViewer mTreeViewer;

    protected DataModelNode mDataModelNode;

    protected FormToolkit mFormToolkit;
    protected IDataModelEditor mEditor;

    /**
     * Built once per panel with change type INTERNAL; the hidden and deprecated edits are recorded
     * through it.
     */
    protected DataModelEditorUndoRedoOperations mOperations;

    protected boolean mIsSystemNode;
    protected Button mButtonHidden;
    protected boolean mIsMetadataNode;
    private LazyCCombo mNodeDeprecated;

    public boolean isSystemNode()
    {
        return mIsSystemNode;
    }

    public AbstractDataModelNodeDetailsComposite( final Composite pParent,
            final FormToolkit pFormToolkit, final IDataModelEditor pEditor,
            final TreeViewer pTreeViewer, final boolean pIsSystemNode, boolean isMetadataNode )
    {
        super( pParent, SWT.NONE );

        mFormToolkit = pFormToolkit;
        mEditor = pEditor;
        mTreeViewer = pTreeViewer;
        mOperations = new DataModelEditorUndoRedoOperations( pEditor,
                IDataModelEditor.NodeChangeType.INTERNAL );
        mIsSystemNode = pIsSystemNode;
        mIsMetadataNode = isMetadataNode;
        // Runs from this constructor, so an overriding initialize executes before the subclass's
        // own field initializers and constructor body.
        initialize();
    }

    protected void initialize()
    {
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout( layout );

        final GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        setLayoutData( gridData );
    }

    protected abstract void doLoad();

    protected abstract void updateControls( boolean pIsReadonly );

    public void reload()
    {
        load( mDataModelNode );
    }

    /**
     * The finally block resets mLoading even if doLoad or updateControls throws; otherwise later
     * user edits would be ignored. Read-only is true only for a MetadataNode whose isReadOnly is
     * true, and any other node, including null, loads as editable.
     */
    public void load( final DataModelNode pDataModelNode )
    {
        mLoading = true;
        try
        {
            mDataModelNode = pDataModelNode;

            doLoad();

            updateControls( pDataModelNode instanceof MetadataNode
                    && ( (MetadataNode) pDataModelNode ).isReadOnly() );
        }
        finally
        {
            mLoading = false;
        }
    }

    protected boolean isMetadataNode()
    {
        return mIsMetadataNode;
    }

    /**
     * Checked when any child is hidden, and grayed when that holds but the node itself is not
     * hidden, e.g. a visible node with one hidden child shows a grayed check. Skipped when the
     * subclass never created the checkbox.
     */
    protected void loadHiddenButton()
    {
        if ( mButtonHidden != null )
        {
            final boolean hasHiddenChild = mDataModelNode.hasHiddenChild();
            mButtonHidden.setSelection( hasHiddenChild );
            mButtonHidden.setGrayed( hasHiddenChild && !mDataModelNode.isHidden() );
        }
    }

    /**
     * For non-metadata panels, a MetadataNode hides the checkbox and excludes it from the grid so
     * it takes no space; the box is enabled only for nodes whose isOwnedRootTree is true. Unlike
     * loadHiddenButton, this expects mButtonHidden to exist.
     */
    protected void updateHiddenButton()
    {
        if ( !mIsMetadataNode )
        {
            final boolean visible = !( mDataModelNode instanceof MetadataNode );

            mButtonHidden.setVisible( visible );
            ( (GridData) mButtonHidden.getLayoutData() ).exclude = !visible;

            mButtonHidden.setEnabled( mDataModelNode.isOwnedRootTree() );
        }
    }

    public abstract DataModelNodeDetailsType getType();

    public void nodeRemoved( final IDataModelNodeHolder pDataModelNode )
    {
        dataModelStructureChanged();
    }

    public void nodeRenamed( final IDataModelNodeHolder pDataModelNode )
    {
        dataModelStructureChanged();
    }

    public void nodeAdded( final IDataModelNodeHolder pDataModelNode )
    {
        dataModelStructureChanged();
    }

    protected void dataModelStructureChanged()
    {
        // empty implementation
    }

    public void nodeDescriptionChanged( final IDataModelNodeHolder pDataModelNode )
    {
        // nothing to do
    }

    public void nodePropertiesChanged( final IDataModelNodeHolder pDataModelNode )
    {
        // nothing to do
    }

    /**
     * Setting doit lets Tab and Shift+Tab move focus out of the control rather than being kept by
     * it; other traversals keep their default handling.
     */
    static TraverseListener createTraverseListener()
    {
        return new TraverseListener()
        {
            public void keyTraversed( TraverseEvent e )
            {
                if ( e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS )
                {
                    e.doit = true;
                }
            }
        };
    }

    protected void createHiddenButton( final Composite pComposite, final int pColSpan )
    {
        mButtonHidden = mFormToolkit.createButton( pComposite, "", SWT.CHECK );
        mButtonHidden.setText( Messages.getString( "DataModelPage.HIDDEN" ) );
        GridData layoutData = new GridData( SWT.BEGINNING, GridData.CENTER, false, false );
        layoutData.horizontalSpan = pColSpan;
        mButtonHidden.setLayoutData( layoutData );
        // A click sets the hidden state to the box's new selection and clears the grayed look,
        // since the choice now applies to the node as a whole.
        mButtonHidden.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                if ( !mLoading )
                {
                    mOperations.doSetHiddenNodeAction( mDataModelNode, mButtonHidden
                            .getSelection(), mTreeViewer );
                    mButtonHidden.setGrayed( false );
                }
            }
        } );
    }

    protected void createDeprecatedEditField( final Composite pComposite, final int pColSpan )
    {
        final Label label = mFormToolkit.createLabel( pComposite, Messages
                .getString( "LeafNodeDetailsComposite.LABEL_NODE_DEPRECATED" ) );
        GridData layoutData = new GridData( SWT.BEGINNING, SWT.BEGINNING, false, false );
        label.setLayoutData( layoutData );

        // Items come from the workspace metadata index on the first drop-down only, while the list
        // is still empty; later drop-downs reuse them.
        mNodeDeprecated = new LazyCCombo( pComposite, SWT.BORDER )
        {
            @Override
            protected void beforeDropDown()
            {
                // fill the items lazily on first drop down
                if ( getItemCount() == 0 )
                {
                    final String[] deprecationValues = WorkspaceMetadataIndex.getInstance()
                            .readDeprecationValues( false );
                    for ( String value : deprecationValues )
                    {
                        add( value );
                    }
                }
            }
        };

        layoutData = new GridData( SWT.FILL, SWT.BEGINNING, true, false );
        layoutData.horizontalSpan = pColSpan;
        mNodeDeprecated.setLayoutData( layoutData );
        mNodeDeprecated.addTraverseListener( createTraverseListener() );
        // Each text change outside load records a changeDeprecated operation with the whole
        // current text.
        mNodeDeprecated.addModifyListener( new ModifyListener()
        {

            public void modifyText( ModifyEvent e )
            {
                if ( !mLoading )
                    mOperations.changeDeprecated( mDataModelNode, mNodeDeprecated.getText() );
            }
        } );
    }

    protected void loadDeprecatedField()
    {
        if ( mNodeDeprecated != null )
        {
            // A null deprecation is shown as an empty field.
            String deprecation = mDataModelNode.getDeprecation( false );
            mNodeDeprecated.setText( deprecation == null ? "" : deprecation );
        }
    }

    protected void updateDeprecatedField( boolean pEnabled )
    {
        if ( mNodeDeprecated != null )
        {
            // A DataModelNodeRef whose isReferenceDeprecated is true stays disabled whatever
            // pEnabled asks for.
            if ( mDataModelNode instanceof DataModelNodeRef )
            {
                if ( ( (DataModelNodeRef) mDataModelNode ).isReferenceDeprecated() )
                    pEnabled = false;
            }
            mNodeDeprecated.setEnabled( pEnabled );
        }
    }

    protected Combo createCombo( final Composite pParent, final int pStyle )
    {
        return SWTUtils.createCombo( pParent, mFormToolkit, pStyle );
    }
}
