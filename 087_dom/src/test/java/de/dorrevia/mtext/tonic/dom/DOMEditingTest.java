/*
 * Tests editing helpers of the document model, on input built in memory or parsed from inline XML
 * with the serialization Reader. The table test parses a two-column table with one header row and
 * two body rows. It picks a start cell in the header and an end cell in the body, then checks
 * which cells the finder returns for the selection between them. The other tests move a span item,
 * clone a style collection and convert a pasted font size.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.css.FontSizePropertyConverter;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Editing jobs on a Tonic document: selecting table cells, copying styles and reading pasted font
 * sizes.
 */
class DOMEditingTest {

    /**
     * Wraps the text in the minimal Cell, Container, Par, Span, Text nesting, so that text(Cell)
     * can walk back down the same path to read it.
     */
    private static String cell(String text) {
        return "<Cell><Container><Par><Span><Text>" + text + "</Text></Span></Par></Container></Cell>";
    }

    /**
     * Reads the text back along the path cell(String) builds: the cell's first child, that child's
     * first child as paragraph, its first span and the span's first item. Any other shape fails
     * with a ClassCastException or IndexOutOfBoundsException.
     */
    private static String text(Cell cell) {
        Par par = (Par) cell.getChildren().get(0).getChildren().get(0);
        return ((Text) ((Span) par.getChildren().get(0)).getItems().get(0)).getText();
    }

    @Test
    void tableSelectionFromHeaderIntoBodyHoldsEachCellOnce() throws Exception {
        String xml = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
                + "<Document><Section><Container><Table>"
                + "<Headers><Header><Row>" + cell("h1") + cell("h2") + "</Row></Header></Headers>"
                + "<Columns><Column/><Column/></Columns>"
                + "<Row>" + cell("b1") + cell("b2") + "</Row><Row>" + cell("b3") + cell("b4") + "</Row>"
                + "</Table></Container></Section></Document>"
                + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";
        Root root = new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), Root.class, null);
        Section section = (Section) root.getRootPart().getDocument().getChildren().get(0);
        Table table = (Table) ((Container) section.getChildren().get(0)).getChildren().get(0);
        // The start is the first cell of the only header row, the cell holding h1.
        Cell start = (Cell) ((Row) table.getHeaders().get(0).getChildren().get(0)).getChildren().get(0);
        // The end cell is taken from a body row, not the header, so the selection crosses from the
        // header into the body.
        Cell end = (Cell) ((Row) table.getChildren().get(1)).getChildren().get(0);

        List<String> selected = new ArrayList<>();
        // The finder gets the whole root, against which it resolves both tree positions.
        for (Cell cell : ElementFinder.findSelectedCells(
                new TextSelection(new TreePosition(start), new TreePosition(end), true, null, null), root)) {
            selected.add(text(cell));
        }
        // Each cell appears once and in document order: both header cells, then b1 and b3; b2 and
        // b4 are not part of the result.
        assertEquals(Arrays.asList("h1", "h2", "b1", "b3"), selected);
    }

    @Test
    void firstSpanItemMovedUpStaysFirst() {
        // The span has a null parent, and each Text built with the span as parent ends up among
        // its items; the assertion relies on the build order a, b.
        Span span = Span.builder(null).build();
        Text first = Text.builder(span).setText("a").build();
        Text second = Text.builder(span).setText("b").build();

        // The item asked to move is already first, so the order must stay a, b, with nothing
        // dropped or wrapped around.
        span.moveItem(true, first);

        assertEquals(Arrays.asList(first, second), Arrays.asList(span.getItems().get(0), span.getItems().get(1)));
    }

    @Test
    void clonedStyleCollectionKeepsChildOrder() {
        List<Style> styles = new ArrayList<>();
        styles.add(ParStyle.builder().setName("first").build());
        // This style has no name, so getName() gives null in the expected list; the clone must
        // keep it in the middle, not skip or reorder it.
        styles.add(ParStyle.builder().build());
        styles.add(ParStyle.builder().setName("last").build());

        List<String> names = new ArrayList<>();
        for (Style style : new StyleCollection(styles).clone().getChildren()) {
            names.add(style.getName());
        }
        assertEquals(Arrays.asList("first", null, "last"), names);
    }

    @Test
    void pastedFontSizeDigitOutsideOneToSevenIsNoSize() {
        // 8 lies outside the digits 1 to 7, so deconvert returns null instead of a size.
        assertNull(new FontSizePropertyConverter().deconvert("8"));
    }
}
