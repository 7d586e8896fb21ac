/*
 * Writes XML markup directly to a Writer. The constructor emits the UTF-8 declaration, and the
 * element and text methods append tags, while escape handles both text and attribute values. Line
 * breaks requested through newLine are only counted. They are written just before the next output,
 * followed by the current indentation, which grows by four spaces per beginElement and shrinks by
 * four per endElement. Element names and attribute keys are written unescaped.
 */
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
 * Basic XML low-level output writer to avoid full-fledged XML parsers and the overhead involved.
 */
public final class SimpleXMLFormatter implements Closeable
{
    private static final int TAB = 0x09;
    private static final int CR = 0x0D;
    private static final int LF = 0x0A;
    private static final String XML_HEADER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private static final Log mLog = LogFactory.getLog(SimpleXMLFormatter.class);

    private final Writer mWriter;
    private int mIndentSize = 0;
    private String mIndent = "";
    /**
     * These are pending line feeds that have not been written yet.
     */
    private int mNumNewLines = 0;

    /**
     * The declaration is written at once. The formatter takes ownership of the writer, since
     * close() closes it.
     */
    public SimpleXMLFormatter(final Writer writer) throws IOException
    {
        mWriter = writer;
        mWriter.write(XML_HEADER);
    }

    public void newLine() throws IOException
    {
        // Two calls before the next element produce two LFs followed by a single indentation.
        mNumNewLines++;
    }

    public void beginElement(final String elementName, Map<String, String> attributes)
            throws IOException
    {
        doWriteNewLines();
        mWriter.write("<");
        mWriter.write(elementName);
        writeElementAttributes(attributes);
        mWriter.write(">");
        // Indentation is raised after the start tag, so newlines inside the element are indented
        // four spaces deeper.
        setIndent(mIndentSize + 4);
    }

    public void collapsedElement(final String elementName, Map<String, String> attributes)
            throws IOException
    {
        doWriteNewLines();
        mWriter.write("<");
        mWriter.write(elementName);
        writeElementAttributes(attributes);
        // A self-closed element leaves the indentation unchanged.
        mWriter.write("/>");
    }

    private void writeElementAttributes(final Map<String, String> attributes)
            throws IOException
    {
        if (attributes != null)
        {
            // Attributes are written in the map's iteration order. A null value fails inside
            // escape.
            for (Map.Entry<String, String> entry : attributes.entrySet())
            {
                mWriter.write(' ');
                mWriter.write(entry.getKey());
                mWriter.write("=\"");
                mWriter.write(escape(entry.getValue()));
                mWriter.write("\"");
            }
        }
    }

    public void endElement(final String elementName) throws IOException
    {
        // The indentation is lowered before pending newlines are flushed, so the closing tag lines
        // up with its start tag.
        setIndent(mIndentSize - 4);
        doWriteNewLines();
        mWriter.write("</");
        mWriter.write(elementName);
        mWriter.write(">");
    }

    public void writeText(final String text) throws IOException
    {
        doWriteNewLines();
        mWriter.write(escape(text));
    }

    public void flush() throws IOException
    {
        doWriteNewLines();
        mWriter.flush();
    }

    public void close() throws IOException
    {
        doWriteNewLines();
        mWriter.close();
    }

    private void doWriteNewLines() throws IOException
    {
        if (mNumNewLines > 0)
        {
            for (int i = 0; i < mNumNewLines; i++)
            {
                mWriter.write(LF);
            }
            // The indentation is written once, after the last of the pending LFs.
            mWriter.write(mIndent);
            mNumNewLines = 0;
        }
    }

    private void setIndent(final int indent)
    {
        mIndentSize = indent;
        // Calling endElement at depth zero makes the size -4, and new char[-4] then throws
        // NegativeArraySizeException.
        final char[] chars = new char[indent];
        Arrays.fill(chars, ' ');
        mIndent = new String(chars);
    }

    /**
     * Text and attribute values share this escaping. Example: "a<b é" becomes "a&lt;b &#233;".
     * Every char above 0x7E, including 0x7F, becomes a decimal reference. A null src throws
     * NullPointerException.
     */
    public static String escape(final String src)
    {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < src.length(); i++)
        {
            final char c = src.charAt(i);
            switch (c) {
                case '>':
                    result.append("&gt;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                case '\\':
                    result.append("&#92;");
                    break;
                default:
                    if (c < 0x20)
                    {
                        if (c == TAB || c == CR || c == LF)
                        {
                            // Tab, CR and LF are kept as numeric references, so LF becomes
                            // "&#10;".
                            result.append(escapeWithCodepoint(c));
                        }
                        else
                        {
                            // replace any other control characters
                            mLog.info(String.format(
                                    "Control character %s replaced with ' '.",
                                    FormatUtil.formatHex2Digit(c)));
                            // Every other control character is replaced by a space and logged with
                            // its hex value.
                            result.append(" ");
                        }
                    }
                    else if (c > 0x7E)
                    {
                        // A character outside the BMP becomes one reference to its code point.
                        if (Character.isHighSurrogate(c) && i + 1 < src.length() && Character.isLowSurrogate(src.charAt(i + 1)))
                        {
                            // A surrogate pair for U+1F600 becomes "&#128512;", and i++ skips the
                            // low surrogate already consumed.
                            result.append("&#").append(Character.toCodePoint(c, src.charAt(i + 1))).append(';');
                            i++;
                        }
                        else
                        {
                            // A lone surrogate, or any BMP char above 0x7E, is written as its own
                            // UTF-16 value, so 'é' becomes "&#233;".
                            result.append(escapeWithCodepoint(c));
                        }
                    }
                    else
                    {
                        // Printable ASCII other than the escaped symbols passes through unchanged.
                        result.append(c);
                    }
                    break;
            }
        }
        return result.toString();
    }

    private static String escapeWithCodepoint(char ch)
    {
        return "&#" + (int) ch + ";";
    }


    public static Map<String, String> makeAttributes(final String... namesAndValues)
    {
        // Arguments must be name/value pairs, so makeAttributes("id", "7", "x") throws.
        if (namesAndValues.length % 2 != 0)
          throw new IllegalArgumentException("Number of arguments must be even.");
        // LinkedHashMap keeps the call order. A repeated name takes the later value but stays in
        // its first position.
        final Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2)
          result.put(namesAndValues[i], namesAndValues[i + 1]);
        return result;
    }


}
