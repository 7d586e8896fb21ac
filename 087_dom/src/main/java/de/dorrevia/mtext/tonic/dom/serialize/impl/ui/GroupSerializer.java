/*
 * Writes a Group as a "Group" element in the dom namespace, the counterpart of GroupDeserializer.
 * The inherited steps write title, hint, parentId and the VisibleIf element, and this class adds
 * the id attribute and one child element per item.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class GroupSerializer extends InputAreaContributionSerializer<Group>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<Group>
    {
        @Override
        public GroupSerializer createSerializer()
        {
            return new GroupSerializer();
        }
    }

    public GroupSerializer()
    {
        super("Group");
    }

    @Override
    protected void serializeAttributes(Group value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // The base class leaves id out, so it is added here under the name GroupDeserializer
        // reads.
        serializeAttribute("id", value.getId(), output);
    }

    @Override
    protected void serializeElements(Group value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Items follow the VisibleIf element written by super; on reading, only Field and Group
        // children are collected back into Items.
        serializeChildrenIterable(value.getItems(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
