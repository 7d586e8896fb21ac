/*
 * Parses an XML string with GWT's XMLParser and passes a DOMInput over the result to Reader, which
 * builds a value of the requested class. Null or empty input is rejected before parsing.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.XMLParser;

import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class DOMReader {

	public <T> T read(String serializedDOM, Class<T> valueClass) throws SerializationException { 
		return read(serializedDOM, valueClass, null);
	}
	
	/**
	 * parent is handed to Reader unchanged; the two-argument form passes null.
	 */
	public <T> T read(String serializedDOM, Class<T> valueClass, Object parent) throws SerializationException {
		if (Utils.isEmpty(serializedDOM)) throw new SerializationException("Invalid (null or empty) serialized input.");
		final Document parsedDom = XMLParser.parse(serializedDOM);
		final Input in = new DOMInput(parsedDom);
		final Reader reader = new Reader();
		return reader.read(in, valueClass, parent);
	}
}
