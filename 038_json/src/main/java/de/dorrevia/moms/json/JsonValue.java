package de.dorrevia.moms.json;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Wrapper for a json value, offering more specific methods for getting the value instead of
 * the very general jakarta.json components. Also unwraps Json.NULL values into normal null.
 */
public final class JsonValue {
    private final jakarta.json.JsonValue wrappedValue;

    /* package */ JsonValue(final jakarta.json.JsonValue value) {
        this.wrappedValue = Objects.requireNonNull(value);
    }

    /**
     * Get the Json value type.
     */
    public JsonValueType getType() {
        JsonValueType result;

        switch (this.wrappedValue.getValueType()) {
            case ARRAY:
                result = JsonValueType.ARRAY;
                break;
            case FALSE:
            case TRUE:
                result = JsonValueType.BOOLEAN;
                break;
            case NULL:
                result = JsonValueType.NULL;
                break;
            case NUMBER:
                result = JsonValueType.NUMBER;
                break;
            case OBJECT:
                result = JsonValueType.OBJECT;
                break;
            case STRING:
                result = JsonValueType.STRING;
                break;
            default:
                throw new AssertionError();
        }

        return result;
    }

    /**
     * Return true, when value is numeric and integral.
     */
    public boolean isNumberIntegral() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            return false;
        }

        return ((JsonNumber) this.wrappedValue).isIntegral();
    }

    /**
     * Get a string attribute value. Throws an exception if the attribute does not exist or it is not a string.
     */
    public String getString() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type string: {0}", this.wrappedValue));
        }

        return ((JsonString) this.wrappedValue).getString();
    }

    /**
     * Get a string attribute value. Throws an exception if the attribute is not a string. Returns null, if the attribute
     * is a JSON null.
     */
    public String getStringOrNull() {
        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.NULL) {
            return null;
        }

        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type string: {0}", this.wrappedValue));
        }

        return ((JsonString) this.wrappedValue).getString();
    }

    /**
     * Get a boolean attribute value. Throws an exception if the attribute does not exist or it is no boolean.
     */
    public boolean getBoolean() {
        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.TRUE) {
            return true;
        }

        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.FALSE) {
            return false;
        }

        throw new IllegalArgumentException(MessageFormat.format("This value is not of type boolean: {0}", this.wrappedValue));
    }

    /**
     * Get a boolean attribute value. Throws an exception if the attribute does not exist or it is no boolean. Returns
     * null, if the attribute is a JSON null.
     */
    public Boolean getBooleanOrNull() {
        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.NULL) {
            return null;
        }

        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.TRUE) {
            return Boolean.TRUE;
        }

        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.FALSE) {
            return Boolean.FALSE;
        }

        throw new IllegalArgumentException(MessageFormat.format("This value is not of type boolean: {0}", this.wrappedValue));
    }

    /**
     * Get an integer attribute value. Throws an exception if the attribute does not exist or it is not an integer.
     */
    public int getInteger() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type number: {0}", this.wrappedValue));
        }

        return ((JsonNumber) this.wrappedValue).intValueExact();
    }

    /**
     * Get an integer attribute value. Throws an exception if the attribute is not an integer. Returns
     * null, if the attribute is a JSON null.
     */
    public Integer getIntegerOrNull() {
        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.NULL) {
            return null;
        }

        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type number: {0}", this.wrappedValue));
        }

        return ((JsonNumber) this.wrappedValue).intValueExact();
    }

    /**
     * Get a long attribute value. Throws an exception if the attribute does not exist or it is not a long.
     */
    public long getLong() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type number: {0}", this.wrappedValue));
        }

        return ((JsonNumber) this.wrappedValue).longValueExact();
    }

    /**
     * Get a long attribute value. Throws an exception if the attribute is not a long. Returns
     * null, if the attribute is a JSON null.
     */
    public Long getLongOrNull() {
        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.NULL) {
            return null;
        }

        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type number: {0}", this.wrappedValue));
        }

        return ((JsonNumber) this.wrappedValue).longValueExact();
    }

    /**
     * Get a double attribute value. Throws an exception if the attribute does not exist or it is not a number.
     */
    public double getDouble() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type number: {0}", this.wrappedValue));
        }

        return ((JsonNumber) this.wrappedValue).doubleValue();
    }

    /**
     * Get a double attribute value. Throws an exception if the attribute is not a number. Returns
     * null, if the attribute is a JSON null.
     */
    public Double getDoubleOrNull() {
        if (this.wrappedValue.getValueType() == jakarta.json.JsonValue.ValueType.NULL) {
            return null;
        }

        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.NUMBER) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type number: {0}", this.wrappedValue));
        }

        return ((JsonNumber) this.wrappedValue).doubleValue();
    }

    /**
     * Get the array size. The wrapped value must be an array.
     */
    public int getArraySize() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type array: {0}", this.wrappedValue));
        }

        return ((JsonArray) this.wrappedValue).size();
    }

    /**
     * Get an immutable list of the array elements. The wrapped value must be an array.
     */
    public List<JsonValue> getArrayElements() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type array: {0}", this.wrappedValue));
        }

        JsonArray array = (JsonArray) this.wrappedValue;
        List<JsonValue> result = new ArrayList<>(array.size());
        for (jakarta.json.JsonValue v : array) {
            result.add(new JsonValue(v));
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Get an immutable set of the object keys. The wrapped value must be an object.
     */
    public Set<String> getObjectKeys() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type object: {0}", this.wrappedValue));
        }

        JsonObject obj = (JsonObject) this.wrappedValue;
        return Collections.unmodifiableSet(obj.keySet());
    }

    /**
     * Return true, if the wrapped value is an object with attribute with specified name. The type of the attribute
     * does not matter. Returns false, if the wrapped value is no object.
     */
    public boolean containsAttribute(final String attributeName) {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.OBJECT) {
            return false;
        }

        JsonObject obj = (JsonObject) this.wrappedValue;
        return obj.containsKey(attributeName);
    }

    /**
     * Get a JsonReader for this value. The wrapped value must be an array or an object.
     */
    public JsonReader getReader() {
        if (this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.ARRAY
                && this.wrappedValue.getValueType() != jakarta.json.JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(MessageFormat.format("This value is not of type object or array: {0}", this.wrappedValue));
        }

        return new JsonReader(this);
    }

    @Override
    public String toString() {
        return this.wrappedValue.toString();
    }

    /* package */ jakarta.json.JsonValue getWrappedValue() {
        return this.wrappedValue;
    }
}
