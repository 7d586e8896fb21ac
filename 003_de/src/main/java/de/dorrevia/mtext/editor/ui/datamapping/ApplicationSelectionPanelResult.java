/*
 * Carries the application selection panel's SelectionResult as a wizard panel result;
 * ApplicationSelectionPanelModel.getResult creates it only when a selection exists.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;

public class ApplicationSelectionPanelResult
		implements IWizardPanelResult
{
	SelectionResult mSelectionResult;

	public ApplicationSelectionPanelResult(SelectionResult selected) {
		mSelectionResult = selected;
		return;
	}
	
	public SelectionResult getSelectionResult() {
		return mSelectionResult;
	}

}
