/*
 * Writes a UIContributionContainer as a "UIContributionContainer" element in the dom namespace,
 * with no attributes of its own and one child element per guide contribution instance.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class UIContributionContainerSerializer extends AbstractSerializer<UIContributionContainer>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<UIContributionContainer>
    {
        @Override
        public UIContributionContainerSerializer createSerializer()
        {
            return new UIContributionContainerSerializer();
        }
    }

    public UIContributionContainerSerializer()
    {
        super("UIContributionContainer");
    }

    @Override
    protected void serializeElements(UIContributionContainer value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Each entry is read back through the GuideContributionInstance processor of
        // UIContributionContainerDeserializer.
        serializeChildrenIterable(value.getGuideContribution(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
