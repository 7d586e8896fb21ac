/*
 * Writes a DataNodeValidation as an element in the tonic dom namespace, as the counterpart of
 * DataNodeValidationDeserializer. Attribute names and converters match the ones read there, the
 * label goes through LocalizableConverter, and the elements Values, ErrorMessage and Script follow
 * in that order. Each Value is written by a ValidationValueSerializer looked up from
 * SerializerRegistry and given this serializer as parent, through which getValidationType is
 * reachable.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class DataNodeValidationSerializer extends AbstractSerializer<DataNodeValidation> {
  /**
   * Set during serializeAttributes and kept on the instance between calls, so it describes the
   * current validation only once its attributes have been written.
   */
  private DataNodeValidation.ValidationType mValidationType;

  public DataNodeValidationSerializer() {
    super("DataNodeValidation");
  }

  protected void serializeAttributes(DataNodeValidation value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    serializeAttribute("datamodel-node-name", value.getDataNodePath(), output);

    mValidationType = value.getValidationType();
    serializeAttribute("validation-type", new ValidationTypeConverter(), value.getValidationType(), output);
    serializeAttribute("operator", new ValidationOperatorConverter(), value.getValidationOperator(), output);
    // The primitive flag is boxed, and the raw Converter cast passes BooleanConverter to
    // serializeAttribute without generic checks.
    serializeAttribute("allow-empty-value", (Converter)new BooleanConverter(), Boolean.valueOf(value.isEmptyValueAllowed()), output);
    serializeAttribute("dialog-field", new DataNodeFieldTypeConverter(), value.getDialogField(), output);
    // The label is written through LocalizableConverter, matching the deserializer's non-legacy
    // read path.
    new LocalizableConverter().convert("label", value.getLabel(), output);
  }

  protected void serializeElements(DataNodeValidation value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    serializeValidationValues("Values", value.getValidationValues(), output, context);
    serializeElement("ErrorMessage", value.getErrorMessage(), output, context);
    serializeElement("Script", value.getScriptObject(), output, context);
  }

  /**
   * Always writes the wrapper element, even for an empty iterable, and then one Value element per
   * child that shouldSerializeChild accepts. validationValues must not be null because it is
   * iterated directly.
   */
  private void serializeValidationValues(String propertyName, Iterable<ValidationValue> validationValues, Output output, SerializerContext context) throws SerializationException {
    output.writeStartElement(propertyName);
    for (ValidationValue child : validationValues) {
      if (shouldSerializeChild(child, context)) {
        // The serializer is looked up for each child and given this as its parent before it is
        // used.
        ValidationValueSerializer serializer = (ValidationValueSerializer)SerializerRegistry.getInstance().needSerializer(ValidationValue.class);
        serializer.setParentSerializer(this);
        // Each child is written under the fixed name Value with ContentType.TEXT, the element name
        // the deserializer's ValidationValueElementProcessor is registered for.
        callElementSerializer("Value", child, output, context, serializer, ContentType.TEXT);
      }
    }

    output.writeEndElement();
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

  public DataNodeValidation.ValidationType getValidationType() {
    return mValidationType;
  }

  public static class Factory implements SerializerFactory<DataNodeValidation> {
    public DataNodeValidationSerializer createSerializer() {
      return new DataNodeValidationSerializer();
    }
  }
}
