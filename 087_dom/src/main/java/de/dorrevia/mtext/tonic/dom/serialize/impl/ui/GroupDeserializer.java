/*
 * Reads a "Group" element back into a Group object. Attributes and child elements are first
 * gathered as named props, and createDeserializedObject then combines them in one constructor
 * call. The inherited attribute step supplies Title, Hint, ParentId and VisibleIfScript, and this
 * class adds Id. Each nested Field or Group child is appended to the shared Items prop, so a group
 * can hold fields and further groups side by side.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class GroupDeserializer extends InputAreaContributionDeserializer<Group>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Group>
    {
        @Override
        public GroupDeserializer createDeserializer()
        {
            return new GroupDeserializer();
        }
    }

    public GroupDeserializer()
    {
        super("Group");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        // InputAreaContributionDeserializer reads no id, so Group must set the Id prop itself;
        // GroupSerializer writes it under the same "id" attribute name.
        setProp("Id", input.getAttributeValue("id"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Field and Group processors both append to Items, so the list mixes both kinds; a nested
        // Group element lets groups nest to any depth.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Field>("Field", Field.class)
        {
            @Override
            public void processDeserializedChild(Field object) throws SerializationException
            {
                addProp("Items", object);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Group>("Group", Group.class)
        {
            @Override
            public void processDeserializedChild(Group object) throws SerializationException
            {
                addProp("Items", object);
            }
        });
    }

    @Override
    protected Group createDeserializedObject()
    {
        // Each cast must match the type stored under that prop name above; Items goes in as a raw
        // List holding both Field and Group objects.
        return new Group((String) getProp("Id"),
                        (Localizable) getProp("Title"),
                        (Localizable) getProp("Hint"),
                        (Script) getProp("VisibleIfScript"),
                        (String) getProp("ParentId"),
                        (List) getProp("Items"));
    }

}
