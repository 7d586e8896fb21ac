/*
 * Parameterless folder-change callback, so listeners receive no details about the change.
 */
package de.dorrevia.mtext.editor.ui;

public interface IFolderChangeListener {
	public void folderChanged();
}
