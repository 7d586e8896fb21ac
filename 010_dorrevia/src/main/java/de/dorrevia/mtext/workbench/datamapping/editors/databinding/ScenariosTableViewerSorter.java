package de.dorrevia.mtext.workbench.datamapping.editors.databinding;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.Scenario;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the scenarios table.
 * 
 */
public class ScenariosTableViewerSorter extends ViewerSorter
{
    /**
     * Value of direction after one toggle. The initial value 0 means ascending.
     */
    private static final int DESCENDING = 1;

    private int direction;

    /**
     * Toggles the sort direction.
     */
    public void doSort()
    {
        // Switch the direction every time
        direction = 1 - direction;
    }

    /**
     * A scenario with an empty name sorts before any other.
     */
    public int compare( final Viewer viewer, final Object e1, final Object e2 )
    {
        int result = 0;
        final Scenario scenario1 = (Scenario) e1;
        final Scenario scenario2 = (Scenario) e2;

        final String p1 = scenario1.getLabel();
        final String p2 = scenario2.getLabel();

        if ( "".equals( scenario1.getName() ) )
        {
            // the scenario with an empty name comes first
            result = -1;
        }
        else if ( "".equals( scenario2.getName() ) )
        {
            // the scenario with an empty name comes first
            result = 1;
        }
        else
            result = getComparator().compare( p1, p2 );

        // If descending order, flip the direction
        if ( direction == DESCENDING && !StringUtilities.isEmpty( p1 ) && !StringUtilities.isEmpty( p2 )
            && !"".equals( scenario1.getName() ) && !"".equals( scenario2.getName() ) )
        {
            // The order is inverted only when both labels are non-empty and neither name is
            // empty. So the empty-name scenario stays first in descending order too.
            result = -result;
        }
        return result;
    }
}
