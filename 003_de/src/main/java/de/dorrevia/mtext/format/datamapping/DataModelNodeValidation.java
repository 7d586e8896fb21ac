/*
 * Holds the validation rule of one data model node and applies it to a value. The rule is a
 * validation type, a comparison operator and up to two test values; it can also be a list of
 * allowed values, a regular expression, or the path of another node whose instances supply the
 * allowed values. validate dispatches on the type to a number, date/time, text-length, list or
 * pattern check, and each check returns a default message or null. getErrorMessage then replaces
 * any non-empty default message with a localized or configured custom message. The
 * getDefault...ErrorMessage methods read mValues the same way the checks do. setValidationType and
 * updateByType use the static allowed-type and allowed-operator tables to keep the type, operator,
 * values and dialog field consistent with each other.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Instances are mutable and carry no synchronization. clone gives a copy with its own values
 * array, but the ValidationValue elements in that array are shared between the copy and the
 * original.
 */
public class DataModelNodeValidation {

    /**
     * The possible types of validations to be performed.
     *
     */
    public enum ValidationType {
        /**
         * Accepts any non-null value, subject only to the empty-value rule in validate.
         */
        ANY_VALUE,
        WHOLE_NUMBER,
        DECIMAL_NUMBER,
        /**
         * Compares only the calendar date of the input, because the time-of-day fields are cleared
         * before comparing.
         */
        DATE,
        /**
         * Compares only the time of day of the input, because the day, month and year are cleared
         * before comparing.
         */
        TIME,
        /**
         * Checks the length of the value's string form using the whole-number comparison rules.
         */
        TEXT_LENGTH,
        /**
         * The value must equal one of the entries in mValues, after each entry is localized and
         * converted to the node's data type.
         */
        LIST,
        /**
         * The value must fully match a regular expression, taken from the resource bundle or from
         * the first test value.
         */
        PATTERN,
        /**
         * The allowed values are read at validation time from the instances of the node named by
         * the data model node path.
         */
        DATAMODEL_NODE
    }

    /**
     * The possible operators used to check the value (in combination with the test values).
     *
     */
    public enum ValidationOperator {
        /**
         * For number and date types this only checks that the input parses. For ANY_VALUE, LIST
         * and PATTERN it is the only operator offered.
         */
        ANY,
        /**
         * getAllowedValidationOperators offers EQUAL only for TEXT_LENGTH and removes it for every
         * other type.
         */
        EQUAL,
        LESS,
        LESS_OR_EQUAL,
        GREATER,
        GREATER_OR_EQUAL,
        NOT_EQUAL,
        /**
         * Both bounds are inclusive, and a missing bound leaves that side open.
         */
        BETWEEN,
        /**
         * The value passes only when it lies strictly outside the range formed by the bounds.
         */
        NOT_BETWEEN
    }

    /**
     * The types of fields being displayed on the dialog.
     *
     */
    public enum DataModelNodeFieldType {
        EDITFIELD,
        COMBOBOX,
        CHECKBOX,
        DATEFIELD,
        DATETIMEFIELD,
        TIMEFIELD,
        RADIOGROUP;

        /**
         * Returns the default field type for a given value data type.
         * @param dataType
         * @return
         */
        public static DataModelNodeFieldType getDefaultFieldType(DataModelNodeDataType dataType) {
            // A null data type, which happens when the type is unknown, falls back to a plain edit
            // field.
            if (dataType == null) {
                return EDITFIELD;
            }

            // DATETIME maps to DATEFIELD and BOOLEAN maps to CHECKBOX. TEXT, NUMBER and any other
            // type map to EDITFIELD.
            switch (dataType) {
                case TEXT:
                    return EDITFIELD;
                case NUMBER:
                    return EDITFIELD;
                case DATETIME:
                    return DATEFIELD;
                case BOOLEAN:
                    return CHECKBOX;
                default:
                    return EDITFIELD;
            }
        }
    }

    /**
     * Value for current date/time, dynamically evaluated later on.
     *
     */
    public static class CurrentDateTimeValue {

        /**
         * Returns the current date/time.
         * @return
         */
        public Date getValue() {
            // A new Date is created on each call, so a test value of this kind always means the
            // moment of validation, not the moment the rule was configured.
            return new Date();
        }
    }

    /**
     * The validation values used for validation. The semantics of these values depends on the
     * validation type (check complex validation types accepting two values).
     *
     */
    public static class ValidationValue {
        /**
         * The type of this value depends on the validation type. It is a Long for whole numbers
         * and text length, any Number for decimals, a Date or CurrentDateTimeValue for dates and
         * times, and a String for patterns and list entries.
         */
        private Object		mValue;
        /**
         * An id of 0 means the value has no id yet; generateValidationValueIDs replaces 0 with an
         * unused positive id.
         */
        private int mID;

        private String		mDescription;

        /**
         * Returns null for values built without a helper. In that case validate and
         * getDefaultErrorMessage use a helper built from the validated node.
         */
        public DataModelNodeDescriptionHelper getDescriptionHelper() {
            return mDescriptionHelper;
        }

        /**
         * Set only by the constructor used for values read from data model node instances. The
         * other two constructors set it to null.
         */
        private final DataModelNodeDescriptionHelper mDescriptionHelper;
        /**
         * Creates a new validation value instance without description.
         * @param value
         */
        public ValidationValue(Object value) {
            // Delegates with a null description and an id of 0, which marks the value as
            // unassigned.
            this(value, null, 0);
        }
        /**
         * Creates a new validation value instance.
         * @param value
         * @param description
         * @param id
         */
        public ValidationValue(Object value, String description, int id) {
            mValue = value;
            mID = id;
            mDescription = description;
            // A value built this way is localized with the validated node's helper, not with a
            // helper of its own.
            mDescriptionHelper = null;
        }

        /**
         *
         * @return
         */
        public int getID () {
            return mID;
        }

        /**
         *
         * @param iD
         */
        public void setID (int iD) {
            mID = iD;
        }

        /**
         * Creates a new validation value instance. Used for value lists taken from
         * data model node instances.
         * @param value
         * @param descHelper
         * @param id
         * @param descDefault
         */
        public ValidationValue(String value, DataModelNodeDescriptionHelper descHelper, int id, String descDefault) {
            mValue = value;
            mDescription = descHelper == null || !(descHelper.getInstance() instanceof DataModelNodeInstance) ?
                            null : ((DataModelNodeInstance) descHelper.getInstance()).getValueDescription();
            // The helper is kept so that the value and its description can later be localized with
            // the resource keys of the node the value came from. getValues passes the 1-based
            // position of the value as its id.
            mDescriptionHelper = descHelper;
            mID = id;
            mDescription = descDefault;
        }

        /**
         * Gets the test value.
         * @see DataModelNode.DataModelNodeDataType
         * @return
         */
        public Object getValue() {
            return mValue;
        }

        /**
         * Sets the test value.
         * @see DataModelNode.DataModelNodeDataType
         * @param value
         */
        public void setValue(Object value) {
            mValue = value;
        }

        /**
         * Gets an optional description for the value (only used for list validation).
         * @return
         */
        public String getDescription() {
            return mDescription;
        }

        /**
         * Sets an optional description for the value (only used for list validation).
         * @param description
         */
        public void setDescription(String description) {
            mDescription = description;
        }

        /**
         * Uses the same fields as equals, the description and the value. The id and the helper are
         * left out, so two values that differ only in id share a hash.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * Two values are equal when their description and value are equal. The id and the
         * description helper are not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ValidationValue other = (ValidationValue) obj;
            if (mDescription == null) {
                if (other.mDescription != null) {
                    return false;
                }
            } else if (!mDescription.equals(other.mDescription)) {
                return false;
            }
            if (mValue == null) {
                if (other.mValue != null) {
                    return false;
                }
            } else if (!mValue.equals(other.mValue)) {
                return false;
            }
            return true;
        }

        @Override
        public ValidationValue clone() {
            // The copy keeps the value, description and id but not the description helper, because
            // this constructor sets the helper to null.
            return new ValidationValue(mValue, mDescription, mID);
        }

    }

    /**
     * The default ANY_VALUE with operator ANY accepts any non-null value.
     */
    private ValidationType		mValidationType			= ValidationType.ANY_VALUE;
    private ValidationOperator	mValidationOperator		= ValidationOperator.ANY;
    /**
     * Index 0 is the single comparison value or the lower bound, and index 1 is the upper bound.
     * For LIST the array holds the allowed entries, and for PATTERN index 0 holds the regular
     * expression.
     */
    private ValidationValue[]	mValues;
    /**
     * When false, an empty string is rejected with the empty-value message before any other check
     * runs.
     */
    private boolean				mEmptyValueAllowed		= true;
    /**
     * Null means the field type is derived from the data type by
     * getDialogField(DataModelNodeDataType).
     */
    private DataModelNodeFieldType mDialogField;
    /**
     * When non-empty, this label replaces the node path or name in every error message.
     */
    private String				mLabel;

    /**
     * The path of another node whose instances supply the allowed values for DATAMODEL_NODE. A
     * path starting with "$document" (in any letter case) is resolved through a named data
     * provider.
     */
    private String				mDataModelNodePath;

    public String getDataModelNodePath() {
        return mDataModelNodePath;
    }

    public void setDataModelNodePath(String dataModelNodePath) {
        this.mDataModelNodePath = dataModelNodePath;
    }

    /**
     * Creates a new (empty) validation object.
     */
    public DataModelNodeValidation() {
        // Defaults to ANY_VALUE with empty values allowed, so any non-null value passes.
        this(ValidationType.ANY_VALUE, true);
    }

    /**
     * Creates a new validation object.
     * @param validationType
     */
    public DataModelNodeValidation(ValidationType validationType) {
        this(validationType, true);
    }

    /**
     * Creates a new validation type object.
     * @param validationType
     * @param emptyValueAllowed
     */
    public DataModelNodeValidation(ValidationType validationType, boolean emptyValueAllowed) {
        // The type is assigned directly instead of through setValidationType, so the operator
        // keeps its default ANY and the values stay null.
        mValidationType = validationType;
        mEmptyValueAllowed = emptyValueAllowed;
    }
    /**
     * Stored, read back and copied by clone. validate does not read it, and equals and hashCode do
     * not compare it.
     */
    private String				mScript;
    /**
     * Gets the scripted validation code.
     * @return the mScript the scripted validation code.
     */
    public String getScript() {
        return mScript;
    }

    /**
     * Sets the scripted validation code.
     * @param script the mScript to set
     */
    public void setScript(String script) {
        this.mScript = script;
    }
    /**
     * Gets the type of validation.
     * @return
     */
    public ValidationType getValidationType() {
        return mValidationType;
    }

    /**
     * Gets the operator used to compare two values.
     * @return
     */
    public ValidationOperator getValidationOperator() {
        return mValidationOperator;
    }

    /**
     * Gets the validation values from an (optional) other metadata node by path.
     * @return the validation values.
     */
    public ValidationValue[] getValues() {
        // With no instance provider, a DATAMODEL_NODE validation always yields null here. A
        // provider exception is also turned into null.
        try {
            return getValues(null);
        }
        catch (DataModelNodeInstanceProviderException e) {
            return null;
        }
    }

    /**
     * Gets the validation values from an (optional) other metadata node by path.
     * @param dataModelNodeInstanceProvider used to resolve metadata node paths of other nodes.
     * @return the validation values.
     */
    public ValidationValue[] getValues(IDataModelNodeInstanceProvider dataModelNodeInstanceProvider)
                    throws DataModelNodeInstanceProviderException {
        // For DATAMODEL_NODE the values are rebuilt from the other node's instances on every call.
        // Every other type returns the configured mValues.
        if (mValidationType == ValidationType.DATAMODEL_NODE) {
            // A null provider, or a provider that returns no list for the resolved path, gives
            // null rather than an empty array.
            List<DataModelNodeInstance> datamodelInstances = dataModelNodeInstanceProvider==null? null :
                                                             dataModelNodeInstanceProvider.getDatamodelInstances( resolveDataModelNodePath() );
            if (datamodelInstances == null) {
                return null;
            }

            // The array has one entry per instance, in the provider's order.
            ValidationValue[] result = new ValidationValue[datamodelInstances.size()];

            int i=0;
            for (DataModelNodeInstance dataModelNodeInstance : datamodelInstances) {
                String desc = dataModelNodeInstance.getValueDescription();
                // If the source node itself has a list validation, the description configured on
                // its matching list entry takes precedence over the instance's own value
                // description.
                if(dataModelNodeInstance.getNode().getValidation().isListValidation()){
                    // check if value has description and override the instance description
                    ValidationValue validationValue = dataModelNodeInstance.getNode().getValidation().findListValidationValue(dataModelNodeInstance.getValue());
                    if(validationValue != null){
                        desc = validationValue.getDescription();
                    }
                    // The array index is evaluated before i++, while the id argument is evaluated
                    // after it. The first instance is therefore stored at index 0 with id 1, and
                    // ids run from 1 to n.
                    result[i++] = new ValidationValue(dataModelNodeInstance.getValue(),
                            new DataModelNodeDescriptionHelper(dataModelNodeInstance.getNode()), i, desc);
                }else {
                    // For source nodes without a list validation, the helper wraps the instance
                    // itself instead of the node.
                    result[i++] = new ValidationValue(dataModelNodeInstance.getValue(), new MetadataNodeInstanceDescriptionHelper(dataModelNodeInstance), i, desc);
                }
            }

            return result;
        }

        // Returns the internal array itself, not a copy, so callers that change it change this
        // validation.
        return mValues;
    }

    /**
     * Strips the "$document" prefix and the data provider segment from the path. For example,
     * "$document.Orders.item.id" gives "item.id", and "$document.Orders" gives "Orders" because no
     * second dot is found. Paths without the prefix are returned unchanged.
     */
    private String resolveDataModelNodePath () {
        // Lower-casing makes the prefix test case-insensitive, so "$Document" and "$DOCUMENT" also
        // match.
        if(mDataModelNodePath != null && mDataModelNodePath.toLowerCase().startsWith("$document")){
            int start = getDataModelNodePath().indexOf(".") + 1;
            int end = getDataModelNodePath().indexOf(".", start);

            // With only one dot, the text after it is returned, because there is no provider
            // segment to skip.
            if (end < 0) {
                return getDataModelNodePath().substring(start);
            }

            return getDataModelNodePath().substring(end + 1);
        }
        return mDataModelNodePath;
    }

    /**
     * Checks if empty values are allowed.
     * @return
     */
    public boolean isEmptyValueAllowed() {
        return mEmptyValueAllowed;
    }

    /**
     * Gets the type of the dialog field.
     * @return  null, if the type of the field is determined by type or validation logic.
     */
    public DataModelNodeFieldType getDialogField() {
        return mDialogField;
    }

    /**
     * The type of the field is determined bei the value type if no specific type is assigned.
     * @param dataType
     * @return
     */
    public DataModelNodeFieldType getDialogField(DataModelNodeDataType dataType) {
        if (mDialogField == null) {
            return DataModelNodeFieldType.getDefaultFieldType(dataType);
        }

        return mDialogField;
    }

    /**
     * Gets the overriding label of the validation.
     * @return null, if the metadata node name should be used.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Assigns an unused id to every validation value that has none (id 0).
     */
    public void generateValidationValueIDs (){
        // Example: ids [0, 2, 0] give the used set {0, 2}. The first value gets 1, and the third
        // skips 1 and 2 and gets 3, so the result is [1, 2, 3]. Ids that are already non-zero are
        // never changed, even when they repeat.
        if(mValues != null) {
            // Check custom given IDs
            Set<Integer> usedIDs = new HashSet<Integer>();
            for (ValidationValue value : mValues) {
                usedIDs.add(value.getID());
            }

            for (ValidationValue value : mValues) {
                if(value.getID() == 0){
                    // The search starts at 1, so 0 is never assigned.
                    int id = 1;
                    while(usedIDs.contains(id)){
                        ++id;
                    }
                    value.setID(id);
                    // The new id is added to the used set at once, so two unassigned values in the
                    // same pass never receive the same id.
                    usedIDs.add(id);
                }
            }
        }
    }

    /**
     * Sets the type of validation.
     * @param validationType
     */
    public void setValidationType(ValidationType validationType) {
        // The type must not be null. Setting the type a value already has is a no-op, so the
        // current operator and values are kept.
        if (!validationType.equals(mValidationType)) {
            mValidationType = validationType;
            // Picks the first operator allowed for the new type. This is ANY for every type except
            // TEXT_LENGTH, which gets EQUAL because ANY is removed for it.
            mValidationOperator = getAllowedValidationOperators(mValidationType)[0];
            // The old test values are dropped because their meaning and Java type depend on the
            // validation type.
            mValues = null;
        }
    }

    /**
     * Sets the validation operator.
     * @param validationOperator
     */
    public void setValidationOperator(ValidationOperator validationOperator) {
        mValidationOperator = validationOperator;
    }

    /**
     * Sets the comparison values.
     * @param values the comparison values. Used to provide label/value for a list validation.
     */
    public void setValues(ValidationValue[] values) {
        // The array is stored as given, so later changes the caller makes to it affect this
        // validation.
        mValues = values;
    }

    /**
     * Sets if empty values are allowed.
     * @param emptyValueAllowed
     */
    public void setEmptyValueAllowed(boolean emptyValueAllowed) {
        mEmptyValueAllowed = emptyValueAllowed;
    }

    /**
     * Sets the (non-default) dialog field.
     * Use null to get the default type.
     * @param dialogField
     */
    public void setDialogField(DataModelNodeFieldType dialogField) {
        mDialogField = dialogField;
    }

    /**
     * Sets the (optional) label of the validation.
     * @param label
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Checks the value.
     * @param value     the value to be checked.
     * @return  the validation error (by user), null if everything is okay.
     */
    public String validate(Object value, String nodeName, DataModelNodeDataType dataType, IDataModelNodeInstanceProvider dataModelNodeInstanceProvider
                    , DataModelNode node, Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager){
        // node must not be null, because its path is read before anything else.
        String nodePath = node.getPath();
        // The name shown in messages is chosen in this order: the label if non-empty, else the
        // node path, else the node name, else "". For example, with no label and path
        // "order.total", messages name "order.total".
        String variableName = StringUtilities.isEmpty(mLabel)
                        ? nodePath == null ? nodeName == null ? "" : nodeName : nodePath : mLabel;

        // Check empty values
        if (value != null && StringUtilities.isEmpty(value.toString())) {
            if (isEmptyValueAllowed()) {
                // getErrorMessage returns null for a null result, so an allowed empty value is
                // accepted without further checks.
                return getErrorMessage(null, node, locale, resourceProvider);
            }

            String defaultEmptyValueErrorMessage = getDefaultEmptyValueErrorMessage(variableName);

            return getErrorMessage(defaultEmptyValueErrorMessage, node, locale, resourceProvider);
        }

        // Operator ANY always continues to the type switch, because types such as PATTERN and LIST
        // carry their own test data.
        if (ValidationOperator.ANY.equals(mValidationOperator)) {
            // We have a validation that accepts any value (used for regular expressions
            // or other complex validations)
        }
        else if (mValues == null || mValues.length == 0) {
            // For any other operator, a rule with no test values has nothing to compare against
            // and accepts the value.
            return null;
        }

        // Switch over the possible validation types
        switch (mValidationType) {
            case ANY_VALUE:
                if (ValidationType.ANY_VALUE.equals(mValidationType)) {
                    // Only a null value fails here. Any non-null value, including one of the wrong
                    // Java type, is accepted.
                    return getErrorMessage(value != null ? null
                                                         : getDefaultErrorMessage(variableName, dataType, null, node, locale, resourceProvider, dataProviderManager),
                                           node, locale, resourceProvider);
                }

                return null;
            case WHOLE_NUMBER:
                // The false flag selects number wording, not length wording, in the default
                // message.
                return getErrorMessage(validateWholeNumber(value, false, variableName), node, locale, resourceProvider);
            case DECIMAL_NUMBER:
                return getErrorMessage( validateDouble(value, variableName), node, locale, resourceProvider );
            case DATE: {
                String errorMsg = validateDate(value, variableName);
                return getErrorMessage( errorMsg, node, locale, resourceProvider );
            }
            case TIME: {
                String errorMsg = validateTime(value, variableName);
                return getErrorMessage( errorMsg, node, locale, resourceProvider );
            }
            // We use long to make order comparison operators (EQUAL, LESS, ...) work
            case TEXT_LENGTH:
                // The length is boxed as a Long so that validateWholeNumber takes its fast path
                // and compares it with the Long test values. A null value counts as length 0, and
                // "abc" gives 3.
                Long length = (long) (value != null ? value.toString().length() : 0);
                // The true flag makes the default message use length wording and inclusive bounds
                // shifted by one.
                return  getErrorMessage( validateWholeNumber(length, true, variableName), node, locale, resourceProvider );
            case LIST:
            case DATAMODEL_NODE:
                try {
                    // The root provider is needed only for "$document" paths. Otherwise the node
                    // instance provider resolves the path.
                    ValidationValue[] values = getValues(
                            dataProviderManager==null ? null : dataProviderManager.getRoot(),
                                            dataModelNodeInstanceProvider);
                    if(values != null) {
                        // Built once for the validated node and used for every entry that carries
                        // no helper of its own.
                        MetadataNodeInstanceDescriptionHelper defHelper = new MetadataNodeInstanceDescriptionHelper(node);
                        for (ValidationValue listValue : values) {
                            Object val = listValue.getValue();
                            if(val != null) {
                                DataModelNodeDescriptionHelper helper = listValue.getDescriptionHelper();
                                if (helper == null) {
                                    helper = defHelper;
                                }
                                String s = val.toString();
                                // When the helper reports the value as localizable, the resolved
                                // text replaces the raw value if it is non-empty. If resolution
                                // fails or yields nothing, the raw value is kept.
                                if (helper.localizableValue()) {
                                    try {
                                        String key = helper.getResourceBundleKey(
                                                DataModelNodeDescriptionHelper.getListValidationValueKey(listValue));
                                        LocalizedStringResolver resolver = this.getLocalizedStringResolver(node,
                                                        locale, resourceProvider);
                                        s = resolver.resolve(key);
                                    } catch (UnsupportedEncodingException e) {
                                        // keep the unlocalized value
                                    }
                                    if(!StringUtilities.isEmpty(s))
                                    {
                                        val = s;
                                    }
                                }
                                // Each entry is converted to the node's data type before
                                // comparing, and the comparison uses equals. The value being
                                // checked must therefore already be in the converted form for any
                                // entry to match.
                                val = DataModelNodeValueSerializer.deserializeValue(val, dataType);

                                // The first matching entry accepts the value. Entries whose raw
                                // value is null are skipped.
                                if(value != null && value.equals(val)) {
                                    return null;
                                }
                            }
                        }
                    }
                }
                catch (DataModelNodeInstanceProviderException e) {
                    // report as not allowed below
                }
                // Reached when no entry matched, when there were no entries, or when the provider
                // threw. The default message lists the allowed values.
                return getErrorMessage(getDefaultErrorMessage(variableName, dataType, dataModelNodeInstanceProvider, node, locale, resourceProvider, dataProviderManager), node, locale, resourceProvider);
            case PATTERN:
                // A localized pattern from the node's resource bundle takes precedence. Otherwise
                // the first test value is used if it is a String, and "" if it is not.
                String pattern = getValidationPattern(node, locale,
                                mValues!=null && mValues.length > 0 && mValues[0].mValue instanceof String ? (String)mValues[0].mValue :"", resourceProvider);
                // An empty pattern means nothing to check, so the value is accepted.
                if (!StringUtilities.isEmpty(pattern)) {
                    return getErrorMessage(
                                    value != null && Pattern.matches(pattern, value.toString()) ? null
                                                    : getDefaultErrorMessage(variableName, dataType, null, node, locale, resourceProvider, dataProviderManager),
                                    node, locale, resourceProvider);
                }

                return null;
            default:
                return null;
        }
    }

    /**
     * Gets the validation values from an (optional) other metadata node by path.
     * @param rootDataProvider the root data provider.
     * @param dataModelNodeInstanceProvider used to resolve metadata node paths of other nodes.
     * @return the validation values.
     * @throws DataModelNodeInstanceProviderException
     */
    public ValidationValue[] getValues(RootDataProvider rootDataProvider, IDataModelNodeInstanceProvider dataModelNodeInstanceProvider)
                    throws DataModelNodeInstanceProviderException {
        // "$document" paths are routed through a data provider only when a root provider is
        // available. Without one, the given instance provider is asked with the path already
        // reduced by resolveDataModelNodePath.
        if (getDataModelNodePath() != null && getDataModelNodePath().toLowerCase().startsWith("$document")  && rootDataProvider != null)
        {
            DataProvider dataProvider = getDataProvider(rootDataProvider);
            // An unknown provider name gives null, which callers treat the same as "no allowed
            // values".
            if (dataProvider == null) {
                return null;
            }
            // The sub-provider must be a DataModelNodeInstance; otherwise the cast throws
            // ClassCastException. Its root instance backs a fresh instance provider, and
            // getValues(provider) then applies the reduced path to that provider.
            return getValues(new DataModelNodeInstanceProvider(((DataModelNodeInstance)dataProvider).getRootInstance()));

        }
        else
        {
            return getValues(dataModelNodeInstanceProvider);
        }
    }

    /**
     * Gets the data provider named by the second segment of the data model node path.
     * @param rootDataProvider the root data provider.
     * @return the data provider or null if none.
     */
    private DataProvider getDataProvider (RootDataProvider rootDataProvider) {
        // Takes the segment between the first and second dot. For example,
        // "$document.Orders.item.id" gives "Orders", and "$document.Orders" gives "Orders" as
        // well.
        int start = getDataModelNodePath().indexOf(".") + 1;
        int end = getDataModelNodePath().indexOf(".", start);

        String dataProviderName = "";
        if (end < 0) {
            dataProviderName = getDataModelNodePath().substring(start);
        }
        else {
            dataProviderName = getDataModelNodePath().substring(start, end);
        }

        DataProvider dataProvider = rootDataProvider.getSubProvider(dataProviderName);
        return dataProvider;
    }

    /**
     * Gets the localized pattern used for complex validation.
     * @param defaultPattern
     * @return
     */
    private String getValidationPattern(DataModelNode node, Locale locale, String defaultPattern, IResourceProvider resourceProvider) {
        String pattern;
        try {
            // The pattern is looked up under a fixed key within the node's resource bundle
            // namespace.
            MetadataNodeInstanceDescriptionHelper helper = new MetadataNodeInstanceDescriptionHelper(node);
            String key = helper.getResourceBundleKey("__VALIDATION_TEXT_PATTERN__");
            LocalizedStringResolver resolver = this.getLocalizedStringResolver(node, locale, resourceProvider);
            pattern = resolver.resolve(key);
        }
        catch (UnsupportedEncodingException e) {
            // A resource read that fails on encoding falls back to the configured pattern.
            pattern = defaultPattern;
        }
        // A missing or empty localized entry also falls back to the configured pattern.
        if (StringUtilities.isEmpty(pattern)) {
            pattern = defaultPattern;
        }

        return pattern;
    }

    /**
     * Gets the default error message.
     * @param variableName full path to node.
     * @return
     */
    private String getDefaultEmptyValueErrorMessage(String variableName) {
        String errorMsg;
        // Fills the node name into the localized empty-value message template.
        errorMsg = MessageFormat.format( Messages.getString("DataModelNodeValidation.ERROR_EMPTY_VALUE"), variableName );

        return errorMsg;
    }

    /**
     * @param validationResult Default validation error message of instance validation.
     * @param node model node with optionall custom error message.
     * @return
     */
    private String getErrorMessage(String validationResult, DataModelNode node,
                                   Locale locale, IResourceProvider resourceProvider) {

        // A null or empty result means the value passed, and it is returned unchanged so that null
        // still signals success.
        if (!StringUtilities.isEmpty(validationResult)) {
            String errorMsg;
            try {
                MetadataNodeInstanceDescriptionHelper helper = new MetadataNodeInstanceDescriptionHelper(node);
                // A localized custom message under the node's fixed error-message key takes
                // precedence over the configured one.
                String key = helper.getResourceBundleKey("__VALIDATION_ERROR_MESSAGE__");
                LocalizedStringResolver resolver = this.getLocalizedStringResolver(node, locale, resourceProvider);
                errorMsg = resolver.resolve(key);
                if(errorMsg == null){
                    // If no localized text exists, the error message configured on the node's own
                    // validation is used, which may be a different object from this one.
                    errorMsg = node.getValidation().getErrorMessage();
                }
            }
            catch (UnsupportedEncodingException e) {
                // On an encoding failure, this validation's own configured message is used
                // instead.
                errorMsg = this.mErrorMessage;
            }

            // A non-empty custom message replaces every default message, whatever the check that
            // failed.
            if(!StringUtilities.isEmpty(errorMsg))
            {
                return errorMsg;
            }
        }

        return validationResult;
    }

    /**
     * Gets the resource provider from document store or other provider (document metadata provider).
     * @param node
     * @param locale
     * @param resourceProvider
     * @return
     */
    private LocalizedStringResolver getLocalizedStringResolver(DataModelNode node, Locale locale,
                                                               IResourceProvider resourceProvider){
        String resourceName;

        // A metadata node reads its strings from the document it originated from, or from its data
        // model's resource when it has no origin document.
        if (node instanceof MetadataNode) {
            MetadataNode metadataNode = (MetadataNode) node;

            resourceName = metadataNode.getOriginDocumentName() == null ?
                            metadataNode.getDataModel().getRealResourceName()
                            : metadataNode.getOriginDocumentName().getFullName();
        }
        else {
            // Any other node must have a root that implements IScriptableResource; otherwise the
            // cast throws ClassCastException.
            resourceName = ((IScriptableResource)node.getRoot()).getRealResourceName();
        }

        // Without a resource provider an empty resolver is returned. The callers then fall back to
        // the configured texts.
        if (resourceProvider == null) {
            return LocalizedStringResolver.getEmptyResolver();
        }

        // Reads the named bundle for the requested locale, which may differ from the JVM default
        // locale used to format dates and numbers in the default messages.
        return LocalizedStringResolver.readResourceBundle(resourceProvider, resourceName, locale, true);
    }

    /**
     * Validates a time value.
     * @param value
     * @param variableName variable reference.
     * @return
     */
    private String validateTime(Object value, String variableName) {
        Date dateValue;
        // Accepts a Date, a CurrentDateTimeValue resolved to the current moment, or a String that
        // deserializeDateTime can parse. Anything else, including null, is reported as an invalid
        // time.
        if (value instanceof Date) {
            dateValue = (Date) value;
        } else if (value instanceof CurrentDateTimeValue) {
            CurrentDateTimeValue currentDate = (CurrentDateTimeValue) value;
            dateValue = currentDate.getValue();
        } else {
            if (value instanceof String) {
                dateValue = DataModelNodeValueSerializer.deserializeDateTime((String) value);
            } else {
                dateValue = null;
            }

            if (dateValue == null) {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_TIME_FORMAT"), variableName);
            }
        }

        // Clears the day, month and year so that only the time of day takes part in the
        // comparison.
        dateValue = clearDateTimeFields(dateValue, false);

        return validateDateTime(dateValue, variableName);
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, so the field clearing is done in
     * local time.
     */
    private Date clearDateTimeFields(Date dateValue, boolean isDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateValue);

        // Clearing the hour, AM/PM marker, minute, second and millisecond leaves the start of the
        // same day, so two moments on the same day compare as equal.
        if (isDate) {
            cal.clear(Calendar.HOUR);
            cal.clear(Calendar.HOUR_OF_DAY);
            cal.clear(Calendar.AM_PM);

            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
        } else {
            // Clearing the day, month and year resets them to the calendar's base date, so two
            // times on different days compare by time of day alone.
            cal.clear(Calendar.DAY_OF_MONTH);
            cal.clear(Calendar.MONTH);
            cal.clear(Calendar.YEAR);
        }

        return cal.getTime();
    }

    /**
     * Validate a date value.
     * @param value
     * @param variableName variable reference.
     * @return
     */
    private String validateDate(Object value, String variableName) {
        Date dateValue;
        // Accepts a Date, or a String that deserializeDateTime can parse. Every other input,
        // including null, yields the invalid-date message.
        if (value instanceof Date) {
            dateValue = (Date) value;
        } else {
            if (value instanceof String) {
                dateValue = DataModelNodeValueSerializer.deserializeDateTime((String) value);
            } else {
                dateValue = null;
            }

            if (dateValue == null) {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DATE_FORMAT"), variableName);
            }
        }

        // Strips the time of day so that only the date takes part in the comparison.
        dateValue = clearDateTimeFields(dateValue, true);

        return validateDateTime(dateValue, variableName);
    }

    private String validateDateTime(Date dateValue, String variableName) {
        // The type is checked again here because validateDateTime is shared by DATE and TIME, and
        // it clears the same fields a second time.
        boolean isDate = ValidationType.DATE.equals(mValidationType);

        dateValue = clearDateTimeFields(dateValue, isDate);

        // The first test value is the comparison value and the lower bound. It is null when it is
        // missing or is not a Date.
        Date min = mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Date ? (Date) mValues[0].mValue : null;

        // A "current" lower bound is evaluated now, so the same rule can pass today and fail
        // tomorrow.
        if (mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof CurrentDateTimeValue) {
            min = clearDateTimeFields(new Date(), isDate);
            if (!isDate) {
                // For times, the current time is formatted as US medium-style time text and parsed
                // back with deserializeTime. The medium style has no millisecond field, so
                // milliseconds do not take part in the comparison.
                String valueStr = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).format(min);
                min = DataModelNodeValueSerializer.deserializeTime(valueStr);
            }
        }

        if (min != null) {
            min = clearDateTimeFields(min, isDate);
        }

        // The second test value is the upper bound, used only by BETWEEN and NOT_BETWEEN.
        Date max = mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Date ? (Date) mValues[1].mValue : null;

        if (mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof CurrentDateTimeValue) {
            max = clearDateTimeFields(new Date(), isDate);
            if (!isDate) {
                String maxStr = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).format(max);
                max = DataModelNodeValueSerializer.deserializeTime(maxStr);
            }
        }

        if (max != null) {
            max = clearDateTimeFields(max, isDate);
        }

        // The message is built before the switch, even though the value may pass.
        String message = getDefaultDateErrorMessage(variableName);

        // Every single-value operator compares the input with the first test value and passes when
        // that value is missing. For example, with LESS and a first value of noon, an input of
        // 11:00 passes and 13:00 fails.
        switch (mValidationOperator) {
            case EQUAL:
                return min == null || min.equals(dateValue) ? null : message;
            case LESS:
                return min == null || min.compareTo(dateValue) > 0 ? null : message;
            case LESS_OR_EQUAL:
                return min == null || min.compareTo(dateValue) >= 0 ? null : message;
            case GREATER:
                return min == null || min.compareTo(dateValue) < 0 ? null : message;
            case GREATER_OR_EQUAL:
                return min == null || min.compareTo(dateValue) <= 0 ? null : message;
            case NOT_EQUAL:
                return min == null || !min.equals(dateValue) ? null : message;
            case BETWEEN: {
                // Both ends are inclusive, and a missing end is open. For example, with only a
                // lower bound, any later date passes.
                boolean result = (min == null || min.compareTo(dateValue) <= 0) && (max == null || max.compareTo(dateValue) >= 0);
                if (!result) {
                    return message;
                }
                return null;
            }
            case NOT_BETWEEN: {
                // The input passes only if it lies before the lower bound or after the upper
                // bound. With neither bound set, every input fails.
                boolean result = (min != null && min.compareTo(dateValue) > 0) || (max != null && max.compareTo(dateValue) < 0);
                if (!result) {
                    return message;
                }
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Validates an integer.
     * @param input
     * @return
     */
    private String validateWholeNumber(Object input, boolean textLength, String variableName) {
        long longValue;
        // Long and Integer values are used directly. A String is parsed by deserializeWholeNumber,
        // and any other type, or a String that does not parse, gets the invalid-integer message.
        if (input instanceof Long) {
            longValue = (Long) input;
        }
        else if (input instanceof Integer) {
            longValue = (Integer) input;
        }
        else {
            Long number = null;
            if (input instanceof String) {
                number = DataModelNodeValueSerializer.deserializeWholeNumber((String) input);
            }

            if (number == null) {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_INT"), variableName);
            }

            longValue = number;
        }

        // value is null when there is no Long comparison value. Missing bounds default to
        // Long.MIN_VALUE and Long.MAX_VALUE, which leaves those ends open.
        Long value = mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Long ? (Long) mValues[0].mValue : null;
        long min = mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Long ? (Long) mValues[0].mValue : Long.MIN_VALUE;
        long max = mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Long ? (Long) mValues[1].mValue : Long.MAX_VALUE;

        String message = getDefaultIntErrorMessage(textLength, variableName);

        switch (mValidationOperator) {
            case EQUAL:
                // A missing comparison value lets every single-value operator pass.
                return value == null || value.equals(longValue) ? null : message;
            case LESS:
                return value == null || longValue < value ? null : message;
            case LESS_OR_EQUAL:
                return value == null || longValue <= value ? null : message;
            case GREATER:
                return value == null || longValue > value ? null : message;
            case GREATER_OR_EQUAL:
                return value == null || longValue >= value ? null : message;
            case NOT_EQUAL:
                return value == null || !value.equals(longValue) ? null : message;

            case BETWEEN: {
                // Example: with bounds 5 and 10, the inputs 5, 7 and 10 pass, while 4 and 11 fail.
                boolean result = longValue >= min && longValue <= max;
                if (!result) {
                    return message;
                }
                return null;
            }
            case NOT_BETWEEN: {
                // Example: with bounds 5 and 10, the inputs 4 and 11 pass, while 5 to 10 fail.
                // With no bounds set, every input fails.
                boolean result = longValue < min || longValue > max;
                if (!result) {
                    return message;
                }

                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Validates a number.
     * @param input
     * @return
     */
    private String validateDouble(Object input, String variableName) {
        double doubleValue;
        // Any Number is accepted, including Long and Integer. Strings are parsed by
        // deserializeNumber, and all other inputs get the invalid-decimal message.
        if (input instanceof Number) {
            doubleValue = ((Number) input).doubleValue();
        } else {
            Number number = null;
            if (input instanceof String) {
                number = DataModelNodeValueSerializer.deserializeNumber((String) input);
            }

            if (number == null) {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DECIMAL"), variableName);
            }

            doubleValue = number.doubleValue();
        }

        // Infinite and NaN values are rejected before any comparison, so the ordered operators
        // never see them.
        if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
            return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DECIMAL"), variableName);
        }

        // Any Number type is accepted as a test value, so a Long bound works against a decimal
        // input.
        Double value = mValues != null && mValues.length > 0 && mValues[0] != null
                        && mValues[0].mValue instanceof Number ? ((Number) mValues[0].mValue).doubleValue() : null;
        // Without a lower bound every finite value passes the minimum check
        double min = value != null ? value : -Double.MAX_VALUE;
        // A missing upper bound becomes Double.MAX_VALUE, which every finite input is at most.
        double max = mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Number ? ((Number) mValues[1].mValue).doubleValue()
                        : Double.MAX_VALUE;

        String message = getDefaultDoubleErrorMessage(variableName);

        switch (mValidationOperator) {
            case EQUAL:
                // Equality uses Double.equals on boxed values, which requires an exact match. For
                // example, 0.1 + 0.2 does not equal a test value of 0.3.
                return value == null || value.equals(doubleValue) ? null : message;
            case LESS:
                return value == null || doubleValue < value ? null : message;
            case LESS_OR_EQUAL:
                return value == null || doubleValue <= value ? null : message;
            case GREATER:
                return value == null || doubleValue > value ? null : message;
            case GREATER_OR_EQUAL:
                return value == null || doubleValue >= value ? null : message;
            case NOT_EQUAL:
                return value == null || !value.equals(doubleValue) ? null : message;
            case BETWEEN: {
                // The bounds are inclusive. For example, with bounds 1.5 and 2.5, the inputs 1.5
                // and 2.5 pass.
                boolean result = doubleValue >= min && doubleValue <= max;
                if (!result) {
                    return message;
                }
                return null;
            }
            case NOT_BETWEEN: {
                // The input passes only if it lies strictly outside both bounds.
                boolean result = doubleValue < min || doubleValue > max;
                if (!result) {
                    return message;
                }

                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Gets the validation types that are allowed for a given data type.
     * @param dataType
     */
    public static ValidationType[] getAllowedValidationTypes(DataModelNodeDataType dataType) {
        // dataType must not be null, because a switch on a null enum throws NullPointerException.
        // The list keeps the enum's declaration order.
        List<ValidationType> list = new ArrayList<ValidationType>(Arrays.asList(ValidationType.values()));

        switch (dataType) {
            // TEXT allows all nine validation types.
            case TEXT:
                break;
            // NUMBER keeps ANY_VALUE, WHOLE_NUMBER, DECIMAL_NUMBER, LIST, PATTERN and
            // DATAMODEL_NODE.
            case NUMBER:
                list.remove(ValidationType.DATE);
                list.remove(ValidationType.TIME);
                list.remove(ValidationType.TEXT_LENGTH);
                break;
            // DATETIME keeps ANY_VALUE, DATE, TIME, PATTERN and DATAMODEL_NODE.
            case DATETIME:
                list.remove(ValidationType.WHOLE_NUMBER);
                list.remove(ValidationType.DECIMAL_NUMBER);
                list.remove(ValidationType.TEXT_LENGTH);
                list.remove(ValidationType.LIST);
                break;
            // BOOLEAN keeps only ANY_VALUE and DATAMODEL_NODE.
            case BOOLEAN:
                list.remove(ValidationType.WHOLE_NUMBER);
                list.remove(ValidationType.DECIMAL_NUMBER);
                list.remove(ValidationType.DATE);
                list.remove(ValidationType.TIME);
                list.remove(ValidationType.TEXT_LENGTH);
                list.remove(ValidationType.LIST);
                list.remove(ValidationType.PATTERN);
                break;
        }

        // ANY_VALUE is never removed and is declared first, so index 0 of the result is always
        // ANY_VALUE. updateByType relies on that index.
        return list.toArray(new ValidationType[list.size()]);
    }

    /**
     * Gets the validation types that are allowed for a given data type, without data model node validation.
     * @param dataType
     */
    public static ValidationType[] getSubtypeValidationTypes(DataModelNodeDataType dataType) {
        List<ValidationType> types = new ArrayList<ValidationType>(Arrays.asList(getAllowedValidationTypes(dataType)));
        // Removes node-driven lists, leaving only the validations that can be configured on the
        // node itself.
        types.remove(ValidationType.DATAMODEL_NODE);

        return types.toArray(new ValidationType[types.size()]);
    }

    /**
     * Gets the operators that are allowed for a given validation type.
     * @param validationType
     * @return
     */
    public static ValidationOperator[] getAllowedValidationOperators(ValidationType validationType) {
        List<ValidationOperator> list = new ArrayList<ValidationOperator>(Arrays.asList(ValidationOperator.values()));
        // EQUAL is offered only for text length, and ANY is offered for every type except text
        // length, so a text-length rule always has a real comparison.
        if( !ValidationType.TEXT_LENGTH.equals( validationType ) )
        {
            list.remove(ValidationOperator.EQUAL);
        }else {
            // The text length operator is always set
            list.remove(ValidationOperator.ANY);
        }
        switch (validationType) {
            case ANY_VALUE:
            case LIST:
            case PATTERN:
                // These types use their own test data, not an operator, so ANY is the single
                // choice.
                return new ValidationOperator[] { ValidationOperator.ANY };
            default:
                // For the number and date types the result runs from ANY to NOT_BETWEEN without
                // EQUAL. For TEXT_LENGTH it runs from EQUAL to NOT_BETWEEN. Both lists have eight
                // entries.
                return list.toArray(new ValidationOperator[list.size()]);
        }
    }

    /**
     * Gets the fields that are allowed for a given data type.
     * @param dataType
     */
    public static List<DataModelNodeFieldType> getAllowedDialogFields(DataModelNodeDataType dataType) {
        // @formatter:off
        List<DataModelNodeFieldType> list = new ArrayList<DataModelNodeFieldType>( Arrays.asList(  DataModelNodeFieldType.values() ) );

        // An unknown data type allows all seven field types.
        if( dataType == null )
        {
            return list;
        }

        // TEXT and NUMBER keep EDITFIELD, COMBOBOX and RADIOGROUP. DATETIME keeps EDITFIELD and
        // the three date and time fields. BOOLEAN keeps only CHECKBOX.
        switch( dataType )
        {
            case TEXT:
                list.remove(DataModelNodeFieldType.DATEFIELD);
                list.remove(DataModelNodeFieldType.DATETIMEFIELD);
                list.remove(DataModelNodeFieldType.TIMEFIELD);
                list.remove(DataModelNodeFieldType.CHECKBOX);
                break;
            case NUMBER:
                list.remove(DataModelNodeFieldType.CHECKBOX);
                list.remove(DataModelNodeFieldType.DATEFIELD);
                list.remove(DataModelNodeFieldType.DATETIMEFIELD);
                list.remove(DataModelNodeFieldType.TIMEFIELD);
                break;
            case DATETIME:
                list.remove(DataModelNodeFieldType.CHECKBOX);
                list.remove(DataModelNodeFieldType.COMBOBOX);
                list.remove(DataModelNodeFieldType.RADIOGROUP);
                break;
            case BOOLEAN:
                list.remove(DataModelNodeFieldType.DATEFIELD);
                list.remove(DataModelNodeFieldType.DATETIMEFIELD);
                list.remove(DataModelNodeFieldType.TIMEFIELD);
                list.remove(DataModelNodeFieldType.EDITFIELD);
                list.remove(DataModelNodeFieldType.COMBOBOX);
                list.remove(DataModelNodeFieldType.RADIOGROUP);
                break;
        }

        return list;
        // @formatter:on
    }

    /**
     * Checks and changes the validation for the given type of the metadata node.
     *
     * @param dataType
     */
    public void updateByType(DataModelNodeDataType dataType) {
        // Check validation type
        ValidationType[] allowedTypes = getAllowedValidationTypes(dataType);
        // Assumes the current type is invalid until it is found in the allowed list.
        boolean needChange = true;
        for (ValidationType type : allowedTypes) {
            if (type.equals(mValidationType)) {
                needChange = false;
                break;
            }
        }

        if (needChange) {
            // Falls back to index 0, which is ANY_VALUE. Through setValidationType this also
            // resets the operator and clears the values.
            setValidationType(allowedTypes[0]);
        } else if (mValidationType.equals(ValidationType.LIST)) {
            // A LIST rule stays a LIST rule, but its entries are dropped, because they were
            // written for the old data type.
            mValues = null;
        }

        // The explicit dialog field is always reset, so the field type is derived again from the
        // new data type.
        mDialogField = null;
    }
    /**
     * Returned by getErrorMessage(). getErrorMessage(String, ...) uses it only when reading the
     * resource bundle fails on encoding.
     */
    private String			mErrorMessage;


    /**
     * Gets the error message of the validation.
     * @return
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Sets the error message of the validation.
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Gets the default error message.
     * @param variableName full path to node.
     * @param dataType
     * @return
     */
    public String getDefaultErrorMessage(String variableName, DataModelNodeDataType dataType,
                                         IDataModelNodeInstanceProvider dataModelNodeInstanceProvider, DataModelNode node,
                                         Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager) {
        String errorMsg;
        // The messages describe the constraint, not the input, so they match the rule whatever
        // value failed it.
        switch (mValidationType) {
            case ANY_VALUE:
                // For ANY_VALUE the message depends on the data type. TEXT and unknown types get
                // "" when empty values are allowed, and the empty-value message otherwise.
                if (DataModelNodeDataType.NUMBER.equals(dataType)) {
                    errorMsg =  MessageFormat.format( Messages.getString("DataModelNodeValidation.ERROR_INVALID_NUMBER"), variableName );
                } else if (DataModelNodeDataType.DATETIME.equals(dataType)) {
                    errorMsg =  MessageFormat.format( Messages.getString("DataModelNodeValidation.ERROR_INVALID_DATE_TIME"), variableName );
                } else if (DataModelNodeDataType.BOOLEAN.equals(dataType)) {
                    errorMsg =  MessageFormat.format( Messages.getString("DataModelNodeValidation.ERROR_INVALID_BOOLEAN"), variableName );
                } else {
                    errorMsg = mEmptyValueAllowed ? "" : getDefaultEmptyValueErrorMessage(variableName);
                }

                return errorMsg;
            case WHOLE_NUMBER:
                return this.getDefaultIntErrorMessage(false, variableName);
            case DECIMAL_NUMBER:
                return this.getDefaultDoubleErrorMessage(variableName);
            case DATE:
            case TIME:
                return this.getDefaultDateErrorMessage(variableName);
            case TEXT_LENGTH:
                return this.getDefaultIntErrorMessage(true, variableName);
            case LIST:
            case DATAMODEL_NODE:
                StringBuilder allowedValues = new StringBuilder();
                try {
                    ValidationValue[] values = null;
                    // The allowed values are fetched again the same way validate fetches them, so
                    // the list shown matches the list that was checked.
                    values = this.getValues(
                            dataProviderManager == null ? null : dataProviderManager.getRoot(),
                                            dataModelNodeInstanceProvider);
                    if(values != null && values.length != 0) {
                        MetadataNodeInstanceDescriptionHelper defHelper = new MetadataNodeInstanceDescriptionHelper(node);
                        for (ValidationValue listValue : values) {
                            if (listValue != null) {
                                DataModelNodeDescriptionHelper helper = listValue.getDescriptionHelper();
                                if(helper == null) {
                                    helper = defHelper;
                                }

                                // Get the (optionally localized) value
                                String defValue = listValue.mValue == null ? null : listValue.mValue.toString();
                                String s = defValue;

                                if (helper.localizableValue()) {
                                    try {
                                        String key = helper.getResourceBundleKey(DataModelNodeDescriptionHelper.getListValidationValueKey(listValue));
                                        LocalizedStringResolver resolver = this.getLocalizedStringResolver(node, locale, resourceProvider);
                                        s = resolver.resolve(key);
                                        // When no localized value exists, the raw value is shown
                                        // instead.
                                        if (s == null)
                                            s = defValue;
                                    } catch (UnsupportedEncodingException e) {
                                        // On an encoding failure the value part is left empty. The
                                        // description can still be shown alone.
                                        s = "";
                                    }
                                }

                                // Get the (optionally localized) description
                                String desc;
                                try {
                                    // For DATAMODEL_NODE the entry value itself is used as the
                                    // description key. Such values must be Strings for the cast to
                                    // succeed.
                                    String key = helper.getResourceBundleKey(
                                            mValidationType == ValidationType.DATAMODEL_NODE ? (String)listValue.getValue()
                                                            : DataModelNodeDescriptionHelper.getListValidationDescKey(listValue));
                                    LocalizedStringResolver resolver = this
                                                    .getLocalizedStringResolver(node, locale, resourceProvider);
                                    desc = resolver.resolve(key);
                                    if(desc == null)
                                        desc = listValue.mDescription == null ? null : listValue.mDescription;
                                }
                                catch (UnsupportedEncodingException e) {
                                    desc = "";
                                }

                                // A description is placed before the value. For example,
                                // description "Yes" and value "Y" give "Yes - Y", and a
                                // description alone is shown as is.
                                if(!StringUtilities.isEmpty(desc)) {
                                    if(StringUtilities.isEmpty(s)) {
                                        s = desc;
                                    }
                                    else {
                                        s = desc + " - " + s;
                                    }
                                }

                                if (!StringUtilities.isEmpty(s)) {
                                   // Entries are joined with ", ". For example, two entries give
                                   // "Yes - Y, No - N".
                                   if (allowedValues.length() > 0) {
                                       allowedValues.append( ", " );
                                   }
                                   allowedValues.append( s );
                                }
                            }
                        }
                    }else {
                        // With no allowed values, the message shows a quoted question mark as a
                        // placeholder.
                        allowedValues = new StringBuilder( "\"?\"" );
                    }

                }
                catch (DataModelNodeInstanceProviderException e) {
                    // list the values collected so far
                }
                return MessageFormat.format( Messages.getString( "DataModelNodeValidation.ERROR_NOT_ALLOWED" ), variableName,
                        allowedValues.toString() );
            case PATTERN:
                return MessageFormat.format( Messages.getString( "DataModelNodeValidation.ERROR_PATTERN" ), variableName );
            default:
                return "";
        }
    }

    /**
     * Gets the default error message.
     * @param variableName full path to node.
     * @return
     */
    private String getDefaultDateErrorMessage(String variableName) {
        // The date or time format comes from the JVM default locale, not from the locale passed to
        // validate.
        AbstractValueFormat dateFormat;
        if (mValidationType.equals(ValidationType.DATE)) {
            dateFormat = DateValueFormat.createOutputDefault(Locale.getDefault(), DateValueFormat.DateValueType.DATE);
        } else {
            dateFormat = DateValueFormat.createOutputDefault(Locale.getDefault(), DateValueFormat.DateValueType.TIME);
        }
        boolean minCurrent = false;
        boolean maxCurrent = false;
        // The comparison value and lower bound both come from the first test value when it is a
        // Date. The upper bound comes from the second.
        Date value = mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Date ? (Date) mValues[0].mValue : null;
        Date min = value;
        Date max = mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Date ? (Date) mValues[1].mValue : null;

        // Handle min value
        String dateStr = value == null ? "\"?\"" : DataModelNodeValueFormatter.format(dateFormat, DataModelNodeValueSerializer
                        .serialize(value), Locale.getDefault());
        // A "current" first value is shown as the localized word for today (DATE) or now (TIME),
        // not as a formatted date.
        if (mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof CurrentDateTimeValue) {
            dateStr = mValidationType.equals(ValidationType.DATE) ? Messages.getString("DataModelNodeValidation.TODAY") : Messages.getString("DataModelNodeValidation.NOW");
            minCurrent = true;
        }

        // Handle max value
        String maxDateStr = max == null ? "\"?\"" : DataModelNodeValueFormatter.format(dateFormat, DataModelNodeValueSerializer
                        .serialize(max), Locale.getDefault());

        // The same replacement applies to a "current" upper bound.
        if (mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof CurrentDateTimeValue) {
            maxDateStr = mValidationType.equals(ValidationType.DATE) ? Messages.getString("DataModelNodeValidation.TODAY") : Messages.getString("DataModelNodeValidation.NOW");
            maxCurrent = true;
        }

        // Operator ANY means only the input format was checked, so the message describes the
        // expected date or time format.
        switch (mValidationOperator) {
            case ANY:
                if (mValidationType.equals(ValidationType.DATE)) {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DATE_FORMAT") , variableName);
                } else {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_TIME_FORMAT") , variableName);
                }
            case EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_EQUAL"), variableName, dateStr);
            case LESS:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), variableName, dateStr);
            case LESS_OR_EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"), variableName, dateStr);
            case GREATER:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"), variableName, dateStr);
            case GREATER_OR_EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"), variableName, dateStr);
            case NOT_EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_EQUAL"), variableName, dateStr);
            case BETWEEN:
                // True when exactly one bound is present, counting a "current" bound as present.
                // BETWEEN with only an upper bound then reads as "at most the upper bound", and
                // with only a lower bound as "at least the lower bound".
                if ((min == null && !minCurrent || max == null && !maxCurrent) && !(min == null && !minCurrent && max == null && !maxCurrent)) {
                    if (min == null && !minCurrent) {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"), variableName, maxDateStr);
                    } else {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"), variableName, dateStr);
                    }
                }
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_BETWEEN"), variableName, dateStr, maxDateStr);
            case NOT_BETWEEN:
                // With one bound present, NOT_BETWEEN reads as "greater than the upper bound" or
                // "less than the lower bound". The lower-bound case matches the check, which
                // passes anything before the lower bound.
                if ((min == null && !minCurrent || max == null && !maxCurrent) && !(min == null && !minCurrent && max == null && !maxCurrent)) {
                    if (min == null && !minCurrent) {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"), variableName, maxDateStr);
                    } else {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), variableName, dateStr);
                    }
                }
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_BETWEEN"), variableName, dateStr, maxDateStr);
        }

        return null;
    }

    /**
     * Gets the default error message.
     * @param variableName full path to node.
     * @return
     */
    private String getDefaultDoubleErrorMessage(String variableName) {
        Double value = mValues != null && mValues.length > 0 && mValues[0] != null
                        && mValues[0].mValue instanceof Number ? ((Number) mValues[0].mValue).doubleValue() : null;
        // In this method, a lower bound equal to Double.MIN_VALUE (the smallest positive double)
        // stands for "no lower bound" and is shown as a quoted question mark.
        double min = value != null ? value : Double.MIN_VALUE;
        double max = mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Number ? ((Number) mValues[1].mValue).doubleValue()
                        : Double.MAX_VALUE;
        NumberValueFormat format = NumberValueFormat.createOutputDefault(Locale.getDefault());
        // Thousand separators are turned off, so bounds are shown as plain digits such as 10000,
        // not 10,000.
        format.setThousandSeparator('\000'); // No thousand separator
        String valueStr = value == null ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                        .serialize(value), Locale.getDefault());

        switch (mValidationOperator) {
            case ANY:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DECIMAL"), variableName);
            case EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_EQUAL"), variableName, valueStr);
            case LESS:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), variableName, valueStr);
            case LESS_OR_EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"), variableName, valueStr);
            case GREATER:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"), variableName, valueStr);
            case GREATER_OR_EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"), variableName, valueStr);
            case NOT_EQUAL:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_EQUAL"), variableName, valueStr);
            case BETWEEN: {
                String minStr = min == Double.MIN_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                                .serialize(min), Locale.getDefault());
                String maxStr = max == Double.MAX_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                                .serialize(max), Locale.getDefault());

                // When both bounds are present or both are missing, the range message is used. A
                // missing end is shown as the placeholder.
                if (min != Double.MIN_VALUE && max != Double.MAX_VALUE || min == Double.MIN_VALUE && max == Double.MAX_VALUE) {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_BETWEEN"), variableName, minStr, maxStr);
                }

                // With only a lower bound, the message reads as "at least the lower bound"; with
                // only an upper bound, as "at most the upper bound".
                if (min != Double.MIN_VALUE) {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"), variableName, minStr);
                } else {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"), variableName, maxStr);
                }
            }
            case NOT_BETWEEN: {
                String minStr = min == Double.MIN_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                                .serialize(min), Locale.getDefault());
                String maxStr = max == Double.MAX_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                                .serialize(max), Locale.getDefault());

                if (min != Double.MIN_VALUE && max != Double.MAX_VALUE || min == Double.MIN_VALUE && max == Double.MAX_VALUE) {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_BETWEEN"), variableName, minStr, maxStr);
                }

                // With one bound present, NOT_BETWEEN reads as "less than the lower bound" or
                // "greater than the upper bound".
                if (min != Double.MIN_VALUE) {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), variableName, minStr);
                } else {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"), variableName, maxStr);
                }
            }
        }

        return null;
    }

    /**
     * Gets the default error message.
     * @param variableName full path to node.
     * @return
     */
    private String getDefaultIntErrorMessage(boolean textLength, String variableName) {
        // The comparison value and the lower bound are both read from the first test value. The
        // Long extremes mark missing bounds.
        Long value = mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Long ? (Long) mValues[0].mValue : null;
        long min = mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Long ? (Long) mValues[0].mValue : Long.MIN_VALUE;
        long max = mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Long ? (Long) mValues[1].mValue : Long.MAX_VALUE;

        // Length messages have only strict "less" and "greater" wording, so inclusive bounds are
        // shifted by one to describe the same limit. For example, a length of at most 10 is
        // reported as less than 11.
        if (textLength) {
            if (mValidationOperator.equals(ValidationOperator.LESS_OR_EQUAL)) {
                if (value != null) {
                    value++;
                }
            } else if (mValidationOperator.equals(ValidationOperator.GREATER_OR_EQUAL)) {
                if (value != null) {
                    // A length of at least 0 can never fail, so no message is produced.
                    if (value == 0)
                    {
                        return null;
                    }
                    // Example: a length of at least 3 is reported as greater than 2.
                    value--;
                }
            } else if (mValidationOperator.equals(ValidationOperator.BETWEEN)) {
                // For BETWEEN with only a lower bound, the bound is lowered by one. A lower bound
                // of 0 can never fail, so no message is produced.
                if (min != Long.MIN_VALUE && max == Long.MAX_VALUE) {
                    if (min == 0l)
                    {
                        return null;
                    }
                    min--;
                } else if (min == Long.MIN_VALUE && max != Long.MAX_VALUE) {
                    // For BETWEEN with only an upper bound, the bound is raised by one. For
                    // example, an upper bound of 10 is shown as less than 11.
                    max++;
                }
            }
        }

        NumberValueFormat format = NumberValueFormat.createOutputDefault(Locale.getDefault());
        format.setThousandSeparator('\000'); // No thousand separator
        String valueStr = value == null ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                        .serialize(value), Locale.getDefault());

        // Each case picks length wording or value wording. The first test value fills single-value
        // messages, and the bounds fill range messages.
        switch (mValidationOperator) {
            case ANY:
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_INT"), variableName);
            case EQUAL:
                String message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_EQUAL") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_EQUAL");
                return MessageFormat.format(message, variableName, valueStr);
            case LESS:
                message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS");
                return MessageFormat.format(message, variableName, valueStr);
            case LESS_OR_EQUAL:
                message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL");
                return MessageFormat.format(message, variableName, valueStr);
            case GREATER:
                message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER");
                return MessageFormat.format(message, variableName, valueStr);
            case GREATER_OR_EQUAL:
                message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL");
                return MessageFormat.format(message, variableName, valueStr);
            case NOT_EQUAL:
                message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_NOT_EQUAL") :Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_EQUAL");
                return MessageFormat.format(message, variableName, valueStr);
            case BETWEEN: {
                String minStr = min == Long.MIN_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                                .serialize(min), Locale.getDefault());
                String maxStr = max == Long.MAX_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer
                                .serialize(max), Locale.getDefault());

                // When both bounds are present or both are missing, the range message is used.
                // Length bounds are not shifted here, because both ends of a range are inclusive.
                if (min != Long.MIN_VALUE && max != Long.MAX_VALUE || min == Long.MIN_VALUE && max == Long.MAX_VALUE) {
                    message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_BETWEEN") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_BETWEEN");
                    return MessageFormat.format(message, variableName, minStr, maxStr);
                }

                // A lone lower bound uses the shifted length value with "greater" wording, or
                // "greater or equal" wording for numbers.
                if (min != Long.MIN_VALUE) {
                    message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER") : Messages.getString( "DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL" );
                    return MessageFormat.format(message, variableName, minStr);
                } else {
                    message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS") : Messages.getString( "DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL" );
                    return MessageFormat.format(message, variableName, maxStr);
                }
            }
            case NOT_BETWEEN: {
                final String minStr = min == Long.MIN_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer.serialize(min), Locale.getDefault());
                final String maxStr = max == Long.MAX_VALUE ? "\"?\"" : DataModelNodeValueFormatter.format(format, DataModelNodeValueSerializer.serialize(max), Locale.getDefault());

                // When both bounds are present or both are missing, the outside-of-range message
                // is used.
                if (min != Long.MIN_VALUE && max != Long.MAX_VALUE || min == Long.MIN_VALUE && max == Long.MAX_VALUE) {
                    message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_NOT_BETWEEN") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_BETWEEN");
                    return MessageFormat.format(message, variableName, minStr, maxStr);
                }

                // With one bound present, NOT_BETWEEN reads as "less than the lower bound" or
                // "greater than the upper bound", matching the strict check.
                if (min != Long.MIN_VALUE) {
                    message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS");
                    return MessageFormat.format(message, variableName, minStr);
                } else {
                    message = textLength ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER") : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER");
                    return MessageFormat.format(message, variableName, maxStr);
                }
            }
        }

        return null;
    }

    /**
     * Clones the validation object.
     * @return
     */
    @Override
    public DataModelNodeValidation clone() {
        // The constructor sets the type directly, and every other field is then copied from this
        // instance.
        DataModelNodeValidation clone = new DataModelNodeValidation(this.mValidationType);
        clone.mDialogField = this.mDialogField;
        clone.mEmptyValueAllowed = this.mEmptyValueAllowed;
        clone.mErrorMessage = this.mErrorMessage;
        clone.mLabel = this.mLabel;
        clone.mValidationOperator = this.mValidationOperator;
        clone.mDataModelNodePath = this.mDataModelNodePath;
        // The array is copied, but its ValidationValue elements are shared, so calling setValue or
        // setID on an element changes both the original and the copy.
        clone.mValues = mValues != null ? mValues.clone() : null;
        clone.mScript = this.mScript;
        return clone;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (mEmptyValueAllowed ? 1231 : 1237);
        result = prime * result + ((mErrorMessage == null) ? 0 : mErrorMessage.hashCode());
        result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
        // The operator is left out of the hash for ANY_VALUE, LIST and PATTERN, matching equals,
        // which ignores the operator for those types.
        result = prime * result + ((mValidationOperator == null || mValidationType == ValidationType.ANY_VALUE
                        || mValidationType == ValidationType.LIST || mValidationType == ValidationType.PATTERN)
                        ? 0 : mValidationOperator.hashCode());
        result = prime * result + ((mValidationType == null) ? 0 : mValidationType.hashCode());
        result = prime * result + ((mDataModelNodePath == null) ? 0 : mDataModelNodePath.hashCode());
        // A null array and an empty array hash alike, because equals treats them as equal.
        result = prime * result + ((mValues == null || mValues.length == 0) ? 0 : Arrays.hashCode(mValues));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataModelNodeValidation other = (DataModelNodeValidation) obj;
        // The script is not compared, so validations that differ only in script are equal.
        if (mEmptyValueAllowed != other.mEmptyValueAllowed)
            return false;
        if (mErrorMessage == null) {
            if (other.mErrorMessage != null)
                return false;
        } else if (!mErrorMessage.equals(other.mErrorMessage))
            return false;
        // Types are compared by identity, which is correct for enum constants.
        if (mValidationType != other.mValidationType) {
            return false;
        }
        // A null label matches only a null label. An empty label on this side also matches a null
        // label on the other side.
        if (mLabel == null) {
            if (other.mLabel != null) {
                return false;
            }
        } else if (!(other.mLabel == null && StringUtilities.isEmpty(mLabel)) && !mLabel.equals(other.mLabel))
            return false;
        // The path uses the same rule as the label: an empty path on this side matches a null path
        // on the other side.
        if (mDataModelNodePath == null) {
            if (other.mDataModelNodePath != null) {
                return false;
            }
        } else if (!(other.mDataModelNodePath == null && StringUtilities.isEmpty(mDataModelNodePath))
                        && !mDataModelNodePath.equals(other.mDataModelNodePath)) {
            return false;
        }
        switch (mValidationType) {
            case ANY_VALUE:
            case LIST:
            case PATTERN:
                // For these validation types, the operator etc. is irrelevant
                break;
            default:
                // For all other types the operator is part of the rule and must match.
                if (mValidationOperator != other.mValidationOperator) {
                    return false;
                }
        }

        // A null values array and an empty one count as equal. Otherwise the arrays are compared
        // element by element with ValidationValue.equals, which ignores ids.
        if (other.mValues != null && other.mValues.length != 0) {
            // Other values present
            if (!Arrays.equals(mValues, other.mValues)) {
                return false;
            }
        } else if (mValues != null && mValues.length != 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks if list validation has to be performed.
     *
     * @return boolean true if list validation has to be performed false otherwise
     */
    public boolean isListValidation(){
        // Both list types are checked in validate by matching the value against the allowed
        // entries, not by comparing it with an operator.
        if(mValidationType == ValidationType.DATAMODEL_NODE || mValidationType == ValidationType.LIST){
            return true;
        }

        return false;
    }

    /**
     * Returns a normed node validation.
     *
     * @param path
     */
    public static String getNodeValidationFromPath(String path) {
        // Return for $Document Path
        if(path.toLowerCase().startsWith("$document")){
            // "$document" paths, in any letter case, are already in the form getValues expects and
            // are returned unchanged.
            return path;
        }

        // Norm path
        path = path.replace('/', '.');

        // Remove begin
        if (path.indexOf('.') == 0) {
            // A leading separator marks an absolute path. The separator and the first segment are
            // dropped, so "/root/a/b" gives "a.b" and "/root" gives "". Paths without a leading
            // separator only have their slashes turned into dots.
            path = path.substring(1);
            int indexOf = path.indexOf('.');
            path = (indexOf == -1) ? "" : path.substring(indexOf + 1);
        }
        return path;
    }

    /**
     * Find validation value of anyone object matching with matchingValue.
     *
     * @param matchingValue
     */
    public ValidationValue findListValidationValue(Object matchingValue){
        // With no configured values the result is null.
        if(this.mValues != null) {
            for (ValidationValue validationValue : this.mValues) {
                // Returns the first entry whose value equals the given value. A null value never
                // matches, because equals(null) is false.
                if (validationValue.getValue() != null && validationValue.getValue().equals(matchingValue)) {
                    return validationValue;
                }
            }
        }else {
            return null;
        }

        return null;
    }
}
