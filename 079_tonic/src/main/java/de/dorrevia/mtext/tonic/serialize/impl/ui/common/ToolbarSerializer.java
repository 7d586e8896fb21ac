/*
 * Writes a Toolbar as a Toolbar element in the UI namespace: first the inherited optional and name
 * attributes, then one child element for each entry of getChildren.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;

public class ToolbarSerializer extends UIElementContainerSerializer<Toolbar> {
    public static class Factory implements AbstractSerializer.SerializerFactory<Toolbar> {
        @Override
        public ToolbarSerializer createSerializer() {
            return new ToolbarSerializer();
        }
    }

    public ToolbarSerializer() {
        super("Toolbar");
    }

    @Override
    protected void serializeElements(Toolbar value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Children are written directly under the Toolbar element, with no wrapper.
        // ToolbarDeserializer reads this layout through processors registered directly for Action
        // and ComplexAction.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
