/*
 * Child processor for DataNodeValidation elements. It hands the owning data-node definition
 * deserializer to each DataNodeValidationDeserializer it creates, so that deserializer's
 * getDataType can fall back to the parent's data type.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.serialize.impl.AbstractDataNodeDefDeserializer;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ValidationElementProcessor extends AbstractDeserializer.ChildElementProcessor<DataNodeValidation> {
  private AbstractDataNodeDefDeserializer mParentDeserializer;

  public ValidationElementProcessor(String elementName, AbstractDataNodeDefDeserializer parentDeserializer) {
    super(elementName, DataNodeValidation.class);
    
    mParentDeserializer = parentDeserializer;
  }

  @Override
  public Deserializer<DataNodeValidation> createDeserializer(DeserializerContext context)
      throws SerializationException {
    // The cast requires the deserializer created for DataNodeValidation to be a
    // DataNodeValidationDeserializer; any other registration fails with ClassCastException.
    DataNodeValidationDeserializer deserializer =
        (DataNodeValidationDeserializer)super.createDeserializer(context);

    deserializer.setParentDeserializer(mParentDeserializer);

    return deserializer;
  }
}
