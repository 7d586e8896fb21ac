/*
 * Rebuilds a DataNodeValidation from its element. Attributes give the node path, validation type,
 * operator, empty-value flag, dialog field and label. A Values wrapper collects its Value children
 * into mValues, ErrorMessage and Script children fill their props, and createDeserializedObject
 * builds the validation from the props. Whether a LegacyTranslationResolver is registered in
 * ContextRegistry decides how the label and error message are read: as plain strings wrapped into
 * metadata Localizables, or as Localizables directly. The instance also exposes the validation
 * type and a data type to the ValidationValueElementProcessor, which receives this deserializer.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.AbstractDataNodeDefDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;

public class DataNodeValidationDeserializer extends AbstractPropDeserializer<DataNodeValidation> {
  /**
   * Holds the collected Value children; it is cleared at the start of every deserialize call, and
   * the list itself, not a copy, is stored as the Values prop.
   */
  private List<ValidationValue> mValues = new ArrayList<ValidationValue>();

  /**
   * Set through setParentDeserializer; getDataType falls back to it only when no subtype data type
   * was set.
   */
  private AbstractDataNodeDefDeserializer mParentDeserializer;
  private DataNodeValidation.ValidationType mValidationType;
  private DataType mSubtypeDataType;

  public DataNodeValidationDeserializer() {
    super("DataNodeValidation");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    setProp("DataNodePath", input.getAttributeValue("datamodel-node-name"));

    // Kept in a field as well as a prop so getValidationType can report it during deserialization,
    // not only through the built object.
    mValidationType = new ValidationTypeConverter().deconvert(input.getAttributeValue("validation-type"));
    setProp("ValidationType", mValidationType);
    // ValidationOperatorConverter maps a missing or empty operator to ANY and throws
    // SerializationException for an unknown name.
    setProp("ValidationOperator", new ValidationOperatorConverter().deconvert(input.getAttributeValue("operator")));
    setProp("EmptyValueAllowed", new BooleanConverter().deconvert(input.getAttributeValue("allow-empty-value")));
    // An empty dialog-field attribute gives null.
    setProp("DialogField", new DataNodeFieldTypeConverter().deconvert(input.getAttributeValue("dialog-field")));

    // With a LegacyTranslationResolver registered, the label attribute is a plain string wrapped
    // under the __VALIDATION_LABEL__ key; otherwise LocalizableConverter reads the label from the
    // input.
    if (ContextRegistry.getInstance().get(LegacyTranslationResolver.class) != null) {
      setProp("Label",
              LegacyTranslationResolver.createMetadataLocalizable("__VALIDATION_LABEL__", input.getAttributeValue("label")));
    } else {
      setProp("Label", new LocalizableConverter().deconvert("label", input));
    }
  }

  @Override
  public DataNodeValidation deserialize(Input input, DeserializerContext context) throws SerializationException {
    // The reset comes before delegating so that Value children from an earlier element parsed by
    // this instance do not carry over.
    mValues.clear();

    return super.deserialize(input, context);
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    // The Values wrapper yields no object of its own (Void). Its Value children are added to
    // mValues one by one, and when the wrapper completes the whole list is stored as the Values
    // prop.
    registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Values") {
      @Override
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ValidationValueElementProcessor("Value",
                DataNodeValidationDeserializer.this) {
          public void processDeserializedChild(ValidationValue child) {
            DataNodeValidationDeserializer.this.mValues.add(child);
          }
        });
      }

      public void processDeserializedChild(Void child) {
        // Without a Values wrapper element this never runs, so Values stays unset and
        // createDeserializedObject passes whatever getProp returns for a missing key.
        DataNodeValidationDeserializer.this.setProp("Values", DataNodeValidationDeserializer.this.mValues);
        super.processDeserializedChild(child);
      }
    });

    // The ErrorMessage processor is chosen when processors are initialised, by the same registry
    // check as the label. Legacy content is read as a String and wrapped under
    // __VALIDATION_ERROR_MESSAGE__.
    if (ContextRegistry.getInstance().get(LegacyTranslationResolver.class) != null) {
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("ErrorMessage", String.class) {
        public void processDeserializedChild(String child) throws SerializationException {
          DataNodeValidationDeserializer.this.setProp("ErrorMessage",
                  LegacyTranslationResolver.createMetadataLocalizable("__VALIDATION_ERROR_MESSAGE__", child));
        }
      });
    } else {
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Localizable>("ErrorMessage", Localizable.class) {
        public void processDeserializedChild(Localizable child) throws SerializationException {
          DataNodeValidationDeserializer.this.setProp("ErrorMessage", child);
        }
      });
    }

    // This is de.dorrevia.mtext.tonic.data.Script, not the script.conf Script handled by
    // ScriptDeserializer.
    registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Script>("Script", Script.class) {
      public void processDeserializedChild(Script child) throws SerializationException {
        DataNodeValidationDeserializer.this.setProp("ScriptObject", child);
      }
    });
  }

  @Override
  protected DataNodeValidation createDeserializedObject() {
    // Unchecked cast: Values is the mValues list stored by the wrapper processor.
    List<ValidationValue> list = (List<ValidationValue>)getProp("Values");

    return new DataNodeValidation(
        (DataNodeValidation.ValidationType)getProp("ValidationType"),
        (DataNodeValidation.ValidationOperator)getProp("ValidationOperator"),
        list,
        (Boolean)getProp("EmptyValueAllowed"),
        (DataNodeValidation.DataNodeFieldType)getProp("DialogField"),
        (Localizable)getProp("Label"),
        (String)getProp("DataNodePath"),
        (Localizable)getProp("ErrorMessage"),
        (Script)getProp("ScriptObject")
    );
  }

  public DataNodeValidation.ValidationType getValidationType() {
    return mValidationType;
  }

  /**
   * Prefers the subtype data type; if none was set, mParentDeserializer must be non-null or this
   * throws NullPointerException.
   */
  public DataType getDataType() {
    return mSubtypeDataType != null
        ? mSubtypeDataType
        : mParentDeserializer.getDataType();
  }

  public void setParentDeserializer(AbstractDataNodeDefDeserializer parentDeserializer) {
    mParentDeserializer = parentDeserializer;
  }

  /**
   * Overrides the parent's data type in getDataType; passing null restores the fallback.
   */
  public void setSubtypeDataType(DataType subtypeDataType) {
    mSubtypeDataType = subtypeDataType;
  }


  public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNodeValidation> {
    public DataNodeValidationDeserializer createDeserializer() {
      return new DataNodeValidationDeserializer();
    }
  }
}
