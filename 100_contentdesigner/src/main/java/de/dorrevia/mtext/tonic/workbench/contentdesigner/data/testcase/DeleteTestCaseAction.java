/*
 * Deletes the active test case through the manager and, when that succeeds, shows whichever test
 * case the manager then reports as active in the data view and notifies listeners.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

public class DeleteTestCaseAction extends AbstractTestCaseAction {


	public DeleteTestCaseAction() {
		super(Messages.getString("DeleteTestCaseAction.Text"), ContentDesignerPlugin
				.getImageDescriptor("icons/delete.gif"));
	}

	@Override public void run() {
		if (mTestCaseManager != null && mTestCaseManager.deleteActiveTestCase()) {
			TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
			mDataViewProvider.changeTestCase(activeTestCase, false);
			fireActionExecuted();
		}
	}
}
