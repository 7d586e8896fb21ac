/*
 * Dialog for picking users, whose result expands every selected department into the users below
 * it. It builds a UsersSelectionPanel in the dialog area, lets a double-click confirm, and in
 * getResult turns the raw selection into a flat list of users without duplicates. Department
 * expansion walks the current user helper's users and departments by key and applies the external
 * filter to each user again.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class UsersSelectionDialog extends UserObjectSelectionDialog
{

    public UsersSelectionDialog( Shell parentShell, MTextActivationServer textActivationServer, boolean multiSelect )
    {
        super( parentShell, textActivationServer, multiSelect );
    }

    protected ITreeContentProvider createProvider()
    {
        return new UsersViewContentProvider( null );
    }

    @Override
    protected void configureShell( Shell newShell )
    {
        super.configureShell( newShell );
        newShell.setText( Messages.getString( "UsersSelectionDialog.Select_users" ) );
    }
    
    @Override
    protected Control createDialogArea( Composite parent )
    {
        Composite composite = (Composite) super.createDialogArea( parent );

        // The external filter is passed into the panel, which adds it to the viewer during
        // initialize; initialize must follow construction.
        mSelectionPanel = new UsersSelectionPanel( composite, mTextActivationServer, mMultiSelect, mExternalFilter,getProvider() );
        mSelectionPanel.initialize( composite );
        mSelectionPanel.getTreeViewer().addDoubleClickListener( new IDoubleClickListener()
        {

            @Override
            public void doubleClick( DoubleClickEvent event )
            {
                // A double-click confirms the dialog just like the OK button.
                okPressed();
            }
        } );

        return composite;
    }

    /**
     * Users are added directly, and departments are replaced by their users. All are kept in
     * selection order and deduplicated by GUID, so selecting department D and a user U who belongs
     * to D yields U once. Selected objects of any other type are dropped.
     */
    public List<MUserObject> getResult()
    {
        List<MUserObject> result = new ArrayList<MUserObject>();
        HashSet<String> added = new HashSet<String>(); // keep track  of guid...
        List<MUserObject> selection = super.getResult();
        for ( MUserObject sel : selection )
        {
            if ( sel instanceof MTextUser )
            {
                addUser( result, added, (MTextUser)sel );
            }
            else if ( sel instanceof MUserDepartment )
            {
                addDepartment( result, added,  (MUserDepartment)sel );
            }

        }
        return result;
    }

    private void addDepartment( List<MUserObject> result, HashSet<String> added,MUserDepartment sel )
    {
        IMUserHelper helper = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler().getMUserHelper();
        // Add all the users
        int currParent = (Integer)sel.getKey();
        // The department key is cast to Integer and compared with each user's department key. Only
        // active, non-deleted users that pass the external filter, with the department as parent
        // element, are taken, so the expansion follows the same filter as the tree.
        for ( MTextUser user : helper.getUsers() )
        {
            if ( user.getDepartmentKey() == currParent && 
                            !user.isDeleted() && 
                            user.getIsActive() &&
                            (mExternalFilter == null || mExternalFilter.select( mSelectionPanel.mTreeViewer, sel, user )) )
            {
                addUser( result, added, user );
            }
        }
        
        // Add all the Sub-Departments...
        for ( MUserDepartment subDepartment : helper.getCompanies() )
        {
            // Recurses into every non-deleted child department, so users at any depth below the
            // selection are collected.
            if ( currParent == subDepartment.getParentKey() && !subDepartment.isDeleted() )
            {
                addDepartment( result, added, subDepartment );
            }
        }
    }

    /**
     * The GUID set, not list membership, decides what counts as a duplicate.
     */
    private void addUser( List<MUserObject> result, HashSet<String> added, MTextUser user )
    {
        if ( !added.contains( user.getGuid() ) )
        {
            added.add( user.getGuid() );
            result.add( user );
        }
    }  


    @Override
    protected Point getInitialSize()
    {
        // Asks for 400 x 500 pixels, passed through DialogUtils together with the shell.
        return DialogUtils.computeDefaultSize( getShell(), new Point( 400, 500 ) );
    }

    
}
