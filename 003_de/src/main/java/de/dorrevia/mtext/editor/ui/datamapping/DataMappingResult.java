/*
 * Immutable holder that pairs a SelectionResult with a folder and optional EditorActionOpenData,
 * each returned unchanged by its getter.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.resource.FolderName;

public class DataMappingResult {

	private final SelectionResult mSelectionResult;
	private final EditorActionOpenData mData;
	private final FolderName mFolder;

	/**
	 * This constructor leaves the open data null, so getEditorActionOpenData returns null for
	 * results built with it.
	 */
	public DataMappingResult(SelectionResult selected, FolderName folder) {
		mSelectionResult = selected;
		mFolder = folder;
		mData = null;
	}
	
	public DataMappingResult(SelectionResult selected, FolderName folder, EditorActionOpenData data) {
		mSelectionResult = selected;
		mFolder = folder;
		mData = data;
	}
	
	public EditorActionOpenData getEditorActionOpenData() {
		return mData;
	}
	
	public SelectionResult getSelectionResult() {
		return mSelectionResult;
	}

	public FolderName getFolder() {
		return mFolder;
	}	
}
