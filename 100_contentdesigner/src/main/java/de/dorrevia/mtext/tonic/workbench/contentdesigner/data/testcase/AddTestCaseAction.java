/*
 * Adds a test case through the manager, then switches the data view to it and notifies listeners.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

public class AddTestCaseAction extends AbstractTestCaseAction {


	public AddTestCaseAction() {
		super(Messages.getString("AddTestCaseAction.Text"), ContentDesignerPlugin
				.getImageDescriptor("icons/add.gif"));


	}

	@Override public void run() {
		if (mTestCaseManager != null) {
			TestCase testCase = mTestCaseManager.addTestCase();
			// A null result means no test case was added, so nothing changes.
			if (testCase != null) {
				mDataViewProvider.changeTestCase(testCase, true);
				fireActionExecuted();
			}
		}
	}

}
