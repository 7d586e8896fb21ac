/*
 * Event-style writer for serialized output. It sets a namespace, writes document start and end,
 * opens and closes elements, writes attributes, plain character text and CDATA text, and flushes.
 */
package de.dorrevia.mtext.tonic.serialize;

public interface Output
{
    void setNamespace(final String namespace) throws SerializationException;

    void writeStartDocument() throws SerializationException;

    void writeEndDocument() throws SerializationException;

    void writeStartElement(final String localName) throws SerializationException;

    void writeAttribute(final String localName, final String value) throws SerializationException;

    void writeCharacters(final String text) throws SerializationException;

    void writeEndElement() throws SerializationException;

    void flush() throws SerializationException;

    void writeCData(final String text) throws SerializationException;
}
