/*
 * Writes a GuideContributionInstance as a "GuideContributionInstance" element: an optional state
 * attribute, then its children as nested elements of the same kind. This produces the tree that
 * GuideContributionInstanceDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.serialize.impl.part.GuideContributionStateConverter;
import de.dorrevia.mtext.tonic.dom.ui.GuideContibutionState;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class GuideContributionInstanceSerializer extends AbstractSerializer<GuideContributionInstance>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<GuideContributionInstance>
    {
        @Override
        public GuideContributionInstanceSerializer createSerializer()
        {
            return new GuideContributionInstanceSerializer();
        }
    }

    public GuideContributionInstanceSerializer()
    {
        super("GuideContributionInstance");
    }

    @Override
    protected void serializeAttributes(GuideContributionInstance value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // UNPROCESSED is the only state left out, so the attribute appears only for the other
        // states. When reading, a missing attribute is handed to the converter as is.
        if (value.getState() != GuideContibutionState.UNPROCESSED)
        {
            serializeAttribute("state", new GuideContributionStateConverter(), value.getState(), output);
        }
    }

    @Override
    protected void serializeElements(GuideContributionInstance value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The children are written after any elements from super; the deserializer adds each
        // nested instance back to the builder in that order.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
