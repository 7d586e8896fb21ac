package de.dorrevia.mtext.editor.ui;

/**
 * Recorder interface for editor actions.
 */
public interface IEditorRecorder extends IRecorder {
	/**
	 * Records the desired editor action and parameter.
	 */
	void recordPerformAction(EditorAction action, Object parameter);
	
	/**
	 * Records performing the desired editor action and parameter asynchronously.
	 */
	void recordPerformActionAsync(EditorAction action, Object parameter);
}
