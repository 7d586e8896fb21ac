/*
 * Writes a Target as a Target element, with medium and instanceId as attributes and its contents
 * as child elements. Parameters, document references and replacements are each written as an
 * iterable under its wrapper element. Copies is written as a single element. These names are the
 * ones TargetDeserializer registers processors for, so renaming one side without the other breaks
 * that pairing.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Target;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TargetSerializer extends AbstractSerializer<Target> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected void serializeAttributes(Target object, Output out, SerializerContext context)
            throws SerializationException {
        // medium and instanceId are written without a converter, and TargetDeserializer reads them
        // back as raw strings.
        super.serializeAttributes(object, out, context);

        serializeAttribute("medium", object.getMedium(), out);
        serializeAttribute("instanceId", object.getInstanceId(), out);
    }

    @Override
    protected void serializeElements(Target object, Output out, SerializerContext context)
            throws SerializationException {
        // Inherited elements come first. After them come the three wrapped lists and then Copies,
        // in the order of the calls below.
        super.serializeElements(object, out, context);

        // <Parameters>
        serializeIterable("Parameters", object.getParameters(), out, context);

        // <DocumentReferences>
        serializeIterable("DocumentReferences", object.getDocumentReferences(), out, context);

        // <Replacements>
        serializeIterable("Replacements", object.getReplacements(), out, context);

        // <Copies>
        serializeElement("Copies", object.getCopies(), out, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace string the other serializers in this package return.
        return "urn:dorrevia:oms:input-descriptor";
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements SerializerFactory<Target> {

        @Override
        public TargetSerializer createSerializer() {
            return new TargetSerializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public TargetSerializer() {
        // The element name must stay equal to the one TargetDeserializer passes to its super
        // constructor.
        super("Target");
    }
}
