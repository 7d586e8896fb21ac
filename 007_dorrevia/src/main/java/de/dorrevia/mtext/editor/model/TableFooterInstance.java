/*
 * Footer form of a table header/footer instance: only the reported element type differs, and
 * everything else is inherited.
 */
package de.dorrevia.mtext.editor.model;

public class TableFooterInstance extends AbstractTableHeaderFooterInstance {

	public TableFooterInstance(AbstractDocumentSection parentSection, Table parentTable, int row) {
		super(parentSection, parentTable, row);
	}

	public ElementType getType() {
		return ElementType.TABLE_FOOTER_INSTANCE;
	}
}
