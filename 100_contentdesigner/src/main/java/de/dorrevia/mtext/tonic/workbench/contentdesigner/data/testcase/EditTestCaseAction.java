/*
 * Lets the manager edit the active test case and, when it returns one, switches the data view to
 * it and notifies listeners; a null result leaves everything unchanged.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

public class EditTestCaseAction extends AbstractTestCaseAction {


	public EditTestCaseAction() {
		super(Messages.getString("EditTestCaseAction.Text"), ContentDesignerPlugin
				.getImageDescriptor("icons/edit.gif"));
	}

	@Override public void run() {
		if (mTestCaseManager != null) {
			TestCase testCase = mTestCaseManager.editActiveTestCase();
			if (testCase != null) {
				mDataViewProvider.changeTestCase(testCase, true);
				fireActionExecuted();
			}
		}
	}

}
