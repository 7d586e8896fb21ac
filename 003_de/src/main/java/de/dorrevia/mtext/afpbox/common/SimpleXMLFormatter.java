package de.dorrevia.mtext.afpbox.common;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A very simple formatter for XML documents.<br/>
 * The formatter expects well-formed XML with properly balanced elements and only formats for readability. There is no DTD or XSD
 * validation.
 */
public final class SimpleXMLFormatter implements Closeable {
    private static final int TAB = 9;
    private static final int CR = 13;
    private static final int LF = 10;

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final Log mLog = LogFactory.getLog(SimpleXMLFormatter.class);

    private final Writer mWriter;
    private int mIndentSize = 0;
    private String mIndent = "";
    /**
     * Line feeds are only counted here and written before the next output. That way the
     * indentation reflects the nesting level at the time something is actually written.
     */
    private int mNumNewLines = 0;

    /**
     * Create a new formatter.
     * 
     * @param writer
     *            the output writer
     * @throws IOException
     *             when the initial write to the given writer fails
     */
    public SimpleXMLFormatter(Writer writer) throws IOException {
        this.mWriter = writer;
        // The header declares UTF-8, so the writer is expected to encode UTF-8.
        writer.write(XML_HEADER);
    }

    /**
     * Request a new line. Pending line feeds are written, followed by the current indentation, before the next output.
     * 
     * @throws IOException
     *             when writing to the formatter's writer fails
     */
    public void newLine() throws IOException {
        this.mNumNewLines++;
    }

    /**
     * Write a start element including all given attributes.
     * 
     * @param elementName
     *            the element's name
     * @param attributes
     *            XML attributes (name and value). Any attribute values are escaped.
     * @throws IOException
     *             if the write to the formatter's output failed
     */
    public void beginElement(String elementName, Map<String, String> attributes) throws IOException {
        doWriteNewLines();
        this.mWriter.write("<"); //$NON-NLS-1$
        this.mWriter.write(elementName);
        writeElementAttributes(attributes);
        this.mWriter.write(">"); //$NON-NLS-1$
        // The indent grows only after the start tag, so nested content lines are indented 4 spaces
        // deeper.
        setIndent(mIndentSize + 4);
    }

    /**
     * Write a single/collapsed element including all given attributes.
     * 
     * @param elementName
     *            the element's name
     * @param attributes
     *            XML attributes (name and value). Any attribute values are escaped.
     * @throws IOException
     *             if the write to the formatter's output failed
     */
    public void collapsedElement(String elementName, Map<String, String> attributes) throws IOException {
        doWriteNewLines();
        this.mWriter.write("<"); //$NON-NLS-1$
        this.mWriter.write(elementName);
        writeElementAttributes(attributes);
        // A collapsed element leaves the indentation unchanged.
        this.mWriter.write("/>"); //$NON-NLS-1$
    }

    private void writeElementAttributes(Map<String, String> attributes) throws IOException {
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                // Attribute names are written as given; only values are escaped.
                this.mWriter.write(' ');
                this.mWriter.write(entry.getKey());
                this.mWriter.write("=\""); //$NON-NLS-1$
                this.mWriter.write(escape(entry.getValue()));
                this.mWriter.write("\""); //$NON-NLS-1$
            }
        }
    }

    /**
     * Write an end element.
     * 
     * @param elementName
     *            the element's name
     * @throws IOException
     *             if the write to the formatter's output failed
     */
    public void endElement(String elementName) throws IOException {
        // The indent is reduced before pending line feeds are written, so the end tag lines up
        // with its start tag. Example: begin at 0, child at 4, end tag back at 0.
        setIndent(mIndentSize - 4);
        doWriteNewLines();
        this.mWriter.write("</"); //$NON-NLS-1$
        this.mWriter.write(elementName);
        this.mWriter.write(">"); //$NON-NLS-1$
    }

    /**
     * Write text. The text is escaped by this method.
     * 
     * @param text
     *            the text
     * @throws IOException
     *             if the write to the formatter's output failed
     */
    public void writeText(String text) throws IOException {
        doWriteNewLines();
        this.mWriter.write(escape(text));
    }

    /**
     * Flush the output stream.
     * 
     * @throws IOException
     *             if flushing the formatter's output failed
     */
    public void flush() throws IOException {
        doWriteNewLines();
        mWriter.flush();
    }

    /**
     * Closes the underlying output stream.
     * 
     * @throws IOException
     *             if closing the formatter's output failed
     */
    @Override
    public void close() throws IOException {
        doWriteNewLines();
        mWriter.close();
    }

    /**
     * All pending line feeds are written first and the indent only once, so blank lines carry no
     * trailing spaces. Only LF is written, never CR.
     */
    private void doWriteNewLines() throws IOException {
        if (mNumNewLines > 0) {
            for (int i = 0; i < mNumNewLines; i++) {
                mWriter.write(LF);
            }
            mWriter.write(this.mIndent);
            this.mNumNewLines = 0;
        }
    }

    private void setIndent(int indent) {
        this.mIndentSize = indent;
        // An endElement without a matching beginElement makes indent negative, which throws
        // NegativeArraySizeException.
        char[] chars = new char[indent];
        Arrays.fill(chars, ' ');
        this.mIndent = new String(chars);
    }

    /**
     * Escapes the given text. XML special characters and the backslash are replaced with entities, printable ASCII characters
     * (32...126) are returned as is, TAB, CR, LF and all characters above 126 are encoded as "&#CHARCODE;", other control
     * characters are replaced with a space.
     * 
     * @param src
     *            the unescaped text
     * @return the escaped text
     */
    public static String escape(String src) {
        StringBuilder result = new StringBuilder();

        // A null src throws NullPointerException.
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            switch (c) {
            case '&':
                result.append("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                result.append("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                result.append("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                result.append("&quot;"); //$NON-NLS-1$
                break;
            case '\'':
                result.append("&apos;"); //$NON-NLS-1$
                break;
            case '\\':
                result.append("&#92;"); //$NON-NLS-1$
                break;
            default:
                if (c < 32) {
                    // TAB, CR and LF are written as references, so they are not normalized to
                    // spaces inside attribute values. Example: TAB becomes "&#9;".
                    if (c == TAB || c == CR || c == LF) {
                        result.append(escapeWithCodepoint(c));
                    }
                    else {
                        // invalid character (values 0...31, excluding TAB, CR and LF)
                        mLog.info(String.format("Control character %s replaced with ' '.", FormatUtil.formatHex2Digit(c))); //$NON-NLS-1$
                        // Other control characters cannot appear in XML 1.0, even as references,
                        // so they are logged and replaced.
                        result.append(' ');
                    }
                }
                else if (c > 126) {
                    // Every character above 126 is escaped, so the output is pure ASCII. Example:
                    // 'ä' gives "&#228;". A character outside the BMP becomes one reference to
                    // its code point.
                    if (Character.isHighSurrogate(c) && i + 1 < src.length() && Character.isLowSurrogate(src.charAt(i + 1))) {
                        result.append("&#").append(Character.toCodePoint(c, src.charAt(i + 1))).append(';'); //$NON-NLS-1$
                        i++;
                    }
                    else {
                        result.append(escapeWithCodepoint(c));
                    }
                }
                else {
                    result.append(c);
                }
                break;
            }
        }

        return result.toString();
    }

    private static String escapeWithCodepoint(char c) {
        return "&#" + (int) c + ";"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Convenience method to add several attribute name/value pairs to a map. Example: "name1","value1","name2","value2". The attributes
     * map is of type {@link LinkedHashMap} to retain the order of attributes.
     * 
     * @param namesAndValues
     *            name/value pairs
     * @return the map with attributes; the result has to passed to
     *         {@link #beginElement(String, Map)} or {@link #collapsedElement(String, Map)}
     */
    public static Map<String, String> makeAttributes(String... namesAndValues) {
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Number of arguments must be even."); //$NON-NLS-1$
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // For a duplicate name, the later value wins but the entry keeps its first position.
            result.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return result;
    }
}
