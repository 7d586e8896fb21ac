/*
 * Writes a JSON document as a stream of tokens by forwarding each call to a jakarta.json
 * JsonGenerator that writes into the given Writer. Every token method returns this, so calls chain
 * in document order: a start call, then its fields or values, then the matching end call. Methods
 * ending in Field take a name and belong inside an open object. The others write bare values into
 * an array or as the root. writeDirectly mixes raw text into the same Writer between generated
 * tokens, and close ends the generator once.
 */
package de.dorrevia.moms.json;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * Simple class for creating a structured json document.<br>
 * The only serialization API is the SAX-like call of sequential json structure/token methods.<br>
 * Additionally a direct write of a string is possible. So clients can serialize in a separate way
 * not using other jakarta.json API methods and write that result directly into the json stream.<br>
 * This class is also more convenient for writing several json fields compared to the jakarta API.
 */
public final class JsonWriter implements AutoCloseable {
    // This format is synchronized because it is not thread safe
    private final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Kept beside the generator so writeDirectly can append raw text to the same stream the
     * generator writes to.
     */
    private Writer out;
    private JsonGenerator generator;

    /**
     * Closing the generator also closes the underlying Writer, so the caller hands over the Writer
     * for the lifetime of this object.
     */
    public JsonWriter(final Writer out) throws IOException {
        this.out = out;
        this.generator = Json.createGenerator(out);
    }

    public JsonWriter startArray() throws IOException {
        this.generator.writeStartArray();
        return this;
    }

    public JsonWriter startArrayField(final String name) throws IOException {
        this.generator.writeStartArray(name);
        return this;
    }

    /**
     * Both endArray and endObject call writeEnd, which closes whichever context is innermost
     * without checking its kind, so correct pairing rests only on call order.
     */
    public JsonWriter endArray() throws IOException {
        this.generator.writeEnd();
        return this;
    }

    public JsonWriter startObject() throws IOException {
        this.generator.writeStartObject();
        return this;
    }

    public JsonWriter startObjectField(final String name) throws IOException {
        this.generator.writeStartObject(name);
        return this;
    }

    public JsonWriter endObject() throws IOException {
        this.generator.writeEnd();
        return this;
    }

    /**
     * Like every name-taking method, this writes a name/value pair, and the generator rejects it
     * with JsonGenerationException when the current context is not an object.
     */
    public JsonWriter numberField(final String name, final int value) throws IOException {
        this.generator.write(name, value);
        return this;
    }

    public JsonWriter numberField(final String name, final long value) throws IOException {
        this.generator.write(name, value);
        return this;
    }

    public JsonWriter numberField(final String name, final double value) throws IOException {
        this.generator.write(name, value);
        return this;
    }

    public JsonWriter number(final int value) throws IOException {
        this.generator.write(value);
        return this;
    }

    public JsonWriter number(final long value) throws IOException {
        this.generator.write(value);
        return this;
    }

    public JsonWriter number(final double value) throws IOException {
        this.generator.write(value);
        return this;
    }

    /**
     * A null value becomes a JSON null under the given name instead of failing, so
     * stringField("a", null) writes "a":null.
     */
    public JsonWriter stringField(final String name, final String value) throws IOException {
        if (value == null) {
            this.generator.writeNull(name);
        } else {
            this.generator.write(name, value);
        }
        return this;
    }

    public JsonWriter booleanField(final String name, final boolean value) throws IOException {
        this.generator.write(name, value);
        return this;
    }

    public JsonWriter booleanValue(final boolean value) throws IOException {
        this.generator.write(value);
        return this;
    }

    public JsonWriter nullField(final String name) throws IOException {
        this.generator.writeNull(name);
        return this;
    }

    public JsonWriter string(final String value) throws IOException {
        if (value == null) {
            this.generator.writeNull();
        } else {
            this.generator.write(value);
        }
        return this;
    }

    public JsonWriter nullValue() throws IOException {
        this.generator.writeNull();
        return this;
    }

    /**
     * Bytes are written as a standard Base64 string, so {1, 2, 3} becomes "AQID"; null becomes a
     * JSON null.
     */
    public JsonWriter binaryField(final String name, final byte[] value) throws IOException {
        if (value == null) {
            this.generator.writeNull(name);
        } else {
            String encoded = Base64.getEncoder().encodeToString(value);
            this.generator.write(name, encoded);
        }
        return this;
    }

    public JsonWriter writeDirectly(final String text) throws IOException {
        // Flushing first makes tokens still buffered in the generator reach out before the raw
        // text; without it the text could land ahead of earlier tokens. The generator is not told
        // about the text, so keeping the output valid JSON is up to the caller.
        this.generator.flush();
        this.out.write(text);
        return this;
    }

    @Override
    public void close() throws IOException {
        // The null check makes a second close a no-op.
        if (this.generator != null) {
            this.generator.close();
            this.generator = null;
        }
    }

    /**
     * Synchronized on this writer so concurrent callers never use the non-thread-safe
     * SimpleDateFormat at the same time; the XXX pattern writes the default-zone offset as +hh:mm,
     * or Z for UTC.
     */
    public synchronized String formatTimestamp(Date date) {
        return TIMESTAMP_FORMAT.format(date);
    }

    /**
     * The BigDecimal and BigInteger overloads pass the value through unchanged, without narrowing
     * to double or long.
     */
    public JsonWriter number(final BigDecimal value) throws IOException {
        this.generator.write(value);
        return this;
    }

    public JsonWriter numberField(final String name, final BigDecimal value) throws IOException {
        this.generator.write(name, value);
        return this;
    }

    public JsonWriter number(final BigInteger value) throws IOException {
        this.generator.write(value);
        return this;
    }

    public JsonWriter numberField(final String name, final BigInteger value) throws IOException {
        this.generator.write(name, value);
        return this;
    }
}
