/*
 * Marshals a small bean through a Castor XMLContext whose serializer factory is
 * CastorXMLSerializerFactoryProxy. It also checks the two handlers that turn empty strings into
 * null for Integer and Boolean values.
 */
package de.dorrevia.moms.castor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.XMLContext;
import org.junit.jupiter.api.Test;

class CastorHelpersTest {

    /**
     * Bean marshalled without a mapping; its name starts as "letters" so the output has a known
     * element to look for.
     */
    public static class Stack {
        private String mName = "letters";

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }
    }

    @Test
    void marshalsThroughTheProxiedSerializerFactory() throws Exception {
        XMLContext context = new XMLContext();
        context.setProperty("org.exolab.castor.xml.serializer.factory",
                CastorXMLSerializerFactoryProxy.class.getName());
        Marshaller marshaller = context.createMarshaller();
        StringWriter out = new StringWriter();
        marshaller.setWriter(out);
        marshaller.marshal(new Stack());
        assertTrue(out.toString().contains("<name>letters</name>"), out.toString());
    }

    @Test
    void emptyStringsMapToNullAndBadNumbersFail() {
        // Values are trimmed before parsing: " 42 " gives 42, "" gives null, and null is written
        // back as "". Text that is not a number, such as "4x", fails with
        // IllegalArgumentException.
        EmptyStringToIntegerHandler ints = new EmptyStringToIntegerHandler();
        assertNull(ints.convertUponSet(""));
        assertEquals(42, ints.convertUponSet(" 42 "));
        assertEquals("", ints.convertUponGet(null));
        assertThrows(IllegalArgumentException.class, () -> ints.convertUponSet("4x"));

        // " TRUE " gives Boolean.TRUE, so case and surrounding spaces do not matter; FALSE is
        // written as "false".
        EmptyStringToBooleanHandler booleans = new EmptyStringToBooleanHandler();
        assertNull(booleans.convertUponSet(""));
        assertEquals(Boolean.TRUE, booleans.convertUponSet(" TRUE "));
        assertEquals("false", booleans.convertUponGet(Boolean.FALSE));
    }
}
