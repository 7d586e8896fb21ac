/*
 * Lists roles and role dictionaries in a two-column tree viewer, with columns for name and
 * dictionary, for picking one or more roles. initialize runs the superclass setup and reapplies
 * the stored tree/flat flag. It then wires the content provider and sets the viewer input, so the
 * provider decides what appears. Each column gets a sorter that compares the column text the
 * viewer's label provider produces.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class RolesSelectionPanel extends UserObjectSelectionPanel
{
    public RolesSelectionPanel(Composite parent, MTextActivationServer textActivationServer,
            boolean multiSelect, ITreeContentProvider provider)
    {
        super(parent, textActivationServer, multiSelect, provider);
    }

    protected void initialize(Composite parent)
    {
        super.initialize(parent);
        // mShowAsTree may already hold a stored value, since the dialog's loadSettings can write
        // it, so it is reapplied before the provider and input are set.
        setShowAsTree(mShowAsTree);

        mTreeViewer.setContentProvider(mProvider);
        // Hash lookup makes the viewer map elements to items through equals and hashCode rather
        // than by linear search.
        mTreeViewer.setUseHashlookup(true);
        // With no server the input is Boolean.FALSE, which RolesViewContentProvider answers with
        // at most the Everyone entry.
        mTreeViewer.setInput(mTextActivationServer != null ? mTextActivationServer : Boolean.FALSE);
    }

    /**
     * Column properties come back as five parallel arrays indexed by column (titles, images,
     * sorters, widths and flags), so each array needs exactly one entry per column: index 0 is the
     * name, index 1 the dictionary.
     */
    protected AbstractViewColumns getColumns()
    {
        return new AbstractViewColumns()
        {
            protected Object[] initColumnProperties()
            {
                final String NAME_COLUMN = Messages.getString("RolesTreeColumns.column_SHORTNAME");
                final String DICTIONARY_COLUMN = Messages.getString("RolesTreeColumns.column_DICTIONARY");

                // The label provider is read when the columns are built; if it is null the sorters
                // compare the elements themselves instead of column text.
                ITableLabelProvider labelProvider = (ITableLabelProvider)RolesSelectionPanel.this.mTreeViewer.getLabelProvider();

                return new Object[]
                       {
                          new String[] 
                          {
                              NAME_COLUMN, DICTIONARY_COLUMN
                          },
                          new Image[]
                          {
                              null, null
                          },
                          new ViewerSorter[]
                          {
                              new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 0, labelProvider),
                              new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 1, labelProvider)
                          },
                          new Integer[]
                          {
                              150, 200
                          },
                          new Boolean[] 
                          {
                             true, true
                          }
                       };
            }
        };
    }

    protected ITableLabelProvider createLabelProvider()
    {
        return new RolesLabelProvider(null);
    }
}
