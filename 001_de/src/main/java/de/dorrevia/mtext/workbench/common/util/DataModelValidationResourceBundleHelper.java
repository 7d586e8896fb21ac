/*
 * Reads and writes the translatable texts of a data model node's validation: its label, error
 * message, text pattern, and the values and descriptions of list items. The fields
 * mCurrentValueKey and mCurrentValidationValue act as a cursor that picks which text is meant.
 * Each public accessor sets them first and then calls the inherited getValueDesc, setValue or
 * getFreeTranslationResourceKey. The overrides getDefaultLanguageValue, setDefaultLanguageValue
 * and getValueKey read that same cursor, so calls on one instance must not interleave.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

import java.util.Locale;

public class DataModelValidationResourceBundleHelper extends DataModelResourceBundleHelper
{
    /**
     * Key that picks the validation text being read or written. It is either one of the fixed
     * marker keys, a marker key with a list-item ID appended, or a raw value's string form set by
     * getDisplayText.
     */
    String mCurrentValueKey;
    private DataModelNodeValidation.ValidationValue mCurrentValidationValue;

    public DataModelValidationResourceBundleHelper(IDataModelNodeHolder instance, Locale locale)
    {
        super(instance, locale);
    }

    public DataModelValidationResourceBundleHelper(DataNodeSubtype subtype, Object locale)
    {
        super(subtype, locale);
    }

    @Override
    public void setDefaultLanguageValue(String value)
    {
        InternationalLabel val = new InternationalLabel(value);
        // Stores the label's default value in the field the current key names. The list-item
        // branches do nothing when no current validation value is set. A key with an ID suffix,
        // such as "__VAL_LI_VALUE__3", matches no branch, so nothing is stored.
        if ("__VAL_LI_VALUE__".equals(mCurrentValueKey)) {
            if (mCurrentValidationValue != null)
                mCurrentValidationValue.setValue(val.getDefaultValue());
        } else if ("__VAL_LI_DESC__".equals(mCurrentValueKey)) {
            if (mCurrentValidationValue != null)
                mCurrentValidationValue.setDescription(val.getDefaultValue());
        } else if ("__VALIDATION_ERROR_MESSAGE__".equals(mCurrentValueKey)) {
            mDataModelNodeDescriptionHelper.getValidation().setErrorMessage(val.getDefaultValue());
        } else if ("__VALIDATION_LABEL__".equals(mCurrentValueKey)) {
            mDataModelNodeDescriptionHelper.getValidation().setLabel(val.getDefaultValue());
        } else if ("__VALIDATION_TEXT_PATTERN__".equals(mCurrentValueKey)) {
            // The whole values array is replaced by a single entry that holds the pattern.
            mDataModelNodeDescriptionHelper.getValidation().setValues(new DataModelNodeValidation.ValidationValue[] { new DataModelNodeValidation.ValidationValue(val.getDefaultValue())});
        }
    }

    @Override
    public String getDefaultLanguageValue()
    {
        if ("__VAL_LI_VALUE__".equals(mCurrentValueKey)) {
            // Needs a current validation value whose value is a String or null, since it is cast.
            return (String)mCurrentValidationValue.getValue();
        } else if ("__VAL_LI_DESC__".equals(mCurrentValueKey)) {
            if (mCurrentValidationValue != null)
                return (mCurrentValidationValue.getDescription() == null) ? "" : mCurrentValidationValue.getDescription();
        } else {
            DataModelNodeValidation validation = mDataModelNodeDescriptionHelper.getValidation();
            if ("__VALIDATION_ERROR_MESSAGE__".equals(mCurrentValueKey)) {
                return validation.getErrorMessage();
            } else if ("__VALIDATION_LABEL__".equals(mCurrentValueKey)) {
                return validation.getLabel();
            } else if ("__VALIDATION_TEXT_PATTERN__".equals(mCurrentValueKey)) {
                // A pattern exists only for PATTERN validations; any other type yields null.
                if (validation.getValidationType() == DataModelNodeValidation.ValidationType.PATTERN) {
                    DataModelNodeValidation.ValidationValue[] values = validation.getValues();
                    // Only the first value holds the pattern; a null or empty array gives "".
                    String pattern = (values != null && values.length > 0) ? (String)values[0].getValue() : "";
                    return pattern;
                } else {
                    return null;
                }
            }
            // Reached for any key not matched above, such as a suffixed list-item key or a raw
            // value used as key. Only metadata nodes supply a text here; all others get null.
            if (mDataModelNodeDescriptionHelper.getInstance() instanceof MetadataNodeInstance) {
                // some metadata node
                // -> assign value description
                return ((MetadataNodeInstance)mDataModelNodeDescriptionHelper.getInstance()).getValueDescription();
            }
        }
        return null;
    }

    public DataModelValidationResourceBundleHelper(DataModelNodeDescriptionHelper descriptionHelper, Locale locale)
    {
        super(descriptionHelper, locale);

    }

    public void setCurrentValueKey(String currentValueKey)
    {
        mCurrentValueKey = currentValueKey;
    }

    @Override
    public String getValueKey()
    {
        // With key "__VAL_LI_DESC__" and a current value whose ID is 3, the result is
        // "__VAL_LI_DESC__3". With no current value, or an ID of 0 or below, the key is returned
        // unchanged.
        return (mCurrentValidationValue != null && mCurrentValidationValue.getID() > 0) ? mCurrentValueKey + Integer.toString(mCurrentValidationValue.getID()) : mCurrentValueKey;
    }

    /**
     * Builds "formatted value - description" for one validation value. It leaves the cursor and
     * the description helper pointing at this value, so later calls must set their own key first.
     */
    public String getDisplayText(DataModelNodeValidation.ValidationValue validationValue, AbstractValueFormat outputFormat, Locale locale)
    {
        boolean useValueAsKey = false;
        // A value that carries its own description helper replaces the current helper. It also
        // decides the description key: only list validations use the "__VAL_LI_DESC__" key.
        if (validationValue.getDescriptionHelper() != null) {
            DataModelNodeValidation validation = validationValue.getDescriptionHelper().getInstance().getNode().getValidation();
            useValueAsKey = (validation == null || !validation.isListValidation());
            mDataModelNodeDescriptionHelper = validationValue.getDescriptionHelper();
        }
        Object value = validationValue.getValue();
        String s;
        // A localizable value is looked up as a translation under the list-item value key.
        // Otherwise the raw value is serialized, and null becomes "".
        if (mDataModelNodeDescriptionHelper.localizableValue()) {
            // use translation keys with prefix "__VAL_LI_VALUE__"
            mCurrentValueKey = "__VAL_LI_VALUE__";
            mCurrentValidationValue = validationValue;
            s = locale == null ? getValueDesc() : getValueDesc(locale);
        } else {
            s = value == null ? "" : DataModelNodeValueSerializer.serialize(value);
        }
        // Without an explicit locale, formatting falls back to the JVM default locale.
        String formattedVal = DataModelNodeValueFormatter.format(outputFormat, s, (locale == null ? Locale.getDefault() : locale));
        // add value description
        String desc = validationValue.getDescription();
        // List validations look up the description under "__VAL_LI_DESC__" plus the value's ID.
        // Otherwise the value's string form itself is the key, and the current value is cleared so
        // getValueKey adds no ID.
        if (!useValueAsKey) {
            // use translation keys with prefix "__VAL_LI_DESC__"
            mCurrentValueKey = "__VAL_LI_DESC__";
            mCurrentValidationValue = validationValue;
        } else {
            // use the value as translation key
            mCurrentValueKey = value == null ? null : value.toString();
            mCurrentValidationValue = null;
        }
        desc = getValueDesc(locale);
        // Example: value "A" with description "Alpha" gives "A - Alpha"; a null or empty
        // description gives just "A".
        return (desc != null && desc.length() > 0) ? formattedVal + " - " + desc : formattedVal;
    }

    public String getValidationErrorMessage()
    {
        return getValidationErrorMessage(getCurrentLocale());
    }

    public String getValidationLabel()
    {
        return getValidationLabel(getCurrentLocale());
    }

    public String getValidationLabel(Locale locale)
    {
        mCurrentValueKey = "__VALIDATION_LABEL__";
        // The current value is cleared so that getValueKey does not append an ID left behind by
        // getDisplayText or setCurrentValidationValue.
        mCurrentValidationValue = null;
        return getValueDesc(locale);
    }

    public String getValidationListItemValue(Locale locale, int id)
    {
        // The ID is put into the key directly, because with no current value getValueKey returns
        // the key as it is.
        mCurrentValueKey = "__VAL_LI_VALUE__" + id;
        mCurrentValidationValue = null;
        return getValueDesc(locale);
    }

    public void setValidationLabel(String label, Locale locale)
    {
        mCurrentValueKey = "__VALIDATION_LABEL__";
        mCurrentValidationValue = null;
        setValue(label, locale);
    }

    public String getValidationErrorMessage(Locale locale)
    {
        mCurrentValueKey = "__VALIDATION_ERROR_MESSAGE__";
        mCurrentValidationValue = null;
        return getValueDesc(locale);
    }

    public void setValidationErrorMessage(String errorMsg, Locale locale)
    {
        mCurrentValueKey = "__VALIDATION_ERROR_MESSAGE__";
        mCurrentValidationValue = null;
        setValue(errorMsg, locale);
    }

    public String getValidationLabelTranslationResKey()
    {
        mCurrentValueKey = "__VALIDATION_LABEL__";
        mCurrentValidationValue = null;
        return getFreeTranslationResourceKey();
    }

    public String getValidationListItemTranslationResKey(int id)
    {
        mCurrentValueKey = "__VAL_LI_VALUE__" + id;
        mCurrentValidationValue = null;
        return getFreeTranslationResourceKey();
    }

    public String getErrorMessageTranslationResKey()
    {
        mCurrentValueKey = "__VALIDATION_ERROR_MESSAGE__";
        mCurrentValidationValue = null;
        return getFreeTranslationResourceKey();
    }

    public String getValidationPattern(Locale locale)
    {
        mCurrentValueKey = "__VALIDATION_TEXT_PATTERN__";
        mCurrentValidationValue = null;
        return getValueDesc(locale);
    }

    public String getValidationPattern()
    {
        return getValidationPattern(getCurrentLocale());
    }

    public void setValidationPattern(String pattern, Locale locale)
    {
        mCurrentValueKey = "__VALIDATION_TEXT_PATTERN__";
        mCurrentValidationValue = null;
        setValue(pattern, locale);
    }

    public String getValidationPatternTranslationResKey()
    {
        mCurrentValueKey = "__VALIDATION_TEXT_PATTERN__";
        mCurrentValidationValue = null;
        return getFreeTranslationResourceKey();
    }

    /**
     * Delegates to the current description helper, which getDisplayText may have replaced.
     */
    public boolean localizableValue()
    {
        return mDataModelNodeDescriptionHelper.localizableValue();
    }

    public void setCurrentValidationValue(DataModelNodeValidation.ValidationValue value)
    {
        mCurrentValidationValue = value;
    }

    public void setCurrentLocale(Object currentLocale)
    {
        // Arguments that are not a Locale, null among them, are ignored and leave the locale
        // unchanged.
        if (currentLocale instanceof Locale)
            setCurrentLocale((Locale)currentLocale);
    }
}
