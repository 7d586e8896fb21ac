/*
 * Supplies the JVM Input that InputProvider.create returns, registered through the Service
 * annotation; the data string is read as XML by a StAX stream reader.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@Service(platform = Service.Platform.JVM, value = InputProvider.class)
public class InputProviderJVM implements InputProvider {

    @Override
    public Input createInput(String data) throws SerializationException {
        try {
            // The string is encoded as UTF-8 and the reader is given the same encoding, so
            // non-ASCII characters survive the byte round trip; reader failures become a
            // SerializationException that keeps the cause.
            XMLStreamReader reader = XMLInputFactoryContext.createXMLStreamReader(
                    new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            return new XMLStreamReaderInput(reader);
        } catch (XMLStreamException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }
}
