/*
 * Writes a PDFFormField as a PDFFormField element whose name goes into the name attribute. Its
 * value script is adopted: the script's own attributes, text and child elements are written
 * straight into the field element, not under a child element of their own. Each of the three hook
 * methods adds its share of the script after the base class's output for that part.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link de.dorrevia.mtext.tonic.dom.PDFFormField}
 */
public class PDFFormFieldSerializer extends AbstractSerializer<PDFFormField> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PDFFormField> {
        public PDFFormFieldSerializer createSerializer() {
            return new PDFFormFieldSerializer();
        }
    }

    public PDFFormFieldSerializer() {
        super("PDFFormField");
    }

    @Override
    protected void serializeAttributes(PDFFormField elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeAttributes(elem, out, serContext);
        serializeAttribute("name", elem.getName(), out);
        // PDFFormFieldDeserializer gets this script back through its adopted processor, not from a
        // child element.
        serializeAdoptedAttributes(elem.getValueScript(), out, serContext);
    }

    @Override
    protected void serializeElementText(PDFFormField elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElementText(elem, out, serContext);
        serializeAdoptedElementText(elem.getValueScript(), out, serContext);
    }

    @Override
    protected void serializeElements(PDFFormField elem, Output out, SerializerContext serContext) throws SerializationException {
        super.serializeElements(elem, out, serContext);
        serializeAdoptedElements(elem.getValueScript(), out, serContext);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
