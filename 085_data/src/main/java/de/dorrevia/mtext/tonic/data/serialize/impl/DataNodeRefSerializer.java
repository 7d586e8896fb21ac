/*
 * Writes a DataNodeRef as a DataNodeRef element. It writes the handle, loop flag, name and value
 * description as attributes and any Provisioning as a child element. The Script held as the node's
 * serialized ref is merged into this same element at the attribute, text and element stages
 * through the adopted hooks. OVERRIDE_RULES steers that merge, and DataNodeRefDeserializer reuses
 * it to read the Script back.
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

public class DataNodeRefSerializer extends AbstractSerializer<DataNodeRef> {

    @SuppressWarnings("WeakerAccess")
    public static class Factory implements SerializerFactory<DataNodeRef> {
        @Override
        public DataNodeRefSerializer createSerializer() {
            return new DataNodeRefSerializer();
        }
    }

    public DataNodeRefSerializer() {
        super("DataNodeRef");
    }

    /**
     * A single class rule is defined here: for Script values, an override rule named script tied
     * to a ref attribute. The field is package-visible so the deserializer can return this exact
     * instance.
     */
    static final OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(Script.class,
            new OverrideRule("script",
                    new Attribute("ref"))));

    @Override
    protected OverrideRules getOverrideRules() { return OVERRIDE_RULES; }

    @Override
    protected void serializeAttributes(DataNodeRef value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeAttributes(value, output, ctx);
        // The handle is always written, unlike loopNode, which appears only when true.
        serializeAttribute("handle", new DataNodeHandleConverter(), value.getHandle(), output);
        if (value.isLoopNode()) {
            serializeAttribute("loopNode", new BooleanConverter(), value.isLoopNode(), output);
        }
        serializeAttribute("name", value.getName(), output);
        // valueDescription goes out as a multi-attribute through LocalizableConverter, so one
        // value may occupy several attributes.
        serializeMultiAttribute("valueDescription", new LocalizableConverter(), value.getValueDescription(), output);

        // The serialized Script adds its attributes after the node's own, so its ref-mapped
        // attributes sit on the DataNodeRef element itself.
        serializeAdoptedAttributes(value.getSerializedRef(), output, ctx);
    }

    @Override
    protected void serializeElementText(DataNodeRef value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeElementText(value, output, ctx);
        // Element text from the serialized Script is appended after any text the superclass
        // writes.
        serializeAdoptedElementText(value.getSerializedRef(), output, ctx);
    }

    @Override
    protected void serializeElements(DataNodeRef value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeElements(value, output, ctx);
        serializeElement("Provisioning", value.getProvisioning(), output, ctx);
        // Adopted elements of the Script follow Provisioning, so Provisioning stays the first
        // child this class adds.
        serializeAdoptedElements(value.getSerializedRef(), output, ctx);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
