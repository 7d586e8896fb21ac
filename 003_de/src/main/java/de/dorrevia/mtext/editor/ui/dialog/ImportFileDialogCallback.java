/*
 * Lets an import dialog hand off file browsing. Given the parent dialog, the formats to offer and
 * the preselected one, it returns the chosen file as ExportFileInformation.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.ExportFileFormat;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;

import java.util.Set;

import javax.swing.JDialog;

public interface ImportFileDialogCallback {

	public ExportFileInformation browseFile(JDialog parentFrame, Set<ExportFileFormat> visibleFormats, ExportFileFormat defaultFormat);
}
