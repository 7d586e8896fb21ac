/*
 * Sorts viewer columns so role dictionaries stay apart from other entries, with their place set by
 * the sort direction. Within each group it falls back to the superclass comparison. The compare
 * data is the column text from a label provider, or the element itself when there is no provider.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractAdvancedDirectionalSorter;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;

public class UserDictionarySorter extends AbstractAdvancedDirectionalSorter
{
    private final ITableLabelProvider mLabelProvider;
    
    public UserDictionarySorter(TypeViewerSorter sorter, int columnIndex, ITableLabelProvider labelProvider)
    {
        super(sorter, columnIndex);
        mLabelProvider = labelProvider;
    }
    
    /**
     * Example: with a provider and column index 1, a role is compared by the text shown in its
     * dictionary column.
     */
    protected Object prepareCompareData(Object obj)
    {
        if (mLabelProvider != null)
        {
            return mLabelProvider.getColumnText(obj, getColumnIndex());
        }
        else
            return obj;
    }
     
    /**
     * When the direction is 128 a dictionary sorts before a non-dictionary, and in any other
     * direction after it. Two dictionaries or two non-dictionaries fall through to the column
     * comparison.
     */
    public int compare(Viewer viewer, Object e1, Object e2)
    {
        // Dictionaries are kept ahead of the other entries in ascending order
        if((e1 instanceof MUserDictionary) && !(e2 instanceof MUserDictionary))
            return getDirection() == 128 ? -1 : 1;  
        else if((e2 instanceof MUserDictionary) && !(e1 instanceof MUserDictionary))
            return getDirection() == 128 ? 1 : -1;  
    
        return super.compare(viewer, e1, e2);
    }
}
