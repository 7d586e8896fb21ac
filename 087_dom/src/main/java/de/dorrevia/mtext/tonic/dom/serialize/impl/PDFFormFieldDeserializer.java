/*
 * Reads a PDFFormField element by collecting named props while parsing, then building the field
 * from them at the end. The name attribute is stored as prop Name. A Script adopted into the
 * element is stored as prop ValueScript. This mirrors PDFFormFieldSerializer, which spreads the
 * value script's attributes, text and elements into the field's own element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PDFFormFieldDeserializer extends AbstractPropDeserializer<PDFFormField> {

    public static class Factory implements DeserializerFactory<PDFFormField> {

        public PDFFormFieldDeserializer createDeserializer() {
            return new PDFFormFieldDeserializer();
        }
    }

    public PDFFormFieldDeserializer() {
        super("PDFFormField");
    }

    @Override
    protected void deserializeAttributes(Input in, DeserializerContext serContext) throws SerializationException {
        super.deserializeAttributes(in, serContext);
        // In the markup the attribute is lowercase name, but it is stored under Name, the key that
        // createDeserializedObject reads.
        setProp("Name", in.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adoptedValue) throws SerializationException {
                setProp("ValueScript", adoptedValue);
            }
        });
    }

    @Override
    protected PDFFormField createDeserializedObject() {
        // Both props are read back by the keys set above, so a key renamed on only one side breaks
        // the link between parsing and construction.
        return new PDFFormField(this.<String>getProp("Name"),
                this.<Script>getProp("ValueScript"));
    }
}
