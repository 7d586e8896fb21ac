package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.TransportableFormat;
import de.dorrevia.mtext.api.TransportableFormat.TransportableEncoding;
import de.dorrevia.mtext.api.TransportableFormatFactoryImpl;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.util.Base64;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Factory implementation of  de.dorrevia.mtext.api.TransportableFormat for 
 * encoding/decoding of new created instances.
 */
public class TransportableFormatFactory implements TransportableFormatFactoryImpl
{
    /**
     * Retrieve transportable object instance from a string containing an encoded instance, see
     * {@link #writeToEncodedString(TransportableFormat, TransportableEncoding)}.
     * @param configFactory Configuration
     * @param input Encoded string
     * @return Transportable instance
     */
    public TransportableFormat createFromEncodedString(ConfigurationFactory configFactory, String input)
    {
        return createFromEncodedStringImpl(configFactory, input);
    }
    
    /**
     * Implementation method of {@link #createFromEncodedString(ConfigurationFactory, String)}, as static method.
     * @param configFactory Properties of create TransportableFormat instance
     * @param input Encoded string received from a call of {@link #writeToEncodedString(TransportableFormat, TransportableEncoding)}
     * @return StreamParseable instance
     */
    public static TransportableFormat createFromEncodedStringImpl(ConfigurationFactory configFactory, String input)
    {
        int index = 0;
        TransportableEncoding encoding = readFromString(input);
        // The payload starts right after the signature. This requires every signature length to
        // equal the 4 characters read by readFromString.
        index += encoding.getSignature().length();
    
        TransportableFormat result = null;
        // Only BASE64 yields an instance. Any other encoding returns null, and UNKNOWN
        // additionally logs a message.
        if (TransportableEncoding.BASE64.equals(encoding))
        {
            // A null decode result is rejected with IllegalArgumentException in createFromBytes.
            byte[] buffer = Base64.decode(input.substring(index));
            result = createFromBytes(configFactory, buffer);
        }
        if (TransportableEncoding.UNKNOWN.equals(encoding))
        {
            Debug.message("Error decoding the transportable object. Unknown encoding.", 2);
        }
        
        return result;
    }

    private static TransportableEncoding readFromString(String input)
    {
        String code = input.substring(0, 4);
        return TransportableEncoding.getBySignature(code);
    }

    private static TransportableFormat createFromBytes(ConfigurationFactory configFactory, byte[] buffer)
    {
        if(buffer == null)
        {
            throw new IllegalArgumentException("Cannot create TransportableFormat. Invalid or missing input data.");
        }
        return createFromStreamImpl(configFactory, new ByteArrayInputStream(buffer));
    }

    private static TransportableFormat createFromStreamImpl(ConfigurationFactory configFactory, InputStream in)
    {
        TransportableFormat transportable = null;
        
        if(in == null)
        {
            throw new IllegalArgumentException("Cannot create TransportableFormat. Invalid or missing input data.");
        }
        // Parse errors are logged and give a null result rather than an exception. Only a null
        // stream throws.
        try
        {
            StreamParser parser = new StreamParser(in);
            transportable = readFromStreamParser(configFactory, parser);
        }
        catch (StreamParserException e)
        {
            Debug.reportException("Error reading transportable object", e);
        }
    
        return transportable;
    }
    
    /**
     * Create a transportable format instance from a stream written by {@link #writeToStream(TransportableFormat)}.
     * @param in Input stream containing the transportable format content
     * @param configFactory Properties of create TransportableFormat instance
     * @return Created instance, <code>null</code>, if recreation was not successful
     */
    public TransportableFormat createFromStream(ConfigurationFactory configFactory, InputStream in)
    {
        return createFromStreamImpl(configFactory, in);
    }

    /**
     * Write transportable format instance to stream containing transportable format content
     * @param transportable Transportable instance, that has to converted to stream
     * @return Output stream with saved content. This is a ByteArrayOutputStream, so the 
     * output stream instance can be converted to a byte array.
     */
    public static OutputStream writeToStream(TransportableFormat transportable)
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        
        try
        {
            StreamParser parser = new StreamParser(byteStream);
            writeToStreamParser(parser, transportable);
        }
        catch (StreamParserException e)
        {
            Debug.reportException("Error writing transportable object", e);
        }

        return byteStream;
    }

    /**
     * Create a string representation of the TranportableFormat object
     * @param transportable Object to transform
     * @param encoding Encoding of the string representation to create
     * @return The string representation created, unencoded resp. encoded corresponding to parameter encoding
     */
    public static String writeToEncodedString(TransportableFormat transportable, TransportableEncoding encoding)
    {
        StringBuffer buffer = new StringBuffer();
        
        if(TransportableEncoding.UNKNOWN.equals(encoding))
        {
            Debug.message("Error encoding the transportable object. Unknown encoding.", 2);
        }
        
        // The signature is always written, even for UNKNOWN. Encodings other than BASE64 produce
        // the signature alone with no payload.
        buffer.append(encoding.getSignature());
        
        if(TransportableEncoding.BASE64.equals(encoding))
        {
            ByteArrayOutputStream output = (ByteArrayOutputStream)writeToStream(transportable);
            buffer.append(Base64.encode(output.toByteArray()));
        }
        
        return buffer.toString();
    }
    
    private static void writeToStreamParser(StreamParser parser, TransportableFormat transportable) throws StreamParserException
    {
        // Only TransportableFormatImpl subclasses can be written. Any other implementation fails
        // the cast.
        TransportableFormatImpl transImpl = (TransportableFormatImpl) transportable;
        int code = transImpl.getType().getId();
        // The type id precedes the object's own fields, and readFromStreamParser dispatches on it.
        parser.writeIntData(code);
        transImpl.writeToStreamParser(parser);
    }

    private static TransportableFormat readFromStreamParser(ConfigurationFactory configFactory, StreamParser parser) throws StreamParserException
    {
        Object result = null;
        int code = parser.readIntData();
        // These codes must equal the ids that getType().getId() writes for the document and print
        // formats. Any other code throws, which createFromStreamImpl turns into a logged null.
        switch (code)
        {
        case 1:
            TransportableDocumentFormatImpl transDoc = new TransportableDocumentFormatImpl();
            transDoc.setConfigurationFactory(configFactory);
            transDoc.readFromStreamParser(parser);
            result = transDoc;
            break;

        case 2:
            TransportablePrintFormatImpl transPrint = new TransportablePrintFormatImpl();
            transPrint.setConfigurationFactory(configFactory);
            transPrint.readFromStreamParser(parser);
            result = transPrint;
            break;

        default:
            throw new StreamParserException("Unsupported code " + code);
        }

        return (TransportableFormat)result;
    }
}
