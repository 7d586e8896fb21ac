/*
 * Lists the kinds of controls a dialog can contain, from labels to memo fields.
 */
package de.dorrevia.mtext.editor.model;

public enum DialogFieldType {
	LABEL,
	EDITFIELD,
	LISTBOX,
	COMBOBOX,
	CHECKBOX,
	RADIOGROUP,
	PUSHBUTTON,
	IMAGE,
	DATEFIELD,
	BEVEL,
	MEMOFIELD
}
