/*
 * Parses a table from an inline Tonic XML string with Reader, runs ElementOperator column jobs on
 * it, and then inspects the result. The helpers build the markup for one cell, wrap rows in
 * Document, Section, Container and Table, and navigate down to the table and to a cell by row and
 * column index. One test checks that moving a column reorders the table's Column definitions. The
 * other checks that inserting a column inside a cell spanning two columns widens that cell's span
 * to three.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Column jobs of the document editor on a table with column definitions.
 */
class TableColumnEditingTest {

    private static String cell(String attributes) {
        // Each cell holds one paragraph with a single span, so a cell's first child is a Container
        // whose first child is a Par.
        return "<Cell" + attributes + "><Container><Par><Span><Text>x</Text></Span></Par></Container></Cell>";
    }

    private static Document readDocument(String columnsAndRows) throws Exception {
        String xml = "<Document xmlns=\"urn:dorrevia:mtext:tonic:dom\"><Section><Container><Table>" + columnsAndRows
                + "</Table></Container></Section></Document>";
        return new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), Document.class, null);
    }

    private static Table table(Document document) {
        // This follows the fixed nesting of readDocument's markup: the first Section, then its
        // first Container, then that Container's first child, which is the Table.
        Section section = (Section) document.getChildren().get(0);
        return (Table) ((Container) section.getChildren().get(0)).getChildren().get(0);
    }

    private static Cell cellAt(Table table, int row, int column) {
        // Row and column are child indexes, not grid positions, so a spanning cell counts as a
        // single child.
        return (Cell) ((Row) table.getChildren().get(row)).getChildren().get(column);
    }

    @Test
    void columnMovedRightTakesItsDefinitionAlong() throws Exception {
        Document document = readDocument("<Columns><Column/><Column/></Columns><Row>" + cell("") + cell("") + "</Row>");
        Table table = table(document);
        Column first = table.getColumns().get(0);
        Column second = table.getColumns().get(1);
        // The path runs Cell, Container, Par; the move position is then taken from the paragraph's
        // first child, which lies in the first column.
        Par par = (Par) cellAt(table, 0, 0).getChildren().get(0).getChildren().get(0);

        // moveColumn returns a job, and the document changes only when execute runs that job.
        new ElementOperator(document).moveColumn(new TreePosition(par.getChildren().get(0)), null, true, null)
                .execute(document);

        // The Column objects captured before the move must now appear in swapped order.
        assertEquals(Arrays.asList(second, first), Arrays.asList(table.getColumns().get(0), table.getColumns().get(1)));
    }

    @Test
    void columnInsertedInsideSpannedCellWidensIt() throws Exception {
        Document document = readDocument("<Columns><Column/><Column/></Columns>"
                + "<Row>" + cell(" colSpan=\"2\"") + "</Row><Row>" + cell("") + cell("") + "</Row>");
        Table table = table(document);

        // The insert is made relative to the first column, and the first row's only cell spans
        // columns 0 and 1. The new column therefore falls inside that span, giving 2 + 1 = 3.
        new ElementOperator(document).insertColumn(table, table.getColumns().get(0), true, null).execute(document);

        assertEquals(3, cellAt(table, 0, 0).getColSpan(null));
    }
}
