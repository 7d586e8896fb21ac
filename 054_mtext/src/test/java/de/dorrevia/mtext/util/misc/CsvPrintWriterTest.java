/*
 * Checks that CsvPrintWriter quotes each value and doubles the quotes inside it.
 */
package de.dorrevia.mtext.util.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class CsvPrintWriterTest
{
    @Test
    void quotesInsideValuesAreDoubled()
    {
        StringWriter out = new StringWriter();
        CsvPrintWriter csv = new CsvPrintWriter(new PrintWriter(out));
        csv.addKey("name");
        csv.addKey("note");
        csv.clearData();
        // The inch mark inside the value must be doubled.
        csv.addData("name", "Box 12\" wide");
        csv.addData("note", "\"");
        csv.writelnData();
        csv.close();

        // A lone quote gives four: the enclosing pair plus the doubled one. Only the data row is
        // written, and trim drops the line end.
        assertEquals("\"Box 12\"\" wide\",\"\"\"\"", out.toString().trim());
    }
}
