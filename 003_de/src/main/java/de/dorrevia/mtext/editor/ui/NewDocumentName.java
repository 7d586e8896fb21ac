/*
 * A DocumentName that always reports itself as new; the second constructor copies the folder and
 * name from an existing name.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

public class NewDocumentName extends DocumentName {
	public NewDocumentName(FolderName folder, String documentName) {
		super(folder, documentName);
	}
	
	public NewDocumentName(DocumentName name) {
		super(name.getFolderName(), name.getName());
	}
	
	public boolean isNewDocumentName() {
		return true;
	}
}
