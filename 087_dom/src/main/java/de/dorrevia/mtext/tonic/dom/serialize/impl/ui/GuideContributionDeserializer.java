/*
 * Shared base for deserializers of GuideContribution subtypes. It reads the common attributes id,
 * title, parentId, hint and visibleIf into props that subclasses later pass to their constructors.
 * Title and hint are read through LocalizableConverter by attribute name rather than as a single
 * value. The visibility script can arrive either as the visibleIf attribute or as a VisibleIf
 * child element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class GuideContributionDeserializer<T extends GuideContribution> extends AbstractPropDeserializer<T>
{
    protected GuideContributionDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        setProp("Id", input.getAttributeValue("id"));
        setProp("Title", new LocalizableConverter().deconvert("title", input));
        setProp("ParentId", input.getAttributeValue("parentId"));
        setProp("Hint", new LocalizableConverter().deconvert("hint", input));
        // The raw attribute text goes to Script.fromString; the VisibleIf element processor below
        // writes the same prop, so whichever step runs later wins.
        setProp("VisibleIfScript", Script.fromString(input.getAttributeValue("visibleIf")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        // GuideContributionSerializer writes the script only in this element form, so data it
        // produced reaches the prop through here.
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
