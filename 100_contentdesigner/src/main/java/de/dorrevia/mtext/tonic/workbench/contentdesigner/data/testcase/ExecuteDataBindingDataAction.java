/*
 * Runs the data binding through the data view provider, passing the reset flag chosen at
 * construction; it does nothing unless a manager is set and it has an active test case.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;

public class ExecuteDataBindingDataAction extends AbstractTestCaseAction {

	/**
	 * Fixed per instance; ResetActiveTestCaseAction always passes true.
	 */
	private boolean mResetData;

	public ExecuteDataBindingDataAction(boolean resetData) {
		super(Messages.getString("ExecuteDataBindingAction.Text"), ContentDesignerPlugin
				.getImageDescriptor("icons/resetDataBinding.gif"));
		mResetData = resetData;
	}

	@Override public void run() {
		if (mTestCaseManager != null) {
			TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
			if (activeTestCase != null) {
				DataViewProvider dataViewProvider = getDataViewProvider();
				dataViewProvider.executeDataBindingData(mResetData);
			}
		}

	}

}
