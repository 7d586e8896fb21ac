/*
 * Check-box action that copies its checked state onto the active test case's
 * include-in-regression-tool flag and marks the manager dirty. It fetches the manager from the
 * data view provider, not from an injected field.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.AbstractDataViewNodeAction;

import org.eclipse.jface.action.IAction;

public class AddToRegressionTestAction extends AbstractDataViewNodeAction implements DataView.IDataViewChangeListener {

	public AddToRegressionTestAction() {
		super(Messages.getString("AddToRegressionTestAction.Text"), IAction.AS_CHECK_BOX);
		setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/regressiontest.gif"));
	}

	@Override public void run() {
		TestCaseManager mngr = getDataViewProvider().getTestCasesManager();
		// No null check here: an active test case must exist whenever this action runs.
		TestCase testCase = mngr.getActiveTestCase();
		testCase.setIncludeInRegressionTool(isChecked());
		mngr.setDirty(true);
	}


}
