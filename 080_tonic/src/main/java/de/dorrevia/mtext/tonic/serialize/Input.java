/*
 * Pull-style reader over a tree of elements. next advances to the next START_ELEMENT or
 * END_ELEMENT event, and the accessors then describe the current element's name, namespace,
 * attributes, text and location. INPUT is the key under which a Resource can offer this
 * representation.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.NoSuchElementException;

public interface Input
{
    public enum Event
    {
        START_ELEMENT, END_ELEMENT;
    }

    Event next() throws NoSuchElementException, SerializationException;

    boolean hasNext() throws SerializationException;

    Event getEventType();

    String getNamespace() throws SerializationException;

    String getAttributeValue(final String name) throws SerializationException;

    String getElementName() throws SerializationException;

    String getElementText() throws SerializationException;

    int getAttributeCount() throws SerializationException;

    String getAttributeName(int index) throws SerializationException;

    String getAttributeValue(int index) throws SerializationException;

    /**
     * Throws unless the current event is START_ELEMENT and the element name equals name ignoring
     * case, so "Item" accepts "item".
     */
    default void requireElement(String name) throws UnexpectedElementException, SerializationException
    {
        if (getEventType() != Event.START_ELEMENT)
            throw new UnexpectedElementException();

        String currentElementName = getElementName();

        if (!name.equalsIgnoreCase(currentElementName))
            throw new UnexpectedElementException(name, currentElementName);
    }

    InputLocation getLocation();

    Resource.RepresentationKey<Input> INPUT = new Resource.RepresentationKey<>("input");
}
