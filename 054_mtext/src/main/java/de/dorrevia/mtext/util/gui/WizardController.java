package de.dorrevia.mtext.util.gui;

/**
 * The controller class used to handle <i>business logic</i> actions.
 * 
 * The controller is used to perform the <code>Next</code> (i.e. advance to
 * next panel) and <code>Previous</code> (i.e. advance back to previous panel)
 * operations.
 */
public class WizardController {
	/** The wizard used by the controller. */
	Wizard mWizard;

	/**
	 * Constructor for the controller. Builds an instance of a
	 * <code>WizardController</code> using the supplied <code>wizard</code>.
	 * 
	 * @param wizard references the parent <code>Wizard</code> instance
	 */
	public WizardController(Wizard wizard) {
		mWizard = wizard;
	}

	/**
	 * Performs the <i>Cancel</i> action for the <i>business logic</i>.
	 */
	public void performCancel() {
		// Simply close the dialog (cancel).
		mWizard.close(Wizard.CANCEL_RETURN_CODE);
	}

	/**
	 * Performs a <i>Finish</i> action for the <i>business logic</i>.
	 */
	public void performFinish() {
		// A current panel is required here. If validation fails, the wizard stays open.
		WizardModel model = mWizard.getModel();
		WizardPanelDescriptor descriptor = model.getCurrentPanel();

		// Confirm validity of the current panel before closing.
		if (descriptor.confirmValidity()) {
			mWizard.close(Wizard.FINISH_RETURN_CODE);
		}
	}

	/**
	 * Performs a <i>Next</i> action for the <i>business logic</i>.
	 */
	public void performNext() {
		// Default implementation
		WizardModel model = mWizard.getModel();
		WizardPanelDescriptor descriptor = model.getCurrentPanel();
		// The next id is read before validation. A null id makes setCurrentPanel() close the
		// wizard with ERROR_RETURN_CODE, and an unregistered id throws
		// WizardPanelNotFoundException.
		Object nextPanelDescriptor = descriptor.getNextPanelDescriptorId();

		// Call the custom confirmation method to see whether we should advance.
		if (descriptor.confirmValidity()) {
			mWizard.setCurrentPanel(nextPanelDescriptor);
		}
	}

	/**
	 * Performs a <i>Previous</i> action for the <i>business logic</i>.
	 */
	public void performPrevious() {
		// Default implementation
		WizardModel model = mWizard.getModel();
		WizardPanelDescriptor descriptor = model.getCurrentPanel();
		Object previousPanelDescriptor = descriptor.getPreviousPanelDescriptorId();
		// Going back skips validation. A null previous id closes the wizard with
		// ERROR_RETURN_CODE.
		mWizard.setCurrentPanel(previousPanelDescriptor);
	}

}
