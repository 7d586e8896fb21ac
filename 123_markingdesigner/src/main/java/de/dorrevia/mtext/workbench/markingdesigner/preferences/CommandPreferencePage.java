/*
 * Preference page for listing, adding, editing and removing default command values. On opening,
 * the store's values are placed as children of a locked, invisible root node that serves as the
 * tree's input. The buttons and a double click change that root's children through a dialog. Apply
 * rebuilds the store's map from the root's children and saves it. Defaults reset the store and
 * rebuild the root. The values in the tree are the store's own objects, so an edit made in the
 * dialog changes those instances directly.
 */
package de.dorrevia.mtext.workbench.markingdesigner.preferences;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.CommandValueDialog;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.CommandValuesTreeViewer;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ICommandValueProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CommandPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    private CommandValuesTreeViewer mTreeViewer;

    /**
     * Current tree selection, updated on every selection change; null until the first change.
     */
    private Object[] mSelection;

    private Button mAddButton;

    private Button mEditButton;

    private Button mRemoveButton;

    private CommandDefaultValueStore mValueStore;

    /**
     * Invisible root whose children are the rows of the tree; created again by every loadValues.
     */
    private CommandDefaultValue mInput;

    /**
     * Result of the last save, returned by performOk.
     */
    private boolean mSuccess;

    public CommandPreferencePage()
    {
        super();
        setDescription( Messages.getString( "CommandPreferencePage.PageDescription" ) );
        mValueStore = MarkingDesignerPlugin.getDefault().getCommandDefaultValueStore();
    }

    public void init( IWorkbench workbench )
    {
    }

    @Override
    public IPreferenceStore getPreferenceStore()
    {
        return( MarkingDesignerPlugin.getDefault().getPreferenceStore() );
    }

    @Override
    protected Control createContents( Composite parent )
    {
        Composite composite = new Composite( parent, SWT.NONE );
        // Two columns: tree on the left and the button column on the right.
        GridLayout layout = new GridLayout( 2, false );
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout( layout );
        composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        createTreeViewer( composite );
        createButtonsArea( composite );
        return( composite );
    }

    private void createTreeViewer( Composite composite )
    {
        mTreeViewer = new CommandValuesTreeViewer( composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER );
        GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
        Tree tree = mTreeViewer.getTree();
        // Example: with an item height of 18 and a header of 25, the hint is 20 × 18 + 25 = 385
        // pixels, about twenty rows.
        layoutData.heightHint = 20 * tree.getItemHeight() + tree.getHeaderHeight();
        tree.setLayoutData( layoutData );
        mTreeViewer.addSelectionChangedListener( new ISelectionChangedListener()
        {
            public void selectionChanged( SelectionChangedEvent event )
            {
                treeSelectionChanged();
            }
        } );
        mTreeViewer.addDoubleClickListener( new IDoubleClickListener()
        {
            public void doubleClick( DoubleClickEvent event )
            {
                editSelected();
            }
        } );

        // The viewer must exist before loadValues, which sets its input.
        loadValues();
    }

    private void loadValues()
    {
        List<CommandDefaultValue> values = mValueStore.getValuesAsList();
        // The root is created locked so it can never count as a removable entry.
        mInput = new CommandDefaultValue( "", "", "", Command.Encoding.STRING, true );
        for( CommandDefaultValue value : values )
        {
            // addChild sets each value's parent to the new root.
            mInput.addChild( value );
        }
        mTreeViewer.setInput( mInput );
    }

    private void treeSelectionChanged()
    {
        IStructuredSelection sel = (IStructuredSelection)mTreeViewer.getSelection();
        mSelection = sel.toArray();

        // Edit needs exactly one selected row; remove needs at least one row and no locked row.
        mEditButton.setEnabled( mSelection.length == 1 );
        mRemoveButton.setEnabled( ( mSelection.length > 0 ) && ( !isDefaultValueSelected() ) );
    }

    private boolean isDefaultValueSelected()
    {
        // Before any selection event the selection is null, which counts as no locked entry.
        if( mSelection != null )
        {
            for( Object o : mSelection )
            {
                if( o instanceof ICommandValueProvider )
                {
                    if( ( (ICommandValueProvider)o ).isLocked() )
                    {
                        return( true );
                    }
                }
            }
            return( false );
        }
        else
        {
            return( false );
        }
    }

    private void createButtonsArea( Composite parent )
    {
        Composite btnComp = new Composite( parent, SWT.NONE );
        btnComp.setLayout( new GridLayout() );
        btnComp.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
        createButtons( btnComp );
    }

    private void createButtons( Composite parent )
    {
        mAddButton = new Button( parent, SWT.PUSH );
        mAddButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        mAddButton.setText( Messages.getString( "CommandPreferencePage.button_new" ) );
        mAddButton.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                insertValue();
            }
        } );

        mEditButton = new Button( parent, SWT.PUSH );
        mEditButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        mEditButton.setText( Messages.getString( "CommandPreferencePage.button_edit" ) );
        // Edit and remove start disabled until a selection enables them.
        mEditButton.setEnabled( false );
        mEditButton.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                editSelected();
            }
        } );

        mRemoveButton = new Button( parent, SWT.PUSH );
        mRemoveButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        mRemoveButton.setText( Messages.getString( "CommandPreferencePage.button_remove" ) );
        mRemoveButton.setEnabled( false );
        mRemoveButton.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                removeSelected();
            }
        } );
    }

    private void insertValue()
    {
        // The dialog opens empty; only on OK is a new unlocked value filled from it and added.
        CommandValueDialog dialog = new CommandValueDialog( getShell(), false );
        if( dialog.open() == Window.OK )
        {
            CommandDefaultValue value = new CommandDefaultValue( "", "", "", Command.Encoding.STRING, false );
            dialog.save( value );
            mInput.addChild( value );
            mTreeViewer.refresh();
            // The new row is selected and revealed; the resulting selection event updates the
            // buttons.
            mTreeViewer.setSelection( new StructuredSelection( value ), true );
        }
        dialog.close();
    }

    private void removeSelected()
    {
        if( mSelection != null )
        {
            for( Object o : mSelection )
            {
                // Locked entries are skipped even if selected, as a second check besides the
                // disabled button.
                if( ( o instanceof CommandDefaultValue ) && ( !( (CommandDefaultValue)o ).isLocked() ) )
                {
                    mInput.removeChild( (CommandDefaultValue)o );
                }
            }
            mTreeViewer.refresh();
        }
    }

    private void editSelected()
    {
        // Also reached by double click, so the single-selection check is repeated here.
        if( ( mSelection != null ) && ( mSelection.length == 1 ) )
        {
            // The cast assumes every selected tree element is a CommandDefaultValue.
            CommandDefaultValue value = (CommandDefaultValue)mSelection[0];
            CommandValueDialog dialog = new CommandValueDialog( getShell(), false );
            dialog.load( value );
            if( dialog.open() == Window.OK )
            {
                // The dialog writes straight into the selected object, which is the same instance
                // the store holds.
                dialog.save( value );
                mTreeViewer.refresh();
            }
            dialog.close();
        }
    }

    @Override
    protected void performApply()
    {
        // The store's live map is cleared and refilled from the root's children, so removed rows
        // disappear and added rows appear.
        if( mInput != null )
        {
            mValueStore.getValues().clear();
            for( ICommandValueProvider provider : mInput.getChildren() )
            {
                if( provider instanceof CommandDefaultValue )
                {
                    CommandDefaultValue defaultValue = (CommandDefaultValue)provider;
                    // Rows with equal ids overwrite one another, and the last child wins.
                    mValueStore.getValues().put( MomsConfigurationHandler.getCommandValueId( defaultValue ),
                        defaultValue );
                }
            }
        }
        try
        {
            // Saving runs even without a tree; failures are logged and reported through mSuccess.
            mValueStore.save();
            mSuccess = true;
        }
        catch( IOException e )
        {
            CommonPlugin.logError( getClass(), e.getLocalizedMessage(), e );
            mSuccess = false;
        }
    }

    @Override
    public boolean performOk()
    {
        // OK applies first and closes only if the save succeeded.
        performApply();
        return( mSuccess );
    }

    @Override
    protected void performDefaults()
    {
        super.performDefaults();
        // The store is reset and reloaded first, so loadValues builds a new root from the default
        // values.
        mValueStore.restoreDefaults();
        loadValues();
    }
}
