package de.dorrevia.mtext.editor.ui.dialog;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The table of the CUA info panel.
 */
class SwingCuaInfoTable extends JTable
{
	private static final long serialVersionUID = 1L;

	SwingCuaInfoTable(TableModel model)
	{
		super(model);
	}
}
