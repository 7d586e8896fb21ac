/*
 * Writes a UIContribution as an element in the tonic dom namespace, with its guide-area and
 * input-area items as child collections named GuideArea and InputArea, the names
 * UIContributionDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class UIContributionSerializer extends AbstractSerializer<UIContribution> {

    public static class Factory implements AbstractSerializer.SerializerFactory<UIContribution> {

        @Override
        public UIContributionSerializer createSerializer() {
            return new UIContributionSerializer();
        }

    }

    public UIContributionSerializer() {
        super("UIContribution");
    }

    @Override
    protected void serializeElements(UIContribution value, Output output, SerializerContext context)
            throws SerializationException {
        // Base-class elements are written first, then GuideArea before InputArea; keep this order
        // and these names in step with the deserializer.
        super.serializeElements(value, output, context);
        serializeIterable("GuideArea", value.getGuideArea(), output, context);
        serializeIterable("InputArea", value.getInputArea(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
