package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.FolderName;

/**
 * Data class containing all data relevant for executing an active help query.
 */
public class ActiveHelpExecutionData {

	/**
	 * The name of the M/TEXT model.
	 */
	private final String mModelName;

	/**
	 * The M/TEXT repository base to be used for the execution.
	 */
	private final FolderName mBase;
	
	/**
	 * Creates a new active help object.
	 * 
	 * @param base             to be used for this execution
	 * @param modelName        the correct model name
	 */
	public ActiveHelpExecutionData(final FolderName base, final String modelName) {
		// Both values are stored as given, possibly null, and the final fields never change after
		// construction.
		mModelName = modelName;
		mBase = base;
	}
	
	/**
	 * Returns the name of the M/TEXT.model.
	 * @return the mModelName
	 */
	public String getModelName() {
		return mModelName;
	}

	/**
	 * Returns the M/TEXT repository base.
	 * @return the base
	 */
	public FolderName getBase() {
		return mBase;
	}
}
