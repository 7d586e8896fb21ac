/*
 * Runs the data binding for the active test case against the current document root. The root's
 * current part instance is first handed back to the test case, then, if the binding reports a
 * change, the test case's resulting part instance is installed in the root and listeners are
 * notified.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

public class ExecuteDataBindingAction extends AbstractTestCaseAction {

	public ExecuteDataBindingAction() {
		super(Messages.getString("ExecuteDataBindingAction.Text"), ContentDesignerPlugin.getImageDescriptor("icons/run.gif"));
	}

	@Override public void run() {
		if (mTestCaseManager != null) {
			TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
			Root root = getDataViewProvider().getRoot();
			RootPartInstance rootPartInstance = root.getRootPartInstance();
			activeTestCase.returnRootPartInstance(rootPartInstance);
			if (mTestCaseManager.executeDataBinding(true, true)) {
				// data binding changed the root part instance
				root.changeRootPartInstance(activeTestCase.getRootPartInstance());
				fireActionExecuted();
			}
		}
	}
}
