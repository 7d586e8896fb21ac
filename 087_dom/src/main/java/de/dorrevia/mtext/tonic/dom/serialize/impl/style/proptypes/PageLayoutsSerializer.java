/*
 * Writes a PageLayouts as a "PageLayouts" element with a parentRef attribute and a nested element
 * for each of First, Front, Back and DefaultPageLayout. Each nested layout uses the same pairing
 * of element name to getter that PageLayoutsDeserializer uses to route it back into its builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * A serializer for PageLayouts objects.
 */
public class PageLayoutsSerializer extends AbstractSerializer<PageLayouts> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PageLayouts> {

        @Override
        public PageLayoutsSerializer createSerializer() {
            return new PageLayoutsSerializer();
        }

    }

    public PageLayoutsSerializer() {
        super("PageLayouts");
    }

    /**
     * @see AbstractSerializer#serializeAttributes(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeAttributes(PageLayouts value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // parentRef is written as a plain string attribute, the form PageLayoutsDeserializer
        // reads.
        serializeAttribute("parentRef", value.getParentRef(), output);
    }

    /**
     * @see AbstractSerializer#serializeElements(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeElements(PageLayouts value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The call order here sets the order of children in the output. The deserializer routes
        // them by name, not by position.
        serializeElement("First", value.getLocalFirst(), output, context);
        serializeElement("Front", value.getLocalFront(), output, context);
        serializeElement("Back", value.getLocalBack(), output, context);
        // getLocalDefault is written under DefaultPageLayout, the name its deserializer processor
        // expects.
        serializeElement("DefaultPageLayout", value.getLocalDefault(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
