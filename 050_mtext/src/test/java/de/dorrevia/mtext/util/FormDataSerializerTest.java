/*
 * Checks FormDataSerializer's text: header fd1, then name and value alternating, all separated by
 * commas, with a comma or apostrophe inside a field escaped by a preceding apostrophe.
 */
package de.dorrevia.mtext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormDataSerializerTest {

    @Test
    void formFieldsRoundTripWithEscapedSeparators() {
        String text = FormDataSerializer.serialize(List.of(
                new FormDataElement("x,y", "it's"), new FormDataElement("empty", "")));
        // Trace: x,y becomes x',y and it's becomes it''s; the empty value leaves the trailing
        // comma.
        assertEquals("fd1,x',y,it''s,empty,", text);

        List<FormDataElement> fields = FormDataSerializer.deserialize(text);
        assertEquals(2, fields.size());
        assertEquals("x,y", fields.get(0).getName());
        assertEquals("it's", fields.get(0).getValue());
        assertEquals("", fields.get(1).getValue());
        // The header alone yields no fields.
        assertEquals(0, FormDataSerializer.deserialize("fd1").size());
    }

    @Test
    void malformedFormDataIsRejected() {
        // Rejected in turn: wrong version, no comma after the header, a dangling apostrophe, and a
        // cut-off header.
        assertThrows(IllegalArgumentException.class, () -> FormDataSerializer.deserialize("fd2,a,b"));
        assertThrows(IllegalArgumentException.class, () -> FormDataSerializer.deserialize("fd1a,b"));
        assertThrows(IllegalArgumentException.class, () -> FormDataSerializer.deserialize("fd1,a,b'"));
        assertThrows(IllegalArgumentException.class, () -> FormDataSerializer.deserialize("fd"));
    }
}
