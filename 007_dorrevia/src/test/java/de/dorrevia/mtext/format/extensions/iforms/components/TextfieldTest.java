/*
 * Serializes a password text field through SAX and checks that its textfield element carries the
 * password attribute in the iforms namespace with the value true.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class TextfieldTest {

    @Test
    void passwordFieldStaysPasswordWhenSerialized() throws Exception {
        Textfield field = new Textfield(0, 0, "pin");
        field.setFont(null);
        field.setPassword(true);
        StringBuilder password = new StringBuilder();

        field.toSAX(new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                if ("textfield".equals(localName)) {
                    // A missing attribute appends the text null, and a second textfield element
                    // appends again, so either case fails the exact comparison with true.
                    password.append(atts.getValue("urn:de:dorrevia:iforms", "password"));
                }
            }
        });

        assertEquals("true", password.toString());
    }
}
