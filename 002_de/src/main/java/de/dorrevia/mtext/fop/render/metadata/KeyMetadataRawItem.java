package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * This superclass implements binary content handling (usefull for non character data like plain binary
 * or Hex encoded data).
 *
 * <p>Character data is converted from a defined default encoding to the intermediate format.</p>
 * <p>Binary data is converted from Hex representation (detection based on following specific
 * escaped-syntax rules) to raw binary data in the intermediate format.</p>
 *
 * <p>It is heavily assumed, that the underlying IFDocumentHandler supports raw binary like data!</p>
 *
 * <p>Escaped binary data always takes the form <code>0x'&lt;dddd&gt;'</code><br/>
 * where <code>&lt;dddd&gt;</code> is an even number of hexadecimal digits (0 to 9, A to F).</p>
 *
 * <p>If the count of hexadecimal digits is odd, a leading zero is added while parsing!</p>
 *
 * <p>
 * Examples of supported values:<br/>
 * <table>
 *     <tr><td><code>Hello</code></td>
 *         <td>conversion to '<code>Hello</code>'</td></tr>
 *     <tr><td><code>na0x'4142'n</code></td>
 *         <td>conversion to '<code>naABn</code>'</td></tr>
 *     <tr><td><code>na0x'CC56'F40x'414243'end</code></td>
 *         <td>conversion to the bytes of '<code>na</code>', <code>0xCC 0x56</code>, the bytes of
 *         '<code>F4</code>', '<code>ABC</code>' and '<code>end</code>'</td></tr>
 * </table>
 * </p>
 */
public abstract class KeyMetadataRawItem extends KeyMetadataItem
{
    /**
     * Name of the configuration attribute that selects the charset for literal text.
     */
    protected static final String ATTR_ENCODING = "encoding";

    /**
     * Stays null unless configure finds an encoding; translateBinary then uses the platform
     * default charset.
     */
    private Charset mCharset;

    /**
     * Constructs a metadata item with the parent metadata and the metadata item type.
     *
     * @param metadata the parent metadata
     * @param type     the metadata item type
     */
    public KeyMetadataRawItem(KeyMetadata metadata, String type)
    {
        super(metadata, type);
    }

    /**
     * Translate a Unicode text to a byte array with the given encoding.
     *
     * @param value    the Unicode text to translate
     * @param charset  the charset to use; if NULL the default charset is used
     * @return the translated byte array
     * @throws IOException  on error writing the translated bytes
     * @throws NullPointerException on error when <code>value</code> is <code>null</code>
     */
    byte[] translateBinary(String value, Charset charset) throws IOException
    {
        // A null value fails here, before any bytes are written.
        Objects.requireNonNull(value);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (charset == null)
        {
            charset = Charset.defaultCharset();
        }
        // Each pass copies the literal text up to the next complete 0x'...' and then decodes that
        // literal. Every pass moves position forward, so the loop ends.
        int position = 0; // Current position in the value; initially the beginning.
        while (position < value.length())
        {
            // search digit-string by searching 0x' ... '
            int hexLiteralStart = value.indexOf("0x'", position); // Start index of 0x'
            // Exclusive end index of hex literal '
            int hexLiteralEnd = (hexLiteralStart >= 0 ? value.indexOf("'", hexLiteralStart + 3) : -1) + 1;

            boolean isHexFound = hexLiteralEnd > 0; // A hex such value was found

            int rawStart = position; // Raw text
            int rawEnd = isHexFound ? hexLiteralStart : value.length();

            // Skipped when a literal starts right at position, or when position is already at the
            // end.
            if (rawEnd - rawStart > 0) // Raw text before the hex literal
            {
                String rawString = value.substring(rawStart, rawEnd);
                byte[] bytes = rawString.getBytes(charset);
                baos.write(bytes);
                position = rawEnd;
            }
            if (isHexFound) // Handle a correct 0x'xxxx' value
            {
                String hex = value.substring(hexLiteralStart + 3, hexLiteralEnd - 1); // Hex value without 0x'' hull
                // The whole literal is padded, not each byte: "ABC" becomes "0ABC", giving 0x0A
                // 0xBC.
                if ((hex.length() & 1) != 0) // Odd value
                {
                    log.warn("Count of hexadecimal value 0x'" + hex
                            + "' is odd - leading zero added (expanding value: \"" + getValueTemplate() + "\")");
                    hex = "0" + hex;
                }
                // Two digits per byte. An empty literal 0x'' writes no bytes.
                for (int i = 0; i < hex.length(); )
                {
                    try
                    {
                        int hexValue = Integer.parseInt(hex.substring(i, i + 2), 16);
                        baos.write(hexValue);
                        i += 2;
                    }
                    catch (NumberFormatException e)
                    {
                        // Replaced so the message names the whole literal and the value template,
                        // not only the failing digit pair.
                        e = new NumberFormatException("Hexadecimal value 0x'" + hex
                                + "' is not valid (expanding value: \"" + getValueTemplate() + "\")");
                        throw e;
                    }
                }
                // Any text after the closing quote is handled in the next pass.
                position = hexLiteralEnd; // Continue after the parsed hex literal
            }
        }
        return baos.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(Configuration cfg, String type) throws ConfigurationException
    {
        super.configure(cfg, type);

        // Precedence: the encoding attribute, then getDefaultEncoding, then the platform default
        // at translation time.
        String encoding = cfg.getAttribute(ATTR_ENCODING, null);
        if (encoding == null)
        {
            encoding = getDefaultEncoding();
        }
        if (encoding != null)
        {
            try
            {
                mCharset = Charset.forName(encoding);
            }
            catch (IllegalArgumentException e)  // Unrecognized encoding
            {
                throw new ConfigurationException("The metadata item 'encoding' value '" + encoding
                        + "' not supported!", e);
            }
        }
    }

    /**
     * Default binary handling.
     *
     * <ol>
     *     <li>Evaluate text and detect binary/special values</li>
     *     <li>Convert special values to raw binary data</li>
     *     <li>Pass the pure formatted binary data to the intermediate document handler</li>
     * </ol>
     */
    @Override
    protected final IFDocumentHandler handle(IFDocumentHandler documentHandler, String value) throws IOException
    {
        // Final, so subclasses only ever receive decoded bytes.
        byte[] data = translateBinary(value, mCharset);
        return handle(documentHandler, data);
    }

    /**
     * Handle translated binary data.
     *
     * <p>The implementation of this method depends on the underlying IFDocumentHandler.<br/>
     * The derived subclass implementation must be prepared to receive the exact needed data format for the
     * given intermediate format handler implementation.</p>
     *
     * @param documentHandler    the intermediate document handler
     * @param value              the raw binary data
     * @return the eventually new (casted) IFDocumentHandler instance.
     *
     * @throws IOException on error generating output in the intermediate format
     */
    protected abstract IFDocumentHandler handle(IFDocumentHandler documentHandler, byte[] value) throws IOException;

    /**
     * Optionally return the default charset.
     *
     * @return <code>null</code> if no default charset is available; if not <code>null</code> it
     * is prioritized over the system default charset.
     */
    protected String getDefaultEncoding()
    {
        // Null means no preference, so the platform default applies.
        return null;
    }
}
