/*
 * Writes a Target as a "Target" element. Each override calls the superclass first, so inherited
 * attributes and elements come before the Target-specific ones. Two attributes are optional:
 * outputPaging is written only when it is not UNKNOWN, and computeAllData only when it is true.
 * All other attributes are written unconditionally. Child elements follow a fixed order:
 * VisibleIf, ForEach, Replacements, Copies, and then the parameters.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.OutputPagingConverter;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TargetSerializer extends AbstractSerializer<Target> {

    public static class Factory implements SerializerFactory<Target> {

        public TargetSerializer createSerializer() {
            return new TargetSerializer();
        }
    }

    public TargetSerializer() {
        super("Target");
    }

    @Override
    protected void serializeAttributes(Target value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("instanceIdExpression", value.getInstanceIdExpression(), output);
        serializeAttribute("medium", value.getMedium(), output);
        // The check is done by identity against UNKNOWN. For example, a Target whose paging is
        // UNKNOWN produces no outputPaging attribute at all, while any other value is converted to
        // text by OutputPagingConverter.
        if(value.getOutputPaging() != OutputPaging.UNKNOWN) {
            serializeAttribute("outputPaging", new OutputPagingConverter(), value.getOutputPaging(), output);
        }
        // A false value produces no attribute; only true is converted by BooleanConverter and
        // written.
        if(value.isComputeAllData()) {
            serializeAttribute("computeAllData", new BooleanConverter(), value.isComputeAllData(), output);
        }
    }

    @Override
    protected void serializeElements(Target value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("VisibleIf", value.getVisibleIfScript(), output, context);
        serializeElement("ForEach", value.getForEach(), output, context);
        // The replacements are written as an iterable under the named "Replacements" element.
        serializeIterable("Replacements", value.getReplacements(), output, context);
        serializeElement("Copies", value.getCopiesScript(), output, context);
        // Parameters are written directly as children of Target, with no named wrapper, after
        // Copies.
        serializeChildrenIterable(value.getParameters(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
