/*
 * Cell editor that lets the user pick a project resource by name, either through a workspace file
 * dialog or, when preset values are given, through a drop-down combo. In combo mode, picking the
 * entry equal to the open-dialog value clears the text, opens the same dialog and stores its
 * result as the new value. Names are shown without their file extension: the dialog gets the
 * extension added and the result has it stripped. A shared update counter keeps text changes made
 * by the editor itself from re-entering the combo's modify handling.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 *
 * Cell editor that opens a document selection dialog when activated.
 *
 */
public class ResourceNameCellEditor extends DeletableDialogCellEditor
{
    private final IProject mProject;

    private final WorkbenchResourceType mResourceType;

    /**
     * Set only when the editor is built in drop-down mode; when null, every override falls back to
     * the superclass behaviour.
     */
    private CCombo mModelNameCombo;

    private final String[] mValues;

    /**
     * Nesting depth of editor-driven updates; a counter rather than a flag so that nested
     * begin/end pairs stay balanced.
     */
    private int mUpdating;

    /**
     * Combo entry that, when chosen, opens the dialog instead of becoming the value; null disables
     * this.
     */
    private final String mOpenDialogValue;

    /**
     * Creates a new cell editor for a certain resource type.
     *
     * @param parent the parent composite
     * @param project the project whose resources are offered
     * @param resourceType the type of the resources to select
     */
    public ResourceNameCellEditor( Composite parent, IProject project, WorkbenchResourceType resourceType )
    {
        this( parent, project, resourceType, null, null, SWT.NONE );
    }

    public ResourceNameCellEditor( Composite parent, IProject project, WorkbenchResourceType resourceType,
        String[] values, String openDialogValue )
    {
        this( parent, project, resourceType, values, openDialogValue, SWT.READ_ONLY );
    }

    public ResourceNameCellEditor( Composite parent, IProject project, WorkbenchResourceType resourceType,
        String[] values, String openDialogValue, int style )
    {
        // Without values the style is 0, so createContents uses the superclass contents; otherwise
        // DROP_DOWN plus the given style selects the combo path.
        super( parent, values == null ? 0 : SWT.DROP_DOWN | style );
        mProject = project;
        mResourceType = resourceType;
        mValues = values;
        if ( mValues != null )
        {
            for ( int i = 0; i < mValues.length; i++ )
            {
                // The combo must already exist here, so it has to be created by createContents
                // during the superclass construction.
                mModelNameCombo.add( mValues[i] );
            }
        }
        mOpenDialogValue = openDialogValue;
    }

    @Override
    protected Object openDialogBox( Control cellEditorWindow )
    {
        String fileName = ( String )getValue();

        if ( fileName == null || fileName.length() == 0 )
        {
            fileName = "";
        }
        else
        {
            // The extension is added so the dialog can preselect the file, e.g. MODEL "invoice"
            // becomes "invoice.mtxm"; other resource types pass through unchanged.
            switch ( mResourceType )
            {
                case MODEL:
                    fileName += ".mtxm";
                    break;

                case DOCUMENT:
                    fileName += ".mtx";
                    break;
            }
        }
        // Setup the filter to only show resources of the requested type within the project
        IFileDialogFilter filter = new ResourceTypeFileDialogFilter( mProject, mResourceType );

        // Open the dialog and display the file name selection. Set input and output to workspace-relative style.
        WorkspaceFileDialog dialog = new WorkspaceFileDialog ( cellEditorWindow.getShell(), filter, fileName, false, false );

        if ( dialog.open() == Window.OK )
        {
            String result = dialog.getRelativeFilename();

            switch ( mResourceType )
            {
                case MODEL:
                case DOCUMENT:
                    // Strips only the last extension, e.g. "forms/invoice.mtxm" becomes
                    // "forms/invoice", matching the extension-less names the editor shows.
                    int idx = result.lastIndexOf( '.' );
                    if ( idx > -1 )
                    {
                        result = result.substring( 0, idx );
                    }
                    break;
            }

            return result;
        }

        // Null signals a cancelled dialog; callers keep the previous value.
        return null;
    }

    @Override
    protected Control createContents( Composite parent )
    {
        if ( ( getStyle() & SWT.DROP_DOWN ) == 0 )
        {
            return super.createContents( parent );
        }

        // Uses super.getStyle() so the BORDER bit, removed by the override below, still reaches
        // the combo.
        int style = super.getStyle();

        mModelNameCombo = new CCombo( parent, style & ( SWT.BORDER | SWT.READ_ONLY ) );
        mModelNameCombo.setFont( parent.getFont() );
        mModelNameCombo.setBackground( parent.getBackground() );

        mModelNameCombo.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetDefaultSelected( SelectionEvent e )
            {
                // Enter in the combo commits the value and closes the editor.
                fireApplyEditorValue();
                deactivate();
            }
        } );

        mModelNameCombo.addModifyListener( new ModifyListener()
        {
            @Override
            public void modifyText( ModifyEvent e )
            {
                // Guards against re-entry, since setText below and in updateContents fire this
                // listener again.
                if ( isUpdating() )
                {
                    return;
                }
                beginUpdate();
                try
                {
                    Object oldValue = doGetValue();
                    boolean oldValidState = isCorrect( oldValue );
                    boolean newValidState = true;
                    if ( mOpenDialogValue != null
                        && mOpenDialogValue.equals( mModelNameCombo.getText() ) )
                    {
                        // Clears the sentinel text so it is never kept as a value, even when the
                        // dialog is cancelled.
                        mModelNameCombo.setText( "" );
                        Object newValue = openDialogBox( getControl() );
                        if ( newValue != null )
                        {
                            newValidState = isCorrect( newValue );
                            if ( newValidState )
                            {
                                markDirty();
                                // Runs inside the update bracket, so any text change it causes
                                // does not retrigger the dialog.
                                doSetValue( newValue );
                            }
                            else
                            {
                                // The error message is used as a format pattern whose first
                                // argument is the rejected value.
                                setErrorMessage( MessageFormat.format( getErrorMessage(),
                                    new Object[] { newValue.toString() } ) );
                            }
                        }
                    }
                    // Runs on every modification; if the dialog was not opened or was cancelled,
                    // the new state counts as valid.
                    valueChanged( oldValidState, newValidState );
                }
                finally
                {
                    endUpdate();
                }
            }
        } );

        return mModelNameCombo;
    }

    @Override
    protected void focusLost()
    {
        // In combo mode, focus loss neither applies nor closes the editor.
        if ( mModelNameCombo == null )
        {
            super.focusLost();
        }
    }

    @Override
    protected void updateContents( Object value )
    {
        if ( mModelNameCombo == null )
        {
            super.updateContents( value );
        }
        else
        {
            beginUpdate();
            try
            {
                // A null value shows as empty text in the combo.
                String text = "";
                if ( value != null )
                {
                    text = value.toString();
                }
                mModelNameCombo.setText( text );
            }
            finally
            {
                endUpdate();
            }
        }
        // Validity is recomputed for the new value in both modes.
        setValueValid( isCorrect( value ) );
    }

    @Override
    protected Object doGetValue()
    {
        if ( mModelNameCombo != null )
        {
            return mModelNameCombo.getText();
        }
        return super.doGetValue();
    }

    @Override
    protected void doSetFocus()
    {
        if ( mModelNameCombo != null )
        {
            mModelNameCombo.setFocus();
        }
        else
        {
            super.doSetFocus();
        }
    }

    @Override
    public int getStyle()
    {
        int result = super.getStyle();
        if ( ( result & SWT.BORDER ) != 0 )
        {
            // Clears only the BORDER bit, e.g. BORDER|READ_ONLY yields READ_ONLY.
            result -= SWT.BORDER;
        }
        return result;
    }

    private void beginUpdate()
    {
        mUpdating++;
    }

    private void endUpdate()
    {
        mUpdating--;
    }

    private boolean isUpdating()
    {
        if ( mUpdating > 0 )
        {
            return true;
        }
        return false;
    }
}
