/*
 * Reset variant of the data binding action: clears the active test case's forced visibilities,
 * then runs the binding with reset enabled.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.testcase.TestCase;

public class ResetActiveTestCaseAction extends ExecuteDataBindingDataAction {

	public ResetActiveTestCaseAction() {
		super(true);
	}

	@Override
	public void run() {
		if (mTestCaseManager != null) {
			TestCase activeTestCase = mTestCaseManager.getActiveTestCase();
			activeTestCase.clearForsedVisibilities();
		}
		super.run();
	}

}
