/*
 * Supplies listeners that veto any text edit inserting a character DocumentName does not allow;
 * the document variant applies the same rule as the folder variant.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.resource.DocumentName;

class NameInputFieldValidator {
	static IValueChangedListener createFolderNameInputFieldValidator() {
		IValueChangedListener result = new IValueChangedListener() {
			public boolean beforeChange(IWidget sender, String current, int replaceFrom, int replaceCount, String insertion) {
				// Each inserted character is checked, so an empty insertion, such as a pure
				// deletion, is always accepted.
				for (int i=0; i< insertion.length(); i++) {
					if (!DocumentName.isAllowedCharacter(false, true, insertion.charAt(i))) {
						return false;
					}
				}
				return true;
			}

			public void valueChanged(IWidget sender, String newValue) {
			}
		};
		return result;		
	}
	
	static IValueChangedListener createDocumentNameInputFieldValidator() {
		return createFolderNameInputFieldValidator();		
	}
}
