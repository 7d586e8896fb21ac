/*
 * Concrete user-picking panel with two columns, name and department path. It filters users by
 * presentation name while keeping departments visible. initialize completes the base setup: it
 * chooses the tree mode, attaches the content provider and label provider, and last sets the
 * activation server as input.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class UsersSelectionPanel extends UserObjectSelectionPanel
{
    public UsersSelectionPanel( Composite composite,
                            MTextActivationServer textActivationServer,
                            boolean multiSelect,
                            ViewerFilter externalFilter,
                            ITreeContentProvider provider )
    {
        super( composite, textActivationServer, multiSelect, provider );
        // Set after super() but before initialize, which is where the base panel adds it to the
        // viewer.
        mExternalFilter = externalFilter;
    }

    /**
     * Builds a new column set on each call: names from the messages, no images, one sorter per
     * column index, and widths 150 and 200. It reads the viewer's label provider, so the viewer
     * must already exist when these properties are built.
     */
    protected AbstractViewColumns getColumns()
    {
        return new AbstractViewColumns()
        {
            @Override
            protected Object[] initColumnProperties()
            {

                final String NAME_COLUMN = Messages.getString( "RolesTreeColumns.column_SHORTNAME" );
                final String DICTIONARY_COLUMN = Messages.getString( "RolesTreeColumns.column_DICTIONARY" );

                ITableLabelProvider labelProvider = (ITableLabelProvider) mTreeViewer.getLabelProvider();
                return new Object[] { new String[] { NAME_COLUMN, DICTIONARY_COLUMN }, new Image[2],
                                new ViewerSorter[] {
                                                new UserDictionarySorter( TypeViewerSorter.SORT_NAME,
                                                                0,
                                                                labelProvider ),
                                                new UserDictionarySorter( TypeViewerSorter.SORT_NAME,
                                                                1,
                                                                labelProvider ) }, new Integer[] { 150, 200 },
                                new Boolean[] { true, true } };
            }
        };
    }

    protected boolean filterItem( Object element )
    {
        // Departments always pass so users stay reachable. Users are matched by presentation name,
        // and any other element passes only while the filter is empty.
        if ( element instanceof MUserDepartment )
        {
            return true;
        }
        String toTest = element instanceof MTextUser ? ((MTextUser) element).getPresentationName() : null;
        return matchingStringValues( toTest, mSearchStr );
    }
    
    protected void initialize( Composite parent )
    {
        super.initialize( parent );
        // More than 10000 users forces tree mode on, whatever the stored setting; otherwise the
        // loaded choice stays.
        mShowAsTree = mTextActivationServer.getUserCount() > 10000 ? true : mShowAsTree;

        // Applied before the content provider and input are set, so the provider already knows the
        // mode when setInput first asks it for elements.
        setShowAsTree( mShowAsTree );
        mTreeViewer.setContentProvider( mProvider );
        // Hash lookup speeds up finding the tree item for an element in large user lists; it
        // relies on the elements' equals and hashCode.
        mTreeViewer.setUseHashlookup( true );
        mTreeViewer.setLabelProvider( new UsersLabelProvider( null ) ); // no dirty users tracked here
        // Setting the input makes the viewer fill the tree for the first time.
        mTreeViewer.setInput( mTextActivationServer );
    }

    protected ITableLabelProvider createLabelProvider()
    {
        return new UsersLabelProvider( null ); // no dirty users tracked here
    }
}
