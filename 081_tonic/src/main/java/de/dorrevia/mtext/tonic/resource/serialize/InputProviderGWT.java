/*
 * Parses a string of XML with GWT's XMLParser into a DOM document and wraps it in a DOMInput for
 * the deserializers to read. The Service annotation registers this class as the InputProvider for
 * the GWT platform.
 */
package de.dorrevia.mtext.tonic.resource.serialize;

import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.XMLParser;

import de.dorrevia.mtext.tonic.resource.DOMInput;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputProvider;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * @web.GwtCompatible
 */
@Service(platform=Service.Platform.GWT, value = InputProvider.class)
public class InputProviderGWT implements InputProvider
{
    public Input createInput(String data) throws SerializationException
    {
        Document xmlDocument = XMLParser.parse(data);
        return new DOMInput(xmlDocument);
    }
}
