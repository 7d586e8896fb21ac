/*
 * Writes a Note marker as a "Note" element in the dom namespace. The inherited non-leaf content
 * attributes and elements are written first, then the note's "type" attribute, its Style element
 * and finally its child content. The Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteTypeConverter;
import de.dorrevia.mtext.tonic.dom.serialize.impl.NonLeafContentElementSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NoteSerializer extends NonLeafContentElementSerializer<Note>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Note>
    {
        @Override
        public NoteSerializer createSerializer()
        {
            return new NoteSerializer();
        }
    }

    public NoteSerializer()
    {
        super("Note");
    }

    @Override
    protected void serializeAttributes(Note object, Output serializer, SerializerContext context) throws SerializationException
    {
        // Calling super first keeps the inherited attributes ahead of "type" in the output.
        super.serializeAttributes(object, serializer, context);
        serializeAttribute("type", new NoteTypeConverter(), object.getType(), serializer);
    }

    @Override
    protected void serializeElements(Note object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeElements(object, serializer, context);
        // The output order is base elements, then Style, then the children, so moving this line
        // changes the element order of every written Note.
        serializeElement("Style", object.getStyle(), serializer, context);
        serializeChildrenIterable(object.getChildren(), serializer, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
