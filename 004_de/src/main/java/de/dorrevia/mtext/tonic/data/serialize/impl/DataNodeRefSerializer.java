/*
 * Writes a DataNodeRef as a DataNodeRef element in the tonic dom namespace. A Script held as the
 * serialized ref is not written as a separate child but merged into this element: its attributes,
 * element text and elements are each emitted at the matching stage, after the node's own content.
 * OVERRIDE_RULES shapes that Script and is shared with DataNodeRefDeserializer.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class DataNodeRefSerializer extends AbstractSerializer<DataNodeRef>
{
    public DataNodeRefSerializer() {
        super("DataNodeRef");
    }

    public static class Factory implements SerializerFactory<DataNodeRef>
    {
        @Override
        public DataNodeRefSerializer createSerializer()
        {
            return new DataNodeRefSerializer();
        }
    }

    /**
     * Holds one rule, for Script, pairing script with an attribute named ref. It is
     * package-private so DataNodeRefDeserializer can return the same rules.
     */
    final static OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(Script.class, new OverrideRule("script", new Attribute("ref"))));

    @Override
    protected OverrideRules getOverrideRules() {
        return OVERRIDE_RULES;
    }

    @Override
    protected void serializeAttributes(DataNodeRef value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("handle", new DataNodeHandleConverter(), value.getHandle(), output);
        // loopNode is written only when true, while handle, name and value description are always
        // passed to the writer.
        if (value.isLoopNode())
            serializeAttribute("loopNode", new BooleanConverter(), value.isLoopNode(), output);
        serializeAttribute("name", value.getName(), output);
        serializeMultiAttribute("valueDescription", new LocalizableConverter(), value.getValueDescription(), output);

        // The adopted attributes follow the node's own, so they land on the same DataNodeRef
        // element.
        serializeAdoptedAttributes(value.getSerializedRef(), output, context);
    }

    @Override
    protected void serializeElementText(DataNodeRef value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);

        // The Script's element text is added after any text the base class writes.
        serializeAdoptedElementText(value.getSerializedRef(), output, context);
    }

    @Override
    protected void serializeElements(DataNodeRef value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        serializeElement("Provisioning", value.getProvisioning(), output, context);
        // Provisioning is written before the adopted Script elements, so the Script's elements
        // appear last inside the element.
        serializeAdoptedElements(value.getSerializedRef(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
