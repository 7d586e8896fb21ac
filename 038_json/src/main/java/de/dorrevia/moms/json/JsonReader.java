package de.dorrevia.moms.json;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Optional;

/**
 * Simple class for reading structured json document.
 */
public final class JsonReader {
    private final jakarta.json.JsonValue root;

    public JsonReader(final InputStream in) {
        try (jakarta.json.JsonReader reader = Json.createReader(in)) {
            this.root = reader.read();
        }
    }

    public JsonReader(final Reader in) {
        try (jakarta.json.JsonReader reader = Json.createReader(in)) {
            this.root = reader.read();
        }
    }

    public JsonReader(final String json) {
        try (StringReader in = new StringReader(json);
             jakarta.json.JsonReader reader = Json.createReader(in)) {
            this.root = reader.read();
        }
    }

    /* package */ JsonReader(final JsonValue root) {
        this.root = root.getWrappedValue();
    }

    /**
     * Get the wrapped JsonValue by path. The path is a list of objects with either type String (object attribute name)
     * or type Integer (index into array).
     */
    public JsonValue get(final Object... path) {
        jakarta.json.JsonValue current = this.root;

        for (Object currentPath : path) {
            if (currentPath instanceof Integer) {
                current = getFromArray((Integer) currentPath, current);
            } else if (currentPath instanceof String) {
                current = getFromObject((String) currentPath, current);
            } else {
                throw new IllegalArgumentException(MessageFormat.format("Illegal path element: {0}", currentPath));
            }
        }

        return new JsonValue(current);
    }

    /**
     * Get the wrapped JsonValue of the attribute with given name. The root json must be an object. An exception is
     * thrown, if the object does not contain an attribute with given name.
     * The returned json value may be a JSON null value.
     *
     * @param attributeName attribute name
     * @return wrapped value
     */
    public JsonValue get(final String attributeName) {
        return new JsonValue(getFromObject(attributeName, root));
    }

    /**
     * Get the wrapped JsonValue of the attribute with given name. The root json must be an object. If no such
     * attribute exists, empty is returned.
     * The returned json value may be a JSON null value.
     *
     * @param attributeName attribute name
     * @return wrapped value
     */
    public Optional<JsonValue> getOptional(final String attributeName) {
        Optional<jakarta.json.JsonValue> opt = getOptionalFromObject(attributeName, root);
        return opt.isPresent() ? Optional.of(new JsonValue(opt.get())) : Optional.empty();
    }

    /**
     * Get the wrapped JsonValue at given index. The root json must be an array. An exception is thrown, if the index
     * is out of bounds.
     * The returned json value may be a JSON null value.
     *
     * @param index 0-based index
     * @return wrapped value
     */
    public JsonValue get(final int index) {
        return new JsonValue(getFromArray(index, root));
    }

    private static jakarta.json.JsonValue getFromArray(final int index, final jakarta.json.JsonValue current) {
        if (current.getValueType() != jakarta.json.JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException(MessageFormat.format("Current element is not of type array: {0}", current));
        }

        JsonArray array = (JsonArray) current;
        return array.get(index);
    }

    private static jakarta.json.JsonValue getFromObject(final String attributeName,
                                                        final jakarta.json.JsonValue current) {
        if (current.getValueType() != jakarta.json.JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(MessageFormat.format("Current element is not of type object: {0}", current));
        }

        JsonObject object = (JsonObject) current;
        if (!object.containsKey(attributeName)) {
            throw new IllegalArgumentException(MessageFormat.format("Current element {0} has no attribute {1}", current, attributeName));
        }

        return object.get(attributeName);
    }

    private static Optional<jakarta.json.JsonValue> getOptionalFromObject(final String attributeName,
                                                                          final jakarta.json.JsonValue current) {
        if (current.getValueType() != jakarta.json.JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(MessageFormat.format("Current element is not of type object: {0}", current));
        }

        JsonObject object = (JsonObject) current;
        if (!object.containsKey(attributeName)) {
            return Optional.empty();
        }

        return Optional.of(object.get(attributeName));
    }
}
