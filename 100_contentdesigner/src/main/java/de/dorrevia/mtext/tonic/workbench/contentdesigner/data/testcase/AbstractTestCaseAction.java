/*
 * Base for test case actions, holding the TestCaseManager that subclasses null-check in run
 * because it is injected after construction via setTestCaseManager.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.AbstractDataViewAction;

import org.eclipse.jface.resource.ImageDescriptor;

public class AbstractTestCaseAction extends AbstractDataViewAction {

	protected TestCaseManager mTestCaseManager;

	public AbstractTestCaseAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	public void setTestCaseManager(TestCaseManager testCaseManager) {
		mTestCaseManager = testCaseManager;
	}

}
