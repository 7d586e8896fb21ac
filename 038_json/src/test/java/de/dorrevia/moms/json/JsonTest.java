/*
 * Tests the JSON module: JsonWriter builds a document through a fluent chain, JsonReader reads it
 * back by paths made of field names and array indexes, and Serializer turns a Java object into
 * text and back. The first test writes one value of each kind and reads each one back. The second
 * checks that missing fields, wrong path steps and wrong value types throw
 * IllegalArgumentException. The third checks the serializer's round trip, its class filter and its
 * handling of input it did not produce.
 */
package de.dorrevia.moms.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void writtenDocumentReadsBackByPath() throws Exception {
        StringWriter out = new StringWriter();
        try (JsonWriter writer = new JsonWriter(out)) {
            writer.startObject()
                    .stringField("name", "job").nullField("comment").numberField("pages", 12L)
                    .binaryField("data", new byte[] {1, 2, 3})
                    .startArrayField("docs")
                        .startObject().booleanField("ok", true).endObject()
                        .number(2.5).string(null)
                    .endArray()
                    .endObject();
        }

        JsonReader reader = new JsonReader(out.toString());
        assertEquals("job", reader.get("name").getString());
        assertNull(reader.get("comment").getStringOrNull());
        assertEquals(12L, reader.get("pages").getLong());
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.getDecoder().decode(reader.get("data").getString()));
        // A path mixes field names and indexes: the field docs, then element 0, then its field ok.
        assertTrue(reader.get("docs", 0, "ok").getBoolean());
        assertEquals(2.5, reader.get("docs", 1).getDouble());
        // 2.5 has a fraction, so isNumberIntegral is false.
        assertFalse(reader.get("docs", 1).isNumberIntegral());
        // A string(null) reads back with type NULL; the array element is reached here through the
        // reader of the array value rather than a path.
        assertEquals(JsonValueType.NULL, reader.get("docs").getReader().get(2).getType());
        // getOptional gives an empty Optional for a missing field, where get throws, as the next
        // test shows.
        assertFalse(reader.getOptional("missing").isPresent());
    }

    @Test
    void wrongTypesAndMissingAttributesAreRejected() {
        JsonReader reader = new JsonReader("{\"a\":[1],\"s\":\"x\"}");
        assertThrows(IllegalArgumentException.class, () -> reader.get("missing"));
        // The value of a is an array, so a field-name step into it fails.
        assertThrows(IllegalArgumentException.class, () -> reader.get("a", "b"));
        // The root is an object, so an index step fails.
        assertThrows(IllegalArgumentException.class, () -> reader.get(0));
        assertThrows(IllegalArgumentException.class, () -> reader.get("s").getInteger());
        // getReader needs an object or an array, so a string value is rejected.
        assertThrows(IllegalArgumentException.class, () -> reader.get("s").getReader());
        // The step 1.0 is a Double, not an int index, and the path is rejected.
        assertThrows(IllegalArgumentException.class, () -> reader.get("a", 1.0));
    }

    @Test
    void serializerRoundTripsAndAppliesFilter() throws Exception {
        // The list holds a single string of 500 'a' characters.
        ArrayList<String> list = new ArrayList<>(List.of("a".repeat(500)));
        String text = Serializer.serializeObject(list);
        // The serialised text starts with 'c', and the test pins that first character.
        assertEquals('c', text.charAt(0));
        // With a null filter the list deserialises and compares equal to the original.
        assertEquals(list, Serializer.deserializeObject(text, null));
        // The filter !java.util.* rejects classes in java.util, so reading back the ArrayList
        // throws InvalidClassException.
        assertThrows(InvalidClassException.class, () -> Serializer.deserializeObject(text, "!java.util.*"));
        // Text the serializer did not produce fails with an IOException.
        assertThrows(java.io.IOException.class, () -> Serializer.deserializeObject("x", null));
    }
}
