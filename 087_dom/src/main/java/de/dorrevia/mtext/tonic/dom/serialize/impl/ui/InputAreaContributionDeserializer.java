/*
 * Base deserializer for InputAreaContribution subtypes such as Group. It reads the title, hint,
 * parentId and visibleIf attributes into props. Unlike GuideContributionDeserializer it reads no
 * id, so subclasses set Id themselves.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class InputAreaContributionDeserializer<T extends InputAreaContribution> extends AbstractPropDeserializer<T>
{
    protected InputAreaContributionDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        setProp("Title", new LocalizableConverter().deconvert("title", input));
        setProp("Hint", new LocalizableConverter().deconvert("hint", input));
        setProp("ParentId", input.getAttributeValue("parentId"));
        // The VisibleIf element processor below writes the same prop, so the later of the two
        // steps determines the script.
        setProp("VisibleIfScript", Script.fromString(input.getAttributeValue("visibleIf")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        // InputAreaContributionSerializer emits the script only as this element, so serialized
        // data arrives here and not through the attribute.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Script>("VisibleIf", Script.class)
        {
            @Override
            public void processDeserializedChild(Script object) throws SerializationException
            {
                setProp("VisibleIfScript", object);
            }
        });
    }
}
