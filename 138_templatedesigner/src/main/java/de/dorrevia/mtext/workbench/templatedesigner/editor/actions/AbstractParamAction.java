package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.model.ModelParameter;

import java.util.List;

/**
 * Describes abstract param actions.
 *
 */
public abstract class AbstractParamAction extends AbstractAction {
	/** The model parameters. */
	private List<ModelParameter> mModelParameters;

	/**
	 * Sets the model parameters.
	 * @param modelParameters The model parameters.
	 */
	public void setModelParameters(final List<ModelParameter> modelParameters) {
		mModelParameters = modelParameters;
	}

	/**
	 * Returns the model parameters.
	 * @return The model parameters.
	 */
	public List<ModelParameter> getModelParameters() {
		// Returns the list as set, or null if it was never set.
		return mModelParameters;
	}
}
