/*
 * Gathers a search variable for each selected variable-definition file whenever the selection
 * changes, and on run starts one background search over all of them in the Eclipse search view.
 * selectionChanged rebuilds the list that run reads, so run always searches the most recent
 * selection; an empty list still starts a query.
 */
package de.dorrevia.mtext.workbench.datadictionary.popup.actions;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SearchVariable;
import de.dorrevia.mtext.workbench.datadictionary.searchresult.VariableSearchQuery;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 *  Popup menu action for showing the result of the variable find for all selected variable definitions. 
 */
public class ShowResults implements IObjectActionDelegate {

    /** Variables of the currently selected variable definition files. */
    private final ArrayList<SearchVariable> mSelectedVars = new ArrayList<SearchVariable>();

    /* 
     *  (non-Javadoc)
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /* 
     *  (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        if (action.isEnabled()) {
            // The query gets its own array, so a later selection change that clears the list does
            // not alter a running search.
            SearchVariable[] search = mSelectedVars.toArray(new SearchVariable[mSelectedVars.size()]);
            VariableSearchQuery query = new VariableSearchQuery(search);
            NewSearchUI.runQueryInBackground(query);

        }
    }

    /* 
     *  (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        DataDictionary plugin = DataDictionary.getDefault();
        // Clearing first keeps variables from an earlier selection from piling up.
        mSelectedVars.clear();
        // The casts here and below require a structured selection made only of files.
        IStructuredSelection structSelect = (IStructuredSelection) selection;
        for (Object selected : structSelect.toArray()) {
            IFile file = (IFile) selected;
            // Other selected files are skipped, so a mixed selection yields only its definitions.
            if (plugin.isVariableDefinition(file)) {
                // The project is kept with the name, so one name defined in two projects gives two
                // entries.
                SearchVariable var = new SearchVariable(plugin.getVariableName(file), file.getProject());
                mSelectedVars.add(var);
            }
        }
    }
}
