/*
 * Reads a DataNodeValidation element into a validation object in two stages: deserializeAttributes
 * and the child processors registered in initChildElementProcessors store named props, and
 * createDeserializedObject then builds the object from those props. Whether the label and error
 * message are read as plain text or as localizable markup depends on whether a
 * LegacyTranslationResolver is registered in the ContextRegistry. In the first case the plain text
 * is wrapped as a metadata localizable under a fixed key. The list of Value children is collected
 * in a field that each deserialize call clears. The validation type and an effective data type are
 * exposed through getters, and the Value processor is given this deserializer.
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
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;

public class DataNodeValidationDeserializer extends AbstractPropDeserializer<DataNodeValidation>
{
    public static class Factory implements DeserializerFactory<DataNodeValidation>
    {
        @Override
        public DataNodeValidationDeserializer createDeserializer()
        {
            return new DataNodeValidationDeserializer();
        }
    }

    /**
     * Set while reading attributes and kept after deserialize returns. It stays null until the
     * first element's attributes have been read.
     */
    private DataNodeValidation.ValidationType mValidationType;
    /**
     * The same list instance is handed to setProp as the Values prop every time, so it is reused
     * across elements rather than replaced.
     */
    private List<ValidationValue> mValues = new ArrayList<>();
    /**
     * Must be set before getDataType is called unless a subtype data type is set, otherwise
     * getDataType dereferences null.
     */
    private AbstractDataNodeDefDeserializer mParentDeserializer;
    private DataType mSubtypeDataType;

    public DataNodeValidationDeserializer()
    {
        super("DataNodeValidation");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The XML attribute datamodel-node-name is stored as the DataNodePath prop and later
        // passed to the constructor as the node path string.
        setProp("DataNodePath", input.getAttributeValue("datamodel-node-name"));

        // Kept in a field as well as in the prop so getValidationType can return it without going
        // through the prop store.
        mValidationType = new ValidationTypeConverter().deconvert(input.getAttributeValue("validation-type"));
        setProp("ValidationType", mValidationType);

        setProp("ValidationOperator", new ValidationOperatorConverter().deconvert(input.getAttributeValue("operator")));
        setProp("EmptyValueAllowed", new BooleanConverter().deconvert(input.getAttributeValue("allow-empty-value")));
        setProp("DialogField", new DataNodeFieldTypeConverter().deconvert(input.getAttributeValue("dialog-field")));

        // The legacy path reads only the single label attribute and wraps it under a fixed
        // metadata key. Otherwise LocalizableConverter reads the label localizable from the input.
        if (ContextRegistry.getInstance().get(LegacyTranslationResolver.class) != null)
        {
            setProp("Label",
                LegacyTranslationResolver.createMetadataLocalizable("__VALIDATION_LABEL__", input.getAttributeValue("label")));
        } else
        {
            setProp("Label", new LocalizableConverter().deconvert("label", input));
        }
    }

    @Override
    public DataNodeValidation deserialize(Input input, DeserializerContext context) throws SerializationException
    {
        // Without this clear, a second element read by the same instance would append its values
        // to those of the previous element.
        mValues.clear();
        return super.deserialize(input, context);
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Each Value child inside the Values wrapper is appended to mValues, and the Values prop
        // is set only when the wrapper element itself completes. With no Values element the prop
        // is never set here.
        registerChildElementProcessor(new WrapperChildElementProcessor("Values")
        {
            @Override
            protected void initChildElementProcessors()
            {
                // The Value processor receives this deserializer as its outer context, not the
                // wrapper processor.
                registerChildElementProcessor(new ValidationValueElementProcessor("Value", DataNodeValidationDeserializer.this)
                {
                    @Override
                    public void processDeserializedChild(ValidationValue child)
                    {
                        mValues.add(child);
                    }
                });
            }

            @Override
            public void processDeserializedChild(Void child)
            {
                setProp("Values", mValues);
                super.processDeserializedChild(child);
            }
        });

        // The same registry check as for the label, made once when the processors are registered.
        // Legacy files carry the error message as a plain string, while others carry a Localizable
        // element.
        if (ContextRegistry.getInstance().get(LegacyTranslationResolver.class) != null)
        {
            registerChildElementProcessor(new ChildElementProcessor<String>("ErrorMessage", String.class)
            {
                @Override
                public void processDeserializedChild(String child) throws SerializationException
                {
                    setProp("ErrorMessage", LegacyTranslationResolver.createMetadataLocalizable("__VALIDATION_ERROR_MESSAGE__", child));
                }
            });
        } else
        {
            registerChildElementProcessor(new ChildElementProcessor<Localizable>("ErrorMessage", Localizable.class)
            {
                @Override
                public void processDeserializedChild(Localizable child) throws SerializationException
                {
                    setProp("ErrorMessage", child);
                }
            });
        }

        registerChildElementProcessor(new ChildElementProcessor<Script>("Script", Script.class)
        {
            @Override
            public void processDeserializedChild(Script child) throws SerializationException
            {
                // The Script child is stored under the prop name ScriptObject, which
                // createDeserializedObject reads back.
                setProp("ScriptObject", child);
            }
        });
    }

    @Override
    protected DataNodeValidation createDeserializedObject()
    {
        List<ValidationValue> list = (List<ValidationValue>) getProp("Values");

        // The argument order must match the DataNodeValidation constructor. EmptyValueAllowed is
        // boxed and can be null if BooleanConverter returned null.
        return new DataNodeValidation((DataNodeValidation.ValidationType) getProp("ValidationType"),
            (DataNodeValidation.ValidationOperator) getProp("ValidationOperator"),
            list,
            (Boolean) getProp("EmptyValueAllowed"),
            (DataNodeValidation.DataNodeFieldType) getProp("DialogField"),
            (Localizable) getProp("Label"),
            (String) getProp("DataNodePath"),
            (Localizable) getProp("ErrorMessage"),
            (Script) getProp("ScriptObject"));
    }

    public DataNodeValidation.ValidationType getValidationType()
    {
        return mValidationType;
    }

    /**
     * Returns the subtype data type if one is set, otherwise the data type of the parent data node.
     * @return the data type of the validation value, respectively the subtype data type
     */
    public DataType getDataType()
    {
        return mSubtypeDataType != null ? mSubtypeDataType : mParentDeserializer.getDataType();
    }

    public void setParentDeserializer(AbstractDataNodeDefDeserializer parentDeserializer)
    {
        mParentDeserializer = parentDeserializer;
    }

    /**
     * A non-null subtype overrides the parent's data type in getDataType, and passing null makes
     * getDataType fall back to the parent deserializer again.
     */
    public void setSubtypeDataType(DataType subtypeDataType)
    {
        mSubtypeDataType = subtypeDataType;
    }
}
