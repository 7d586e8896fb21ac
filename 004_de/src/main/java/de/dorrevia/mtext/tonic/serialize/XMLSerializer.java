/*
 * Serializes an object as UTF-8 XML by building a StAX writer over the given stream and wrapping
 * it in a pretty-printing proxy. The writer is passed to the configured strategy inside an
 * XMLStreamWriterOutput. The strategy decides what is written, while this class fixes encoding,
 * indentation and flushing.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLSerializer<T> {
    private static final String ENCODING = "UTF-8";

    public interface SerializationStrategy<T> {
        void serialize(T type, Output output) throws SerializationException;
    }

    private final SerializationStrategy mStrategy;

    public XMLSerializer(SerializationStrategy<T> strategy) {
        mStrategy = strategy;
    }

    /**
     * Serializes into a new in-memory buffer and returns that buffer.
     */
    public ByteArrayOutputStream write(T type) throws SerializationException, XMLStreamException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        write(baos, type);
        return baos;
    }

    public void write(OutputStream baos, T type) throws SerializationException, XMLStreamException {
        java.io.Writer output = null;
        try {
            output = new OutputStreamWriter(baos, ENCODING);

            XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(output);
            // Plug pretty print support.
            PrettyPrintXMLStreamHandler handler = new PrettyPrintXMLStreamHandler(streamWriter);
            // Every call the strategy makes passes through the proxy, so indentation is added
            // without the strategy's involvement.
            streamWriter = (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
                    new Class[]{XMLStreamWriter.class}, handler);

            mStrategy.serialize(type, new XMLStreamWriterOutput(streamWriter));
            // Flushing pushes buffered text through the OutputStreamWriter. The stream is flushed
            // but not closed, so the caller still owns it.
            streamWriter.flush();
            baos.flush();
        } catch (IOException e) {
            // I/O failures, including an unsupported encoding, surface as a
            // SerializationException.
            throw new SerializationException(e);
        }
    }
}
