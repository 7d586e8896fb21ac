/*
 * Reads one validation value element into a ValidationValue with content, localizable description
 * and current-date-time flag. How the content is read depends on the validation and data type of
 * the parent validation deserializer, which must be set before attributes are read. Values are
 * collected as named properties and combined into the result object at the end. When a legacy
 * translation resolver is registered, localizable properties are built from raw attribute text
 * under generated keys instead.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Localizable;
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

public class ValidationValueDeserializer extends AbstractPropDeserializer<ValidationValue> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ValidationValue> {
        public ValidationValueDeserializer createDeserializer() {
            return new ValidationValueDeserializer();
        }
    }   
    
    /**
     * Supplies validation and data type; stays null until setParentDeserializer is called.
     */
    private DataNodeValidationDeserializer mParentDeserializer;
    
    public ValidationValueDeserializer() {
        super("ValidationValue");
    }
    
    public void setParentDeserializer(DataNodeValidationDeserializer parentDeserializer) {
        mParentDeserializer = parentDeserializer;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext modelContext) throws SerializationException {
        super.deserializeAttributes(input, modelContext);
        
        ValidationValueConverter converter = new ValidationValueConverter(mParentDeserializer.getValidationType(), mParentDeserializer.getDataType());

        // Text lists and patterns take the localizable path so that the legacy resolver can apply;
        // all other types go through ValidationValueConverter.
        if (mParentDeserializer.getValidationType() == DataNodeValidation.ValidationType.LIST && mParentDeserializer.getDataType() == DataType.TEXT) {
            setLocalizableProp(input, "Value", "content", "__VAL_LI_VALUE__");
        } else if (mParentDeserializer.getValidationType() == DataNodeValidation.ValidationType.PATTERN) {
            setLocalizableProp(input, "Value", "content", "__VALIDATION_TEXT_PATTERN__");
        } else {
            setProp("Value", converter.deconvert("content", input));
        }
        
        setLocalizableProp(input, "Description", "description", "__VAL_LI_DESC__");

        Boolean currentDateTime = new BooleanConverter().deconvert(input.getAttributeValue("currentDateTime"));
        // A true currentDateTime flag replaces any Value read above with the marker object; a
        // missing or false flag keeps it.
        if (currentDateTime != null && currentDateTime) {
            setProp("Value", new DataNodeValidation.CurrentDateTimeValue());
        }
    }

    private void setLocalizableProp(Input input, String property, String xmlProperty, String localizableProperty) throws SerializationException {
        if (ContextRegistry.getInstance().get(LegacyTranslationResolver.class) != null) {
            String id = input.getAttributeValue("valId");
            // The key is the prefix followed by the valId attribute, e.g. "__VAL_LI_DESC__" with
            // valId "7" gives "__VAL_LI_DESC__7"; without valId the prefix stands alone.
            setProp(property, LegacyTranslationResolver.createMetadataLocalizable(localizableProperty+(id!=null ? id : ""), input.getAttributeValue(xmlProperty)));
        } else {
            setProp(property, new LocalizableConverter().deconvert(xmlProperty, input));
        }
    }

    @Override
    protected ValidationValue createDeserializedObject() {
        // The cast holds because Description is only set through setLocalizableProp.
        return new ValidationValue(getProp("Value"), (Localizable)getProp("Description"));
    }
}
