/*
 * Base serializer for GuideContribution subtypes. It writes the common attributes id, title,
 * parentId and hint, and the visibility script as a VisibleIf child element. It is the counterpart
 * of GuideContributionDeserializer, which accepts the script as an attribute or an element;
 * writing uses only the element form.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class GuideContributionSerializer<T extends GuideContribution> extends AbstractSerializer<T>
{
    protected GuideContributionSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("id", value.getId(), output);
        // Title and hint go through serializeMultiAttribute with the same LocalizableConverter
        // that the deserializer uses to read them back under the base names "title" and "hint".
        serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
        serializeAttribute("parentId", value.getParentId(), output);
        serializeMultiAttribute("hint", new LocalizableConverter(), value.getHint(), output);
    }

    @Override
    protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Subclasses call super first, so VisibleIf comes before their own child elements, such as
        // a folder's items.
        serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
