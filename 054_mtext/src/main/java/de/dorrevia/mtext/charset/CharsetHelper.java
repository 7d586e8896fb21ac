/*
 * Wraps charset lookup and stream conversion so that the custom names registered with one shared
 * CharsetProvider are served by that provider, and every other name goes to the JDK's own charset
 * handling. The decode, reader and writer helpers all ask the provider first; a registered name
 * whose charset cannot be created raises UnsupportedEncodingException, while unregistered names go
 * to the JDK constructors that take an encoding name. readerToStream works the other way round and
 * turns a Reader into an InputStream that encodes chars lazily, as bytes are read.
 */
package de.dorrevia.mtext.charset;

import de.dorrevia.mtext.util.streamio.UTF8InputStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class CharsetHelper
{

    public final static String UNICODE_ENCODING = "UTF-8";

    /**
     * A single provider serves every method; its name table is filled in its constructor and is
     * only read afterwards.
     */
    private static final CharsetProvider CHARSET_PROVIDER = new CharsetProvider();

    /**
     * A registered custom name counts as supported from the name table alone, even when its class
     * cannot be loaded; other names go to Charset.isSupported, which throws on a malformed name.
     */
    public static boolean isSupported (final String encoding)
    {
        if (CHARSET_PROVIDER.isDynamicCharset(encoding))
            return true;

        return Charset.isSupported(encoding);
    }

    /**
     * Returns null instead of throwing when neither a registered class nor the JDK can supply the
     * charset.
     */
    public static Charset charsetForName (String encoding)
    {
        return CHARSET_PROVIDER.charsetForName(encoding);
    }

    public static char[] decodeString (byte[] value, String encoding)
            throws UnsupportedEncodingException
    {
        if (UNICODE_ENCODING.equalsIgnoreCase(encoding))
        {
            char[] result = new char[value.length];
            for (int i = 0 ; i < result.length ; i++)
            {
                int unsigned = (int)value[i] & 0xFF;
                result[i] = (char)unsigned;
            }

            return result;
        }
        else if (CHARSET_PROVIDER.isDynamicCharset(encoding))
        {
            // Each call makes a new charset instance by reflection; null means the registered
            // class could not be loaded or instantiated.
            Charset charset = CHARSET_PROVIDER.charsetForName(encoding);
            if (charset != null)
            {
                // Charset.decode replaces malformed or unmappable bytes instead of throwing; the
                // remaining chars are copied into an array of exactly their count.
                CharBuffer chb = charset.decode(ByteBuffer.wrap(value));
                char[] result = new char[chb.remaining()];
                chb.get(result);
                return result;
            }
            else
                throw new UnsupportedEncodingException(encoding);
        }

        // For unregistered names the String constructor throws UnsupportedEncodingException on an
        // unknown encoding.
        return new String(value, encoding).toCharArray();
    }

    public static InputStreamReader newInputStreamReader (InputStream input, String encoding)
            throws UnsupportedEncodingException
    {
        // The UTF-8 name matches in any letter case, so "utf-8" also gets the project's own reader
        // class.
        if (UNICODE_ENCODING.equalsIgnoreCase(encoding))
            return new UTF8InputStreamReader(input, encoding);
        else if (CHARSET_PROVIDER.isDynamicCharset(encoding))
        {
            Charset charset = CHARSET_PROVIDER.charsetForName(encoding);
            if (charset != null)
            {
                if (UNICODE_ENCODING.equalsIgnoreCase(encoding))
                    return new UTF8InputStreamReader(input, charset);
                else
                    return new InputStreamReader(input, charset);
            }
            else
                throw new UnsupportedEncodingException(encoding);
        }

        return new InputStreamReader(input, encoding);
    }

    public static OutputStreamWriter newOutputStreamWriter (OutputStream output, String encoding)
            throws UnsupportedEncodingException
    {
        // Writers have no UTF-8 special case; only registered names are resolved through the
        // provider.
        if (CHARSET_PROVIDER.isDynamicCharset(encoding))
        {
            Charset charset = CHARSET_PROVIDER.charsetForName(encoding);
            if (charset != null)
                return new OutputStreamWriter(output, charset);
            else
                throw new UnsupportedEncodingException(encoding);
        }

        return new OutputStreamWriter(output, encoding);
    }

    public static InputStream readerToStream (Reader data, String encoding)
            throws IOException
    {

        // Only the JDK's charsets are used here, not the provider's registered names; an unknown
        // name makes Charset.forName throw UnsupportedCharsetException.
        final CharsetEncoder encoder = Charset.forName(encoding).newEncoder();

        return new ReaderInputStream(data, encoder);
    }

    /**
     * Reads one char, or a surrogate pair, at a time from the reader and hands out its encoded
     * bytes one by one.
     */
    private static class ReaderInputStream extends InputStream
    {
        private final Reader mData;
        private final CharsetEncoder mEncoder;
        /**
         * Holds the encoded bytes of the last char read; null before the first read.
         */
        private ByteBuffer mBytes;

        public ReaderInputStream(Reader data, CharsetEncoder encoder)
        {
            mData = data;
            mEncoder = encoder;
        }

        @Override
        public int read () throws IOException
        {
            // A refill happens only once every byte has been handed out; for example 'é' in UTF-8
            // yields two bytes, returned by two calls before the reader is touched again.
            if (mBytes == null || mBytes.remaining() == 0)
            {
                int c = mData.read();
                // The reader's -1 end marker is passed on unchanged as the stream's end marker.
                if (c < 0)
                    return c;

                // Each char is encoded on its own, except that a high surrogate is encoded together
                // with the char after it. A lone surrogate half or an unmappable char makes encode
                // throw a CharacterCodingException, which is an IOException.
                char[] chars = new char[] {(char)c};
                if (Character.isHighSurrogate((char)c))
                {
                    int low = mData.read();
                    // If the reader ends right after a high surrogate, that surrogate is encoded
                    // on its own.
                    if (low >= 0)
                        chars = new char[] {(char)c, (char)low};
                }
                mBytes = mEncoder.encode(CharBuffer.wrap(chars));
            }

            // The mask keeps the result in 0 to 255, so byte 0xC3 is returned as 195 and not -61,
            // which leaves -1 free to mean end of stream.
            return mBytes.get() & 0xff;
        }
    }

}
