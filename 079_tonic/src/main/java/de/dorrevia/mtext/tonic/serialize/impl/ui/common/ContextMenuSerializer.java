/*
 * Writes a ContextMenu: base class elements first, then the items of getChildren through
 * serializeChildrenIterable.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.ContextMenu;

/**
 * Serializer for a {@link ContextMenu} object with type key name "ContextMenu".<br/>
 * <pre>
 * {@code
 *  <ContextMenu xml:id="sampleId">
 *      <Actions>
 *          <Action xml:id="sampleId" actionCode="my_module.sampleAction" />
 *          <ComplexAction xml:id="sampleId" actionCode="my_module.sampleAction" />
 *      </Actions>
 *</ContextMenu>
 * }
 * </pre>
 */
public class ContextMenuSerializer extends UIElementContainerSerializer<ContextMenu> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ContextMenu> {
        /**
         * Returns a new serializer on every call.
         */
        @Override
        public ContextMenuSerializer createSerializer() {
            return new ContextMenuSerializer();
        }
    }

    public ContextMenuSerializer() {
        super("ContextMenu");
    }

    @Override
    protected void serializeElements(ContextMenu value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        // The children follow whatever the base class writes, so they are the last content this
        // method adds to the element.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace URN that the other UI serializers here return.
        return "urn:dorrevia:mtext:tonic:ui";
    }

}
