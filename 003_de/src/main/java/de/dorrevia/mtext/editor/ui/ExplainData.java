package de.dorrevia.mtext.editor.ui;

/**
 * A simple class to hold information for the explain dialog.
 */
public class ExplainData {

	private final int[] mModelsToExplain;
	private final boolean mForceDocumentRefresh;
	
	public ExplainData(int[] modelsToExplain, boolean forceDocumentRefresh) {
		// The array is stored as passed, not copied, so later changes made by the caller show up
		// here.
		mModelsToExplain = modelsToExplain;
		mForceDocumentRefresh = forceDocumentRefresh;
	}

	/**
	 * Returns the modelsToExplain
	 */
	public int[] getModelsToExplain() {
		return mModelsToExplain;
	}

	/**
	 * Returns the forceDocumentRefresh
	 */
	public boolean isForceDocumentRefresh() {
		return mForceDocumentRefresh;
	}
}
