/*
 * Creates deserializers for a validation value child element and links each one to the validation
 * deserializer that owns it, so the child can read the parent's validation and data type.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ValidationValueElementProcessor extends AbstractDeserializer.ChildElementProcessor<ValidationValue> {
    private DataNodeValidationDeserializer mParentDeserializer;
    
    public ValidationValueElementProcessor(String nodeName, DataNodeValidationDeserializer parentDeserializer) {
        super(nodeName, ValidationValue.class);
        mParentDeserializer = parentDeserializer;
    }
    
    @Override
    public Deserializer<ValidationValue> createDeserializer(DeserializerContext modelContext)
            throws SerializationException {
        // The cast requires that the base class produce a ValidationValueDeserializer; the parent
        // link must be set here before it reads attributes.
        ValidationValueDeserializer deserializer = (ValidationValueDeserializer)super.createDeserializer(modelContext);
        deserializer.setParentDeserializer(mParentDeserializer);
        return deserializer;
    }
}
