/*
 * Something placed directly under a table, such as a row, a header or a footer. build receives the
 * shared position builder and table-wide defaults, and getMinColumnsInRow may return null.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.TableElement;

import java.util.List;

interface TableChild 
{
	Integer getMinColumnsInRow();

	void build(TableElement parentTable, CellPosition.Builder cellPositionBuilder, TableBorderStyle tableBorderStyle, String tableParStyleReference, String[] columnParStyleReferences, int minColumnsInTable, List<Column> columnDefinitions);
}
