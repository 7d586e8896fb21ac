/*
 * Rebuilds a PDFFormFieldMapping from its PDFFormField child elements. Each child is deserialized
 * and appended to the Fields prop, and the collected values are passed to the mapping's
 * constructor. The child name PDFFormField matches the element name that PDFFormFieldSerializer
 * writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link PDFFormFieldMapping}
 */
public class PDFFormFieldMappingDeserializer extends AbstractPropDeserializer<PDFFormFieldMapping> {

    public static class Factory implements DeserializerFactory<PDFFormFieldMapping> {
        public PDFFormFieldMappingDeserializer createDeserializer() {
            return new PDFFormFieldMappingDeserializer();
        }
    }

    public PDFFormFieldMappingDeserializer() {
        super("PDFFormFieldMapping");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<PDFFormField>("PDFFormField", PDFFormField.class) {
            @Override
            public void processDeserializedChild(PDFFormField processedChild) throws SerializationException {
                // This uses addProp rather than setProp, so several field children accumulate
                // under one key instead of replacing each other.
                PDFFormFieldMappingDeserializer.this.addProp("Fields", processedChild);
            }
        });
    }

    @Override
    protected PDFFormFieldMapping createDeserializedObject() {
        return new PDFFormFieldMapping(this.<Iterable<PDFFormField>>getProp("Fields"));
    }
}
