/*
 * Holds one validation rule for a data model node and checks values against it. The rule has a
 * type, an operator, bound, pattern or list values, an empty-value flag, a label and a custom
 * error message. validate handles empty input first, then dispatches on the type to length,
 * number, date, time, pattern or list checks. Each check yields null on success or a default
 * message, which getErrorMessage may replace with a localized, node-specific one. List values come
 * from mValues or, for DATAMODEL_NODE, from another node's instances, with "$document." paths
 * resolved through a named sub-provider. Static helpers report which types, operators and dialog
 * fields suit each data type, and setValidationType and updateByType keep operator and values
 * consistent.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * this class implements the validation (data type and value validation) for
 * data model nodes.
 */
public class DataModelNodeValidation
{
    /**
     * Kind of check applied by validate; each constant selects one branch of its switch and one
     * branch of getDefaultErrorMessage. getAllowedValidationTypes relies on this declaration
     * order: ANY_VALUE comes first and is never removed, so it becomes the fallback type in
     * updateByType.
     */
    public enum ValidationType
    {
        // no limitations concerning the value type (node type decides possible types)
        ANY_VALUE,

        // node type must be "number" - only allow "whole numbers"
        WHOLE_NUMBER,

        // node type must be "number" - allow all numeric values (not only "whole" values)
        DECIMAL_NUMBER,

        // node type must be "datetime" - no time part allowed
        DATE,

        // node type must be "datetime" - no date part allowed
        TIME,

        // node type must be "text" - the value must have a length fulfilling the condition
        TEXT_LENGTH,

        // field type must be "text" - the value must be one from the given list of values
        LIST,

        // field type must be "text" - the string must match the given regular expression pattern.
        // the pattern is stored in values[0]
        PATTERN,

        // no concrete datatype; the check value is an native property value of a datamodel node
        // in the specified datamodel
        DATAMODEL_NODE;
    }

    /**
     * Comparison applied against mValues. Single-value operators compare with mValues[0], while
     * BETWEEN and NOT_BETWEEN use mValues[0] as lower and mValues[1] as upper bound. ANY means no
     * comparison, so the typed validators return null for it once the format check has passed.
     * Order matters because setValidationType takes element 0 of getAllowedValidationOperators as
     * the new default.
     */
    public enum ValidationOperator
    {
        ANY,
        EQUAL,
        LESS,
        LESS_OR_EQUAL,
        GREATER,
        GREATER_OR_EQUAL,
        NOT_EQUAL,
        BETWEEN,
        NOT_BETWEEN;
    }

    /**
     * Kind of input control an editor shows for the node; getAllowedDialogFields filters it per
     * data type, and getDialogField(dataType) falls back to getDefaultFieldType when none is set.
     */
    public enum DataModelNodeFieldType
    {
        EDITFIELD,
        COMBOBOX,
        CHECKBOX,
        DATEFIELD,
        DATETIMEFIELD,
        TIMEFIELD,
        RADIOGROUP;

        /**
         * Maps a data type to its default control: TEXT and NUMBER give EDITFIELD, DATETIME gives
         * DATEFIELD and BOOLEAN gives CHECKBOX. A null or any other type falls through the switch
         * to EDITFIELD.
         */
        public static DataModelNodeFieldType getDefaultFieldType(final DataModelNodeDataType type)
        {
            if (type != null)
            {
                switch (type)
                {
                    case TEXT:
                    {
                        return EDITFIELD;
                    }
                    case NUMBER:
                    {
                        return EDITFIELD;
                    }
                    case DATETIME:
                    {
                        return DATEFIELD;
                    }
                    case BOOLEAN:
                    {
                        return CHECKBOX;
                    }
                    default:
                    {
                        break;
                    }
                }
            }

            return EDITFIELD;
        }
    }

    /**
     * Marker placed in a ValidationValue to mean the current moment instead of a fixed date.
     * validateDateTime replaces it with the present date or time at check time, and
     * getDefaultDateErrorMessage shows it as the TODAY or NOW text. getValue creates a fresh Date
     * on each call, so two calls can differ.
     */
    public static class CurrentDateTimeValue
    {
        public Date getValue()
        {
            return new Date();
        }
    }

    /**
     * One entry of mValues: a typed value (Long, Number, Date, String or CurrentDateTimeValue,
     * depending on the rule), an optional human-readable description, a numeric ID and an optional
     * description helper. The helper supplies resource keys for localizing list values. Equality
     * and hash code use only the value and the description; the ID and the helper are ignored.
     */
    public static class ValidationValue
    {
        private Object mValue; // is a DataModelNodeDateType value
        /**
         * Identifier of the entry, where 0 means unassigned. generateValidationValueIDs replaces
         * every 0 with the smallest free positive number, and getValues numbers instance entries
         * from 1 in list order.
         */
        private int mID;
        // human readable (!) description of this value
        private String mDescription;
        /**
         * Supplies resource keys and tells whether the value is localizable. It is null for
         * entries made by the one- and three-argument constructors and by clone; validate and
         * getDefaultErrorMessage then use a helper built from the validated node instead.
         */
        private final DataModelNodeDescriptionHelper mDescriptionHelper;

        public DataModelNodeDescriptionHelper getDescriptionHelper()
        {
            return mDescriptionHelper;
        }

        public ValidationValue(final Object value)
        {
            this(value, null, 0);
        }

        public ValidationValue(final Object value, final String description, final int id)
        {
            mValue = value;
            mID = id;
            mDescription = description;
            mDescriptionHelper = null;
        }

        public int getID()
        {
            return mID;
        }

        public void setID(final int iD)
        {
            mID = iD;
        }

        /**
         * Used for list entries backed by data model instances: it keeps the helper so that
         * validation can localize the value through its resource keys. The description finally
         * stored is descDefault, which getValues passes as either the instance's description or
         * the matching list description.
         */
        public ValidationValue(final String value, final DataModelNodeDescriptionHelper descHelper, final int id,
            final String  descDefault)
        {
            mValue = value;
            mDescription = (descHelper != null && descHelper.getInstance() instanceof DataModelNodeInstance
                ? ((DataModelNodeInstance) descHelper.getInstance()).getValueDescription()
                : null);
            mDescriptionHelper = descHelper;
            mID = id;
            mDescription = descDefault;
        }

        /**
         * is a DataModelNodeDateType value.
         */
        public Object getValue()
        {
            return mValue;
        }

        public void setValue(final Object value)
        {
            mValue = value;
        }

        /**
         * human readable (!) description of this value
         */
        public String getDescription()
        {
            return mDescription;
        }

        /**
         * human readable (!) description of this value
         */
        public void setDescription(final String description)
        {
            mDescription = description;
        }

        /**
         * Combines description and value with the usual 31-multiplier scheme, leaving out the ID
         * and helper just as equals does. Two entries that differ only in ID therefore hash and
         * compare alike.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mDescription == null ? 0 : mDescription.hashCode());
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * Requires exactly the same class; a null description or value on one side matches only
         * null on the other side.
         */
        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final ValidationValue other = (ValidationValue) obj;
            if (mDescription == null)
            {
                if (other.mDescription != null)
                {
                    return false;
                }
            }
            else if (!mDescription.equals(other.mDescription))
            {
                return false;
            }
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        /**
         * Copies value, description and ID through the three-argument constructor, so the copy has
         * no description helper. The value object itself is shared rather than copied.
         */
        @Override
        public ValidationValue clone()
        {
            return new ValidationValue(mValue, mDescription, mID);
        }
    }

    /**
     * Matches the no-argument constructor. Every constructor overwrites the type, and the operator
     * stays ANY until setValidationType or setValidationOperator changes it.
     */
    private ValidationType mValidationType = ValidationType.ANY_VALUE;

    private ValidationOperator mValidationOperator = ValidationOperator.ANY;

    /**
     * Operands of the rule; null when none are set. Number and date checks read index 0 as the
     * comparison value or lower bound and index 1 as the upper bound. PATTERN reads index 0 as the
     * regex string, and LIST treats all entries as the allowed values. validate accepts the value
     * when this array is missing or empty and the operator is not ANY.
     */
    private ValidationValue[] mValues; // can be null
    // whether an empty value is allowed (true or false)
    private boolean mEmptyValueAllowed = true;

    /**
     * Explicit control chosen for the node, or null to let getDialogField(dataType) pick the
     * default; updateByType resets it to null.
     */
    private DataModelNodeFieldType mDialogField;

    private String mLabel;

    /**
     * Path of the node whose instances supply the allowed values for DATAMODEL_NODE. A path
     * starting with "$document" (case-insensitive) names a sub-provider in its second segment,
     * followed by the node path. Other paths are passed to the instance provider unchanged.
     */
    private String mDataModelNodePath;

    /**
     * Custom message of this rule. getErrorMessage prefers a localized message from the node's
     * bundle, then the message of node.getValidation(), and reads this field directly only when
     * resolving the bundle throws UnsupportedEncodingException.
     */
    private String mErrorMessage;

    private String mScript;

    public String getDataModelNodePath()
    {
        return mDataModelNodePath;
    }

    public void setDataModelNodePath(final String dataModelNodePath)
    {
        mDataModelNodePath = dataModelNodePath;
    }

    public DataModelNodeValidation()
    {
        this(ValidationType.ANY_VALUE, true);
    }

    public DataModelNodeValidation(final ValidationType validationType)
    {
        this(validationType, true);
    }

    /**
     * Leaves the operator at ANY and the values null. Unlike setValidationType, it does not pick
     * the operator from getAllowedValidationOperators.
     */
    public DataModelNodeValidation(final ValidationType validationType, final boolean emptyValueAllowed)
    {
        mValidationType = validationType;
        mEmptyValueAllowed = emptyValueAllowed;
    }

    public String getScript()
    {
        return mScript;
    }

    public void setScript(final String script)
    {
        mScript = script;
    }

    public ValidationType getValidationType()
    {
        return mValidationType;
    }

    public ValidationOperator getValidationOperator()
    {
        return mValidationOperator;
    }

    /**
     * Lookup without a provider. For DATAMODEL_NODE the null provider makes getValues return null
     * because no instances can be fetched; every other type returns mValues.
     */
    public ValidationValue[] getValues()
    {
        try
        {
            return getValues(null);
        }
        catch (final DataModelNodeInstanceProviderException e)
        {
            return null; // should not be thrown in this case...
        }
    }

    /**
     * For DATAMODEL_NODE, asks the provider for all instances at the resolved node path and turns
     * each into a ValidationValue carrying a description helper. Every other type gets mValues as
     * stored, the same array rather than a copy. A null provider or a null instance list gives
     * null. Provider exceptions propagate to the caller, and validate and getDefaultErrorMessage
     * catch them.
     */
    public ValidationValue[] getValues(
        final IDataModelNodeInstanceProvider dataModelNodeInstanceProvider) throws DataModelNodeInstanceProviderException
    {
        if (mValidationType == ValidationType.DATAMODEL_NODE)
        {
            final List<DataModelNodeInstance> datamodelInstances =
                    (dataModelNodeInstanceProvider == null ? null 
                        : dataModelNodeInstanceProvider.getDatamodelInstances(resolveDataModelNodePath()));

            if (datamodelInstances == null)
            {
                return null;
            }

            // transform the DataModelNodeInstances into ValidationValues
            final ValidationValue[] result = new ValidationValue[datamodelInstances.size()];
            DataModelNodeInstance dataModelNodeInstance;
            int i = 0;
            // Fills result in list order, so index k holds instance k.
            for (final Iterator iter = datamodelInstances.iterator(); iter.hasNext();)
            {
                dataModelNodeInstance = (DataModelNodeInstance) iter.next();

                String desc = dataModelNodeInstance.getValueDescription();
                // When the source node itself has a list validation, the stored value is a list
                // key. Looking it up in that node's list yields the entry's human-readable
                // description, and a DataModelNodeDescriptionHelper for that node lets the value
                // be localized via list keys. Otherwise the instance's own value description is
                // kept and a MetadataNodeInstanceDescriptionHelper wraps the instance.
                if (dataModelNodeInstance.getNode().getValidation().isListValidation())
                {
                    final ValidationValue validationValue = dataModelNodeInstance.getNode().
                        getValidation().findListValidationValue(dataModelNodeInstance.getValue());

                    if (validationValue != null)
                    {
                        desc = validationValue.getDescription();
                    }

                    // The index i++ is evaluated before the constructor arguments, so the ID
                    // argument already sees the incremented counter. With three instances, the
                    // entries land at indexes 0, 1, 2 with IDs 1, 2, 3. The else branch below
                    // behaves the same way.
                    result[i++] = new ValidationValue(dataModelNodeInstance.getValue(),
                        new DataModelNodeDescriptionHelper(dataModelNodeInstance.getNode()), i, desc);
                }
                else
                {
                    // we have to use the DataModelNodeInstance parameter constructor
                    // (for MetadataNodeInstanceDescriptionHelper)
                    result[i++] = new ValidationValue(dataModelNodeInstance.getValue(),
                        new MetadataNodeInstanceDescriptionHelper(dataModelNodeInstance), i, desc);
                }
            }
            return result;
        }

        return mValues;
    }

    /**
     * Strips the "$document.<provider>." prefix so that the instance provider, already built from
     * the named sub-provider, receives a path relative to that provider. Example:
     * "$Document.orders.item.price" has its first '.' at 9, so start is 10; the next '.' is at 16,
     * and the result is "item.price". "$document.orders" has no second '.', so the result is
     * "orders". Paths without the prefix, including null, are returned unchanged.
     */
    private String resolveDataModelNodePath()
    {
        if (mDataModelNodePath != null && mDataModelNodePath.toLowerCase().startsWith("$document"))
        {
            final int start = getDataModelNodePath().indexOf(".") + 1;
            final int end = getDataModelNodePath().indexOf(".", start);

            if (end < 0)
            {
                return getDataModelNodePath().substring(start);
            }

            // the path should contain only relative path and not dateProvider path
            return getDataModelNodePath().substring(end + 1);
        }

        return mDataModelNodePath;
    }

    public boolean isEmptyValueAllowed()
    {
        return mEmptyValueAllowed;
    }

    public DataModelNodeFieldType getDialogField()
    {
        return mDialogField;
    }

    /**
     * Returns the explicit control if one is set, otherwise the default for the given data type,
     * such as DATEFIELD for DATETIME.
     */
    public DataModelNodeFieldType getDialogField(final DataModelNodeDataType dataType)
    {
        if (mDialogField == null)
        {
            return DataModelNodeFieldType.getDefaultFieldType(dataType);
        }
        return mDialogField;
    }

    public String getLabel()
    {
        return mLabel;
    }

    /**
     * Gives every entry whose ID is 0 the smallest positive ID not yet used and leaves non-zero
     * IDs untouched. Example: IDs [0, 2, 0, 1] collect {0, 1, 2} as used, so the first 0 becomes
     * 3. The second 0, after 3 has joined the set, becomes 4. Duplicate non-zero IDs are kept as
     * they are.
     */
    public void generateValidationValueIDs()
    {
        if (mValues != null)
        {
            Set<Integer> usedIDs = new HashSet<Integer>();
            for(final ValidationValue value: mValues)
            {
                usedIDs.add(value.getID());
            }
            for(final ValidationValue value: mValues)
            {
                if(value.getID() == 0)
                {
                    int i = 1;
                    while(usedIDs.contains(i))
                    {
                        i++;
                    }
                    value.setID(i);
                    usedIDs.add(i);
                }
            }
        }
    }

    /**
     * Acts only on a real change of type. The operator becomes the first allowed one for the new
     * type (EQUAL for TEXT_LENGTH, ANY for all others), and the values are dropped because the old
     * operands were typed for the old check. Setting the same type again keeps both.
     */
    public void setValidationType(final ValidationType validationType)
    {
        if (!validationType.equals(mValidationType))
        {
            mValidationType = validationType;
            mValidationOperator = getAllowedValidationOperators(mValidationType)[0];
            mValues = null;
        }
    }

    public void setValidationOperator(final ValidationOperator validationOperator)
    {
        mValidationOperator = validationOperator;
    }

    public void setValues(final ValidationValue[] values)
    {
        mValues = values;
    }

    public void setEmptyValueAllowed(final boolean emptyValueAllowed)
    {
        mEmptyValueAllowed = emptyValueAllowed;
    }

    public void setDialogField(final DataModelNodeFieldType dialogField)
    {
        mDialogField = dialogField;
    }

    public void setLabel(final String label)
    {
        mLabel = label;
    }

    /**
     * Validates a string value for all allowed data types and values. the
     * datatype validation must be done before. This method detects the data
     * type of the value and makes all additional validations.
     * @param value
     *            the string value representation, to be validated
     * @param name
     *            the name of the datamodel node to be displayed in the error
     *            message
     * @param dataModelNodeInstanceProvider
     *            a provider for datamodel node instances. This parameter is
     *            needed, if the validation type is <code>DATAMODEL_NODE</code>.
     *            if the value is <code>null</code>, the datamodel
     *            validation is ignored.
     * @return null, if the validation was successful or an error message
     *         otherwise
     */
    public String validate(final Object value, final String name,
        final DataModelNodeDataType dataType, final IDataModelNodeInstanceProvider dataModelNodeInstanceProvider,
        final DataModelNode node, final Locale locale, final IResourceProvider resourceProvider,
        final DataProviderManager dataProviderManager)
    {
        // Name shown in messages: the label if non-empty, else the node path, else the name
        // argument, else "". node must be non-null because its path is read first.
        final String nodePath = node.getPath();
        final String variableName =
            StringUtilities.isEmpty(mLabel) ? (nodePath == null ? (name == null ? "" : name) : nodePath) : mLabel;

        // validate globally needed field values
        if (value != null && StringUtilities.isEmpty(value.toString()))
        {
            // A non-null value whose text is empty is decided here, before any type check. If
            // empties are allowed, getErrorMessage(null, ...) returns null and the value passes;
            // otherwise the empty-value message, or the node's custom one, is returned. A null
            // value does not count as empty and goes on to the type checks.
            if (isEmptyValueAllowed())
            {
                return getErrorMessage(null, node, locale, resourceProvider);
            }
            else
            {
                final String defaultEmptyValueErrorMessage = getDefaultEmptyValueErrorMessage(variableName);
                return getErrorMessage(defaultEmptyValueErrorMessage, node, locale, resourceProvider);
            }
        }

        // An operator other than ANY with no operands cannot be evaluated, so the value is
        // accepted rather than rejected. Because this test precedes the switch, it also covers
        // TEXT_LENGTH, whose default operator is EQUAL.
        if (!ValidationOperator.ANY.equals(mValidationOperator) && (mValues == null || mValues.length == 0))
        {
            // not valid definition, must have values (or throw exception?)
            return null;
        }

        switch (mValidationType)
        {
            // ANY_VALUE rejects only a null value. The message then depends on the data type (see
            // getDefaultErrorMessage) and can be "" for text when empties are allowed;
            // getErrorMessage passes that "" through unchanged.
            case ANY_VALUE:
            {
                //TODO: is this case already be checked?
                if (ValidationType.ANY_VALUE.equals(mValidationType))
                {
                    return getErrorMessage(
                        (value != null
                            ? null
                            : getDefaultErrorMessage(variableName, dataType, (IDataModelNodeInstanceProvider) null, node,
                                locale, resourceProvider, dataProviderManager)), node, locale, resourceProvider);
                }
                return null;
            }
            // Accepts the value when it equals a list entry after the entry has been localized and
            // deserialized to the node's data type. A miss, a null list or a provider exception
            // all end in the not-allowed message that names the permitted values.
            case DATAMODEL_NODE:
            case LIST:
            {
                try
                {
                    // The root data provider is needed to resolve "$document." paths; without a
                    // manager, the given instance provider is used as is.
                    final ValidationValue[] values = getValues(
                        dataProviderManager == null ? null : dataProviderManager.getRoot(),
                        dataModelNodeInstanceProvider);
                    if (values != null)
                    {
                        final MetadataNodeInstanceDescriptionHelper defHelper = new MetadataNodeInstanceDescriptionHelper(node);
                        for (final ValidationValue listValue : values)
                        {
                            Object val = listValue.getValue();
                            if (val != null)
                            {
                                // Entries without their own helper, such as those of a plain LIST,
                                // use a helper built from the validated node, so their resource
                                // keys come from that node's bundle.
                                DataModelNodeDescriptionHelper helper = listValue.getDescriptionHelper();
                                if(helper == null)
                                {
                                    helper = defHelper;
                                }

                                String s = val.toString();
                                // For localizable entries, the bundle text replaces the raw value
                                // before comparison, so the input is matched against the localized
                                // form. An empty or missing text, or an encoding failure, keeps
                                // the value's raw text.
                                if(helper.localizableValue())
                                {
                                    try
                                    {
                                        final String key = helper.getResourceBundleKey(DataModelNodeDescriptionHelper.
                                            getListValidationValueKey(listValue));

                                        final LocalizedStringResolver resolver = getLocalizedStringResolver(node,
                                            locale, resourceProvider);

                                        s = resolver.resolve(key);
                                    }
                                    catch (UnsupportedEncodingException ignore)
                                    {
                                    }
                                    if(!StringUtilities.isEmpty(s))
                                    {
                                        val = s;
                                    }
                                }

                                // The entry is passed through deserializeValue with the node's
                                // data type before the equals test, so the input must match the
                                // result in both type and value.
                                val = DataModelNodeValueSerializer.deserializeValue(val, dataType);
                                if (value != null && value.equals(val))
                                {
                                    return null;
                                }
                            }

                        }
                    }
                }
                catch (DataModelNodeInstanceProviderException ignore)
                {
                }

                // Reached when no entry matched, the list was null or the provider threw; building
                // the message fetches the list again to name the allowed values.
                return getErrorMessage(getDefaultErrorMessage(variableName, dataType,
                    dataModelNodeInstanceProvider, node, locale, resourceProvider, dataProviderManager),
                    node, locale, resourceProvider);
            }
            // A localized pattern from the node's bundle takes precedence over mValues[0], and a
            // missing or non-text mValues[0] becomes "". If the resulting pattern is empty, the
            // check is skipped and the value passes.
            case PATTERN: // uses mValues[0] as java.util.regex.Pattern string value
            {
                final String pattern = getValidationPattern(node, locale, (mValues != null && mValues.length > 0 &&
                    mValues[0].mValue instanceof String ? (String) mValues[0].mValue : ""), resourceProvider);
                if (!StringUtilities.isEmpty(pattern))
                {
                    // Pattern.matches requires the whole text to match, not just a part: "[0-9]+"
                    // accepts "123" but rejects "12a". A null value always fails.
                    return getErrorMessage(value != null && Pattern.matches(pattern,
                        value.toString()) ? null : getDefaultErrorMessage(variableName, dataType,
                        (IDataModelNodeInstanceProvider) null, node, locale, resourceProvider, dataProviderManager),
                        node, locale, resourceProvider);
                }

                return null;
            }
            // Checks the length of the value's text as a whole number, with null counting as
            // length 0; passing true switches the messages to length wording. Example: BETWEEN 3
            // and 10 accepts "hello" (5) and rejects "hi" (2).
            case TEXT_LENGTH:
            {
                final Long length = (value != null ? Long.valueOf(value.toString().length()) : Long.valueOf(0));
                return getErrorMessage(validateWholeNumber(length, true, variableName), node,
                    locale, resourceProvider);
            }
            // These typed branches parse the value, apply the operator and yield null or a default
            // message; getErrorMessage may then substitute the node's custom message.
            case WHOLE_NUMBER:
            {
                return getErrorMessage(validateWholeNumber(value, false, variableName), node,
                    locale, resourceProvider);
            }
            case DECIMAL_NUMBER:
            {
                return getErrorMessage(validateDouble(value, variableName), node, locale, resourceProvider);
            }
            case DATE:
            {
                return getErrorMessage(validateDate(value, variableName), node, locale, resourceProvider);
            }
            case TIME:
            {
                return getErrorMessage(validateTime(value, variableName), node, locale, resourceProvider);
            }
            default:
            {
                return null;
            }
        }
    }

    /**
     * Chooses the instance source. For a "$document" path with a root provider, the named
     * sub-provider is cast to DataModelNodeInstance, and its root instance is wrapped in a new
     * provider that resolves the relative rest of the path. If no sub-provider has that name, the
     * result is null. Otherwise the caller's provider is used. For types other than
     * DATAMODEL_NODE, the result is mValues unless that sub-provider is missing.
     */
    public ValidationValue[] getValues(final RootDataProvider rootDataProvider,
        final IDataModelNodeInstanceProvider dataModelNodeInstanceProvider) throws
        DataModelNodeInstanceProviderException
    {
        final ValidationValue[] values;
        if (getDataModelNodePath() != null && getDataModelNodePath().toLowerCase().startsWith("$document") &&
            rootDataProvider != null)
        {
            DataProvider dataProvider = getDataProvider(rootDataProvider);
            if (dataProvider == null)
            {
                return null;
            }
            values = getValues(new DataModelNodeInstanceProvider(
                ((DataModelNodeInstance) dataProvider).getRootInstance()));
        }
        else
        {
            values = getValues(dataModelNodeInstanceProvider);
        }
        return values;
    }

    /**
     * Takes the second segment of the path as the provider name: both "$document.orders.item" and
     * "$document.orders" give "orders". A path without any '.' makes start 0 and end -1, so the
     * whole path becomes the name.
     */
    private DataProvider getDataProvider(final RootDataProvider rootDataProvider)
    {
        final int start = getDataModelNodePath().indexOf(".") + 1;
        final int end = getDataModelNodePath().indexOf(".", start);
        String dataProviderName = "";

        if (end < 0)
        {
            dataProviderName = getDataModelNodePath().substring(start);
        }
        else
        {
            dataProviderName = getDataModelNodePath().substring(start, end);
        }

        final DataProvider dataProvider = rootDataProvider.getSubProvider(dataProviderName);
        return dataProvider;
    }

    /**
     * Looks up the reserved key "__VALIDATION_TEXT_PATTERN__" through the node's description
     * helper, so that a bundle can supply a locale-specific pattern. The given default is used
     * when the lookup throws or yields null or "".
     */
    private String getValidationPattern(final DataModelNode node, final Locale locale,
        final String defaultPattern, final IResourceProvider resourceProvider)
    {
        String pattern;

        try
        {
            final MetadataNodeInstanceDescriptionHelper helper = new MetadataNodeInstanceDescriptionHelper(node);

            final String key = helper.getResourceBundleKey("__VALIDATION_TEXT_PATTERN__");

            final LocalizedStringResolver resolver = getLocalizedStringResolver(node, locale, resourceProvider);

            pattern = resolver.resolve(key);
        }
        catch (UnsupportedEncodingException ignore)
        {
            pattern = defaultPattern;
        }

        if(StringUtilities.isEmpty(pattern))
        {
            pattern = defaultPattern;
        }

        return pattern;
    }

    /**
     * Formats the message for a disallowed empty value, with the display name as argument {0}.
     */
    private String getDefaultEmptyValueErrorMessage(final String variableName)
    {
        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_EMPTY_VALUE"), variableName);
    }

    /**
     * Gets an error message for the given node. If the node has no explicit message, the
     * <code>validationResult</code> is returned.
     * 
     * @param validationResult
     *            the "default" message (that is automatically generated or given explicitly from client code)
     * @param node
     *            the node to get the error message for
     * @param locale
     *            the locale of the resource bundle (if used by the given node)
     * @param resourceProvider
     *            the resource provider to get the corresponding resource bundle from
     * @return the user defined error message for this node or the given default
     *         <code>validationResult</code>
     */
    private String getErrorMessage(final String validationResult, final DataModelNode node, final Locale locale,
        final IResourceProvider resourceProvider)
    {
        // A null or empty result means success and is returned unchanged, so valid values trigger
        // no lookup. For a real failure, the message comes first from the node's bundle under
        // "__VALIDATION_ERROR_MESSAGE__". Next comes node.getValidation(), the rule attached to
        // the node, which need not be this object. The computed default is used only when both are
        // empty.
        if (!StringUtilities.isEmpty(validationResult))
        {
            String errorMsg;
            try
            {
                MetadataNodeInstanceDescriptionHelper helper = new MetadataNodeInstanceDescriptionHelper(node);

                String key = helper.getResourceBundleKey("__VALIDATION_ERROR_MESSAGE__");

                LocalizedStringResolver resolver = getLocalizedStringResolver(node, locale, resourceProvider);

                errorMsg = resolver.resolve(key);

                if(errorMsg == null)
                {
                    errorMsg = node.getValidation().getErrorMessage();
                }
            }
            catch (UnsupportedEncodingException ignore)
            {
                // When reading the bundle fails on encoding, this rule's own message takes the
                // place of the lookup result.
                errorMsg = mErrorMessage;
            }

            if (!StringUtilities.isEmpty(errorMsg))
            {
                return errorMsg;
            }
            else
            {
                return validationResult;
            }
        }
        else
        {
            // maybe such an empty value is valid (and no error message is returned)
            return validationResult;
        }
    }

    /**
     * Finds the resource bundle that holds the node's texts. For a MetadataNode it is the document
     * the node came from, or else its data model; for other nodes it is the node's root, which
     * must implement IScriptableResource or the cast fails. Without a resource provider, an empty
     * resolver is returned and no bundle is read.
     */
    private LocalizedStringResolver getLocalizedStringResolver(final DataModelNode node, final Locale locale,
        final IResourceProvider resourceProvider)
    {
        String resourceName;
        if (node instanceof MetadataNode)
        {
            final MetadataNode metadataNode = (MetadataNode) node;
            resourceName = (metadataNode).getOriginDocumentName() == null
                ? metadataNode.getDataModel().getRealResourceName()
                : metadataNode.getOriginDocumentName().getFullName();
        }
        else
        {
            resourceName = ((IScriptableResource) node.getRoot()).getRealResourceName();
        }

        final LocalizedStringResolver resolver;
        if (resourceProvider == null)
        {
            resolver = LocalizedStringResolver.getEmptyResolver();
        }
        else
        {
            resolver = LocalizedStringResolver.readResourceBundle(resourceProvider, resourceName, locale,
                true);
        }
        return resolver;
    }

    /**
     * Accepts a Date, a CurrentDateTimeValue (resolved to now) or text parsed by
     * deserializeDateTime. Any other type, null or unparsable text gives the invalid-time message.
     * The date fields are cleared before comparison, so only the time of day counts.
     */
    private String validateTime(final Object o, final String variableName)
    {
        final Date dateValue;
        if (o instanceof Date)
        {
            dateValue = (Date) o;
        }
        else if (o instanceof CurrentDateTimeValue)
        {
            dateValue = ((CurrentDateTimeValue) o).getValue();
        }
        else
        {
            dateValue = (o instanceof String ? DataModelNodeValueSerializer.deserializeDateTime((String) o) : null);
            if (dateValue == null)
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_TIME_FORMAT"),
                    variableName);
            }
        }

        return validateDateTime(clearDateTimeFields(dateValue, false), variableName);
    }

    /**
     * Normalizes a Date for comparison using a Calendar in the default time zone. With isDate, the
     * time-of-day fields are cleared, so the result is the start of that day and two moments on
     * the same day compare equal. Otherwise the day, month and year fields are cleared and values
     * compare by their time fields. Both sides of every comparison pass through here with the same
     * flag.
     */
    private Date clearDateTimeFields(final Date dateValue, final boolean isDate)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(dateValue);
        if (isDate)
        {
            // HOUR with AM_PM and HOUR_OF_DAY are both cleared because Calendar can rebuild the
            // hour from either set; leaving one set would keep the hour.
            cal.clear(Calendar.HOUR);
            cal.clear(Calendar.HOUR_OF_DAY);
            cal.clear(Calendar.AM_PM);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
        }
        else
        {
            cal.clear(Calendar.DATE);
            cal.clear(Calendar.MONTH);
            cal.clear(Calendar.YEAR);
        }

        return cal.getTime();
    }

    /**
     * Same shape as validateTime but for dates: it accepts a Date or parsable text and clears the
     * time of day. A CurrentDateTimeValue, null or any other type gives the invalid-date message.
     */
    private String validateDate(final Object o, final String variableName)
    {
        final Date dateValue;
        if (o instanceof Date)
        {
            dateValue = (Date) o;
        }
        else
        {
            dateValue = (o instanceof String ? DataModelNodeValueSerializer.deserializeDateTime((String) o) : null);
            if (dateValue == null)
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DATE_FORMAT"),
                    variableName);
            }
        }

        return validateDateTime(clearDateTimeFields(dateValue, true), variableName);
    }

    /**
     * Compares the normalized input with the bounds from mValues, each cleared with the same flag.
     * Index 0 is the reference for single operators and the lower bound for ranges; index 1 is the
     * upper bound. Each may be a fixed Date or a CurrentDateTimeValue, and a missing or
     * differently typed entry leaves that side open. ANY and any unlisted operator pass.
     */
    private String validateDateTime(final Date date, final String variableName)
    {
        final boolean isDate = ValidationType.DATE.equals(mValidationType);
        final Date dateValue = clearDateTimeFields(date, isDate);

        Date value =
            (mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof Date
                ? (Date) mValues[0].mValue
                : null);
        // A CurrentDateTimeValue becomes today's date or the current time at each call, so a rule
        // such as GREATER_OR_EQUAL today moves with the calendar.
        if (mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].mValue instanceof CurrentDateTimeValue)
        {
            value = clearDateTimeFields(new Date(), isDate);
            // The round trip through the US medium time format keeps hours, minutes and seconds,
            // so "now" carries no milliseconds.
            if (!isDate)
            {
                // because we format the current date with reduced precision we
                // have to reparse the output
                final String valueStr = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).format(value);
                value = DataModelNodeValueSerializer.deserializeTime(valueStr);
            }
        }
        if (value != null)
        {
            value = clearDateTimeFields(value, isDate);
        }

        final Date min = value;

        Date max =
            (mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof Date
                ? (Date) mValues[1].mValue
                : null);
        if (mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].mValue instanceof CurrentDateTimeValue)
        {
            max = clearDateTimeFields(new Date(), isDate);
            if (!isDate)
            {
                // because we format the current date with reduced precision we
                // have to reparse the output
                final String maxStr = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).format(max);
                max = DataModelNodeValueSerializer.deserializeTime(maxStr);
            }
        }
        if (max != null)
        {
            max = clearDateTimeFields(max, isDate);
        }

        final String message = getDefaultDateErrorMessage(variableName);

        // A null reference accepts every input. The comparisons read from the reference side: for
        // LESS, value.compareTo(dateValue) > 0 means the input is earlier than the reference.
        // Example: GREATER with reference 12:00 accepts 12:30 and rejects 12:00.
        switch (mValidationOperator)
        {
            case EQUAL:
            {
                return (value == null || value.equals(dateValue) ? null : message);
            }
            case NOT_EQUAL:
            {
                return (value == null || !value.equals(dateValue) ? null : message);
            }
            case LESS:
            {
                return (value == null || value.compareTo(dateValue) > 0 ? null : message);
            }
            case LESS_OR_EQUAL:
            {
                return (value == null || value.compareTo(dateValue) >= 0 ? null : message);
            }
            case GREATER:
            {
                return (value == null || value.compareTo(dateValue) < 0 ? null : message);
            }
            case GREATER_OR_EQUAL:
            {
                return (value == null || value.compareTo(dateValue) <= 0 ? null : message);
            }
            // Inclusive range with either bound optional: with min 08:00 and max 17:00, 17:00
            // passes and 18:30 fails. NOT_BETWEEN needs the input strictly outside a present
            // bound, so with both bounds missing every input fails.
            case BETWEEN:
            {
                final boolean result = (min == null || min.compareTo(dateValue) <= 0) &&
                    (max == null || max.compareTo(dateValue) >= 0);

                return (!result ? message : null);
            }
            case NOT_BETWEEN:
            {
                final boolean result = (min != null && min.compareTo(dateValue) > 0) ||
                    (max != null && max.compareTo(dateValue) < 0);

                return (!result ? message : null);
            }
            default:
            {
            }
        }

        return null;
    }

    /**
     * Accepts a Long, an Integer or text parsed by deserializeWholeNumber; any other type, such as
     * Double, and null give the invalid-integer message. Missing bounds become Long.MIN_VALUE and
     * Long.MAX_VALUE, which leaves BETWEEN open on that side. textLength changes only the wording
     * of the message.
     */
    private String validateWholeNumber(final Object o, final boolean textLength, final String variableName)
    {
        final long longValue;
        if (o instanceof Long)
        {
            longValue = (Long) o;
        }
        else if (o instanceof Integer)
        {
            longValue = (Integer) o;
        }
        else
        {
            final Long l = (o instanceof String ? DataModelNodeValueSerializer.deserializeWholeNumber((String) o) : null);
            if (l == null)
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_INT"),
                    variableName);
            }
            longValue = l;
        }

        // value is the reference for single operators. It is null when mValues[0] is missing or
        // not a Long, and those operators then accept. min reads the same entry as the lower
        // bound.
        final Long value = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Long ? (Long) mValues[0].mValue : null);

        final long min = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Long ? ((Long) mValues[0].mValue).longValue() : Long.MIN_VALUE);
        final long max = (mValues != null && mValues.length > 1 && mValues[1] != null &&
            mValues[1].mValue instanceof Long ? ((Long) mValues[1].mValue).longValue() : Long.MAX_VALUE);

        final String message = getDefaultIntErrorMessage(textLength, variableName);

        switch (mValidationOperator)
        {
            case EQUAL:
            {
                // Long.equals on the autoboxed input gives exact equality: with reference 5, EQUAL
                // accepts 5 and NOT_EQUAL rejects it.
                return (value == null || value.equals(longValue) ? null : message);
            }
            case NOT_EQUAL:
            {
                return (value == null || !value.equals(longValue) ? null : message);
            }
            case LESS:
            {
                return (value == null || longValue < value ? null : message);
            }
            case LESS_OR_EQUAL:
            {
                return (value == null || longValue <= value ? null : message);
            }
            case GREATER:
            {
                return (value == null || longValue > value ? null : message);
            }
            case GREATER_OR_EQUAL:
            {
                return (value == null || longValue >= value ? null : message);
            }
            // Bounds are inclusive: BETWEEN 1..10 accepts 1 and 10 and rejects 11. NOT_BETWEEN
            // accepts only values outside the range, so 0 and 11 pass and 5 fails. With both
            // bounds missing, BETWEEN accepts everything and NOT_BETWEEN rejects everything.
            case BETWEEN:
            {
                final boolean result = longValue >= min && longValue <= max;
                return (!result ? message : null);
            }
            case NOT_BETWEEN:
            {
                final boolean result = longValue < min || longValue > max;
                return (!result ? message : null);
            }
            default:
            {
            }
        }

        return null;
    }

    /**
     * Accepts any Number or text parsed by deserializeNumber. Infinity and NaN also get the
     * invalid-decimal message, because the range comparisons below cannot order them sensibly.
     */
    private String validateDouble(final Object o, final String variableName)
    {
        final double doubleValue;
        if (o instanceof Number)
        {
            doubleValue = ((Number) o).doubleValue();
        }
        else
        {
            final Number n = (o instanceof String ? DataModelNodeValueSerializer.deserializeNumber((String) o) : null);
            if (n == null)
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DECIMAL"),
                    variableName);
            }
            doubleValue = n.doubleValue();
        }

        if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue))
        {
            return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DECIMAL"),
                variableName);
        }

        // Any Number subtype, a Long included, serves as reference or lower bound after conversion
        // to double; a missing upper bound becomes Double.MAX_VALUE.
        final Double value = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Number
            ? Double.valueOf(((Number) mValues[0].mValue).doubleValue())
            : null);

        // without a lower bound every finite value is allowed at the bottom
        final double min = (value != null ? value.doubleValue() : -Double.MAX_VALUE);
        final double max = (mValues != null && mValues.length > 1 && mValues[1] != null &&
            mValues[1].mValue instanceof Number
            ? ((Number) mValues[1].mValue).doubleValue()
            : Double.MAX_VALUE);

        final String message = getDefaultDoubleErrorMessage(variableName);

        switch (mValidationOperator)
        {
            case EQUAL:
            {
                // Double.equals compares exactly. With reference 0.3, an input computed as 0.1 +
                // 0.2 (0.30000000000000004) fails EQUAL, and 0.0 and -0.0 count as different.
                return (value == null || value.equals(doubleValue) ? null : message);
            }
            case NOT_EQUAL:
            {
                return (value == null || !value.equals(doubleValue) ? null : message);
            }
            case LESS:
            {
                return (value == null || doubleValue < value ? null : message);
            }
            case LESS_OR_EQUAL:
            {
                return (value == null || doubleValue <= value ? null : message);
            }
            case GREATER:
            {
                return (value == null || doubleValue > value ? null : message);
            }
            case GREATER_OR_EQUAL:
            {
                return (value == null || doubleValue >= value ? null : message);
            }
            // Same inclusive and strictly-outside semantics as the whole-number check, with
            // -Double.MAX_VALUE and Double.MAX_VALUE as the open ends.
            case BETWEEN:
            {
                final boolean result = doubleValue >= min && doubleValue <= max;
                return (!result ? message : null);
            }
            case NOT_BETWEEN:
            {
                final boolean result = doubleValue < min || doubleValue > max;
                return (!result ? message : null);
            }
            default:
            {
            }
        }

        return null;
    }

    /**
     * Starts from all nine types in declaration order and removes those that do not fit the data
     * type. TEXT keeps all of them, and NUMBER drops DATE, TIME and TEXT_LENGTH. DATETIME drops
     * the two number types, TEXT_LENGTH and LIST, while BOOLEAN keeps only ANY_VALUE and
     * DATAMODEL_NODE. ANY_VALUE stays first in every case. The switch dereferences dataType, so it
     * must not be null.
     */
    public static ValidationType[] getAllowedValidationTypes(final DataModelNodeDataType dataType)
    {
        final List<ValidationType> list = new ArrayList<ValidationType>(Arrays.asList(ValidationType.values()));
        switch (dataType)
        {
            case TEXT:
            {
                break;
            }
            case NUMBER:
            {
                list.remove(ValidationType.DATE);
                list.remove(ValidationType.TIME);
                list.remove(ValidationType.TEXT_LENGTH);
                break;
            }
            case DATETIME:
            {
                list.remove(ValidationType.WHOLE_NUMBER);
                list.remove(ValidationType.DECIMAL_NUMBER);
                list.remove(ValidationType.TEXT_LENGTH);
                list.remove(ValidationType.LIST);
                break;
            }
            case BOOLEAN:
            {
                list.remove(ValidationType.WHOLE_NUMBER);
                list.remove(ValidationType.DECIMAL_NUMBER);
                list.remove(ValidationType.DATE);
                list.remove(ValidationType.TIME);
                list.remove(ValidationType.TEXT_LENGTH);
                list.remove(ValidationType.LIST);
                list.remove(ValidationType.PATTERN); // boolean as text?!
                break;
            }
            default:
            {
                break;
            }
        }

        return list.toArray(new ValidationType[list.size()]);
    }

    /**
     * Returns the allowed types minus DATAMODEL_NODE, leaving only types that can be checked
     * without another node's instances.
     */
    public static ValidationType[] getSubtypeValidationTypes(final DataModelNodeDataType dataType)
    {
        final List<ValidationType> types =
            new ArrayList<ValidationType>(Arrays.asList(getAllowedValidationTypes(dataType)));

        types.remove(ValidationType.DATAMODEL_NODE);

        return types.toArray(new ValidationType[types.size()]);
    }

    /**
     * TEXT_LENGTH gets every operator except ANY: eight, starting with EQUAL. ANY_VALUE, LIST and
     * PATTERN get only ANY. All other types get every operator except EQUAL: eight, starting with
     * ANY. The first element is the default that setValidationType installs.
     */
    public static ValidationOperator[] getAllowedValidationOperators(final ValidationType validationType)
    {
        final List<ValidationOperator> list = new ArrayList<ValidationOperator>(
            Arrays.asList(ValidationOperator.values()));

        if (!ValidationType.TEXT_LENGTH.equals(validationType))
        {
            list.remove(ValidationOperator.EQUAL);
        }
        else
        {
            list.remove(ValidationOperator.ANY);
        }

        switch (validationType)
        {
            case ANY_VALUE:
            case LIST:
            case PATTERN:
            {
                return new ValidationOperator[] { ValidationOperator.ANY };
            }
            default:
            {
                return list.toArray(new ValidationOperator[list.size()]);
            }
        }
    }

    /**
     * Returns a new mutable list. TEXT and NUMBER allow EDITFIELD, COMBOBOX and RADIOGROUP, and
     * DATETIME allows EDITFIELD plus the three date and time fields. BOOLEAN allows only CHECKBOX,
     * while null or any other type allows all seven.
     */
    public static List<DataModelNodeFieldType> getAllowedDialogFields(final DataModelNodeDataType dataType)
    {
        final List<DataModelNodeFieldType> list = new ArrayList<DataModelNodeFieldType>(
            Arrays.asList(DataModelNodeFieldType.values()));

        if (dataType != null)
        {
            switch (dataType)
            {
                case TEXT:
                {
                    list.remove(DataModelNodeFieldType.DATEFIELD);
                    list.remove(DataModelNodeFieldType.DATETIMEFIELD);
                    list.remove(DataModelNodeFieldType.TIMEFIELD);
                    list.remove(DataModelNodeFieldType.CHECKBOX);
                    break;
                }
                case NUMBER:
                {
                    list.remove(DataModelNodeFieldType.CHECKBOX);
                    list.remove(DataModelNodeFieldType.DATEFIELD);
                    list.remove(DataModelNodeFieldType.DATETIMEFIELD);
                    list.remove(DataModelNodeFieldType.TIMEFIELD);
                    break;
                }
                case DATETIME:
                {
                    list.remove(DataModelNodeFieldType.CHECKBOX);
                    list.remove(DataModelNodeFieldType.COMBOBOX);
                    list.remove(DataModelNodeFieldType.RADIOGROUP);
                    break;
                }
                case BOOLEAN:
                {
                    list.remove(DataModelNodeFieldType.DATEFIELD);
                    list.remove(DataModelNodeFieldType.DATETIMEFIELD);
                    list.remove(DataModelNodeFieldType.TIMEFIELD);
                    list.remove(DataModelNodeFieldType.EDITFIELD);
                    list.remove(DataModelNodeFieldType.COMBOBOX);
                    list.remove(DataModelNodeFieldType.RADIOGROUP);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        return list;
    }

    /**
     * Realigns the rule after the node's data type has changed. If the current type is not allowed
     * for the new data type, setValidationType switches to the first allowed one, ANY_VALUE, which
     * also resets operator and values. A LIST rule that is still allowed loses its entries. The
     * dialog field is cleared in every case so that the default for the new type applies.
     */
    public void updateByType(final DataModelNodeDataType dataType)
    {
        final ValidationType[] allowedTypes = getAllowedValidationTypes(dataType);
        boolean needChange = true;
        for (final ValidationType type : allowedTypes)
        {
            if (type.equals(mValidationType))
            {
                needChange = false;
                break;
            }
        }
        if (needChange)
        {
            setValidationType(allowedTypes[0]);
        }
        else
        {
            if (mValidationType.equals(ValidationType.LIST))
            {
                // maybe simple set the internal list of values to null?
                // this could lead to display of empty list...
                mValues = null;
            }
        }

        mDialogField = null; // can be retrieved by getDefaultFieldType() method
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public void setErrorMessage(final String errorMessage)
    {
        mErrorMessage = errorMessage;
    }

    /**
     * Builds the message a failed check would show for the current type, without looking at any
     * input. validate uses it directly for ANY_VALUE, LIST, DATAMODEL_NODE and PATTERN, and the
     * typed checks call the same bound-aware builders below.
     */
    public String getDefaultErrorMessage(final String variableName, final DataModelNodeDataType dataType,
        final IDataModelNodeInstanceProvider dataModelNodeInstanceProvider,
        final DataModelNode node, final Locale locale, final IResourceProvider resourceProvider,
        final DataProviderManager dataProviderManager)
    {
        switch (mValidationType)
        {
            case DECIMAL_NUMBER:
            {
                return getDefaultDoubleErrorMessage(variableName);
            }
            case WHOLE_NUMBER:
            {
                return getDefaultIntErrorMessage(false, variableName);
            }
            case TEXT_LENGTH:
            {
                return getDefaultIntErrorMessage(true, variableName);
            }
            case LIST:
            case DATAMODEL_NODE:
            {
                // Lists the allowed entries for the not-allowed message, each as "description -
                // value", the value alone or the description alone, joined with ", ". Example,
                // assuming no bundle texts: value A with description Alpha plus value B without
                // description gives "Alpha - A, B". A null or empty list shows "?" in quotes, and
                // a provider exception leaves the list empty.
                StringBuilder allowedValues = new StringBuilder();
                try
                {
                    ValidationValue[] values = null;

                    values = getValues(dataProviderManager == null
                        ? null :
                        dataProviderManager.getRoot(),
                        dataModelNodeInstanceProvider);

                    if (values != null && values.length != 0)
                    {
                        final MetadataNodeInstanceDescriptionHelper defHelper = new MetadataNodeInstanceDescriptionHelper(node);
                        for (final ValidationValue listValue : values)
                        {
                            if (listValue != null)
                            {
                                DataModelNodeDescriptionHelper helper = listValue.getDescriptionHelper();
                                if(helper == null)
                                {
                                    helper = defHelper;
                                }

                                // The shown value is the bundle text for localizable entries. It
                                // falls back to the raw value when the key yields null and becomes
                                // "" on an encoding failure.
                                final String defValue = (listValue.mValue == null ? null : listValue.mValue.toString());
                                String s = defValue;
                                if(helper.localizableValue())
                                {
                                    try
                                    {
                                        final String key = helper.getResourceBundleKey(DataModelNodeDescriptionHelper.
                                            getListValidationValueKey(listValue));

                                        final LocalizedStringResolver resolver = getLocalizedStringResolver(node,
                                            locale, resourceProvider);

                                        s = resolver.resolve(key);

                                        if(s == null)
                                        {
                                            s = defValue;
                                        }
                                    }
                                    catch(UnsupportedEncodingException ignore)
                                    {
                                        s = "";
                                    }
                                }

                                String desc;
                                try
                                {
                                    // For DATAMODEL_NODE, the entry's value itself is the
                                    // description key, so it must be a String or the cast fails;
                                    // for LIST, a key derived from the entry is used. Without a
                                    // bundle text, the stored description applies.
                                    final String key = helper.getResourceBundleKey(
                                        (mValidationType == ValidationType.DATAMODEL_NODE
                                        ? (String) listValue.getValue()
                                        : DataModelNodeDescriptionHelper.getListValidationDescKey(listValue)));

                                    final LocalizedStringResolver resolver = getLocalizedStringResolver(
                                        node, locale, resourceProvider);

                                    desc = resolver.resolve(key);

                                    if(desc == null)
                                    {
                                        desc = (listValue.mDescription == null ? null : listValue.mDescription);
                                    }
                                }
                                catch(UnsupportedEncodingException ignore)
                                {
                                    desc = "";
                                }

                                if (!StringUtilities.isEmpty(desc))
                                {
                                    if(StringUtilities.isEmpty(s))
                                    {
                                        s = desc;
                                    }
                                    else
                                    {
                                        s = desc + " - " + s;
                                    }
                                }

                                if (!StringUtilities.isEmpty(s))
                                {
                                    if (allowedValues.length() > 0)
                                    {
                                        allowedValues.append(", ");
                                    }
                                    allowedValues.append(s);
                                }
                            }
                        }
                    }
                    else
                    {
                        allowedValues = new StringBuilder("\"?\"");
                    }
                }
                catch (final DataModelNodeInstanceProviderException ignore)
                {
                }
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_NOT_ALLOWED"),
                    variableName, allowedValues.toString());
            }
            // The message names only the field; the regex itself does not appear in it.
            case PATTERN: //TODO: how to get the regex definition into this class?
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_PATTERN"),
                    variableName);
            }
            case DATE:
            case TIME:
            {
                return getDefaultDateErrorMessage(variableName);
            }
            // For ANY_VALUE, the message reports a format error for NUMBER, DATETIME and BOOLEAN.
            // For text it is "" when empties are allowed, and the empty-value message otherwise.
            case ANY_VALUE:
            {
                if (DataModelNodeDataType.NUMBER.equals(dataType))
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_NUMBER"),
                        variableName);
                }
                else if (DataModelNodeDataType.DATETIME.equals(dataType))
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DATE_TIME"),
                        variableName);
                }
                else if (DataModelNodeDataType.BOOLEAN.equals( dataType))
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_BOOLEAN"),
                        variableName);
                }
                return isEmptyValueAllowed() ? "" : getDefaultEmptyValueErrorMessage(variableName);
            }
            default:
            {
                return "";
            }
        }
    }

    /**
     * Both DATE and TIME rules use the default locale's output format for their kind. Only Date
     * and CurrentDateTimeValue entries count as bounds.
     */
    private String getDefaultDateErrorMessage(final String variableName)
    {
        final AbstractValueFormat dateFormat;
        if (mValidationType.equals(ValidationType.DATE))
        {
            dateFormat = DateValueFormat.createOutputDefault(Locale.getDefault(),
                DateValueFormat.DateValueType.DATE);
        }
        else
        {
            dateFormat = DateValueFormat.createOutputDefault(Locale.getDefault(),
                DateValueFormat.DateValueType.TIME);
        }

        boolean minCurrent = false;
        boolean maxCurrent = false;
        final Date min = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Date
            ? (Date) mValues[0].mValue
            : null);
        final Date max = (mValues != null && mValues.length > 1 && mValues[1] != null &&
            mValues[1].mValue instanceof Date
            ? (Date) mValues[1].mValue
            : null);
        // A missing bound appears as "?" in quotes. A CurrentDateTimeValue bound then replaces
        // that text with TODAY for DATE rules or NOW for TIME rules and sets the matching flag,
        // because its Date reading above is null.
        String minStr = (min == null ? "\"?\""
                         : DataModelNodeValueFormatter.format(dateFormat,
                              DataModelNodeValueSerializer.serialize(min), Locale.getDefault()));
        if (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof CurrentDateTimeValue)
        {
            minStr = (mValidationType.equals(ValidationType.DATE)
                      ? Messages.getString("DataModelNodeValidation.TODAY")
                      : Messages.getString("DataModelNodeValidation.NOW"));
            minCurrent = true;
        }

        String maxStr = (max == null ? "\"?\"" : DataModelNodeValueFormatter.format(dateFormat,
            DataModelNodeValueSerializer.serialize(max), Locale.getDefault()));
        if (mValues != null && mValues.length > 1 && mValues[1] != null &&
            mValues[1].mValue instanceof CurrentDateTimeValue)
        {
            maxStr = (mValidationType.equals(ValidationType.DATE)
                      ? Messages.getString("DataModelNodeValidation.TODAY")
                      : Messages.getString("DataModelNodeValidation.NOW"));
            maxCurrent = true;
        }

        // Single-value operators report mValues[0]; the range operators use both bounds.
        switch (mValidationOperator)
        {
            case EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_EQUAL"),
                    variableName, minStr);
            }
            case NOT_EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_EQUAL"),
                    variableName, minStr);
            }
            case LESS:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"),
                    variableName, minStr);
            }
            case LESS_OR_EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"),
                    variableName, minStr);
            }
            case GREATER:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"),
                    variableName, minStr);
            }
            case GREATER_OR_EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"),
                    variableName, minStr);
            }
            case BETWEEN:
            {
                // With exactly one bound present, BETWEEN reads as a one-sided rule: a lone
                // maximum gives "less or equal" to it, a lone minimum gives "greater or equal" to
                // it. The second condition excludes the case with both bounds missing, which falls
                // through to the two-bound message with two "?" placeholders.
                if (((min == null && !minCurrent) || (max == null && !maxCurrent)) &&
                    (min != null || minCurrent || max != null || maxCurrent))
                {
                    if (min == null && !minCurrent)
                    {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"),
                            variableName, maxStr);
                    }
                    else
                    {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"), 
                            variableName, minStr);
                    }
                }

                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_BETWEEN"),
                    variableName, minStr, maxStr);
            }
            case NOT_BETWEEN:
            {
                // The one-sided NOT_BETWEEN texts are the strict opposites: a lone maximum gives
                // "greater than" it and a lone minimum gives "less than" it, matching the pass
                // condition in validateDateTime.
                if (((min == null && !minCurrent) || (max == null && !maxCurrent)) &&
                    (min != null || minCurrent || max != null || maxCurrent))
                {
                    if (min == null && !minCurrent)
                    {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"),
                            variableName, maxStr);
                    }
                    else
                    {
                        return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), 
                            variableName, minStr);
                    }
                }

                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_BETWEEN"),
                    variableName, minStr, maxStr);
            }
            // ANY performs no comparison, so the only possible failure is an unreadable value, and
            // the message reports the date or time format.
            case ANY:
            {
                if (mValidationType.equals(ValidationType.DATE))
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DATE_FORMAT"), 
                        variableName);
                }
                else
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_TIME_FORMAT"), 
                        variableName);
                }
            }
            default:
            {
            }
        }

        return null;
    }

    /**
     * Uses Double.MIN_VALUE as the marker for a missing lower bound and Double.MAX_VALUE for a
     * missing upper one. This lets the one-sided BETWEEN and NOT_BETWEEN texts follow the same
     * pattern as for dates. Numbers are formatted for the default locale.
     */
    private String getDefaultDoubleErrorMessage(final String variableName)
    {
        Double value = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Number ? Double.valueOf(((Number) mValues[0].mValue).doubleValue()) : null);

        final double min = (value != null ? value.doubleValue() : Double.MIN_VALUE);
        final double max = (mValues != null && mValues.length > 1 && mValues[1] != null &&
            mValues[1].mValue instanceof Number
            ? ((Number) mValues[1].mValue).doubleValue()
            : Double.MAX_VALUE);

        final NumberValueFormat format = NumberValueFormat.createOutputDefault(Locale.getDefault());
        format.setThousandSeparator('\0');
        String valueStr = (value == null
                           ? "\"?\""
                           : DataModelNodeValueFormatter.format(format,
                                DataModelNodeValueSerializer.serialize(value), Locale.getDefault()));

        switch (mValidationOperator)
        {
            case EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_EQUAL"),
                    variableName, valueStr);
            }
            case NOT_EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_EQUAL"),
                    variableName, valueStr);
            }
            case LESS:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), 
                    variableName, valueStr);
            }
            case LESS_OR_EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"),
                    variableName, valueStr);
            }
            case GREATER:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"),
                    variableName, valueStr);
            }
            case GREATER_OR_EQUAL:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"),
                    variableName, valueStr);
            }
            case BETWEEN:
            {
                String minStr = (min == Double.MIN_VALUE
                                 ? "\"?\""
                                 : DataModelNodeValueFormatter.format(format,
                                       DataModelNodeValueSerializer.serialize(min), Locale.getDefault()));
                String maxStr =  (max == Double.MAX_VALUE
                                 ? "\"?\""
                                 : DataModelNodeValueFormatter.format(format,
                                       DataModelNodeValueSerializer.serialize(max), Locale.getDefault()));
                if ((min != Double.MIN_VALUE && max != Double.MAX_VALUE) ||
                    (min == Double.MIN_VALUE && max == Double.MAX_VALUE))
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_BETWEEN"),
                        variableName, minStr, maxStr);
                }

                if (min != Double.MIN_VALUE)
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"), 
                        variableName, minStr);
                }
                else
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"), 
                        variableName, maxStr);
                }
            }
            case NOT_BETWEEN:
            {
                String minStr = (min == Double.MIN_VALUE
                        ? "\"?\""
                        : DataModelNodeValueFormatter.format(format,
                              DataModelNodeValueSerializer.serialize(min), Locale.getDefault()));
                String maxStr =  (max == Double.MAX_VALUE
                        ? "\"?\""
                        : DataModelNodeValueFormatter.format(format,
                              DataModelNodeValueSerializer.serialize(max), Locale.getDefault()));
                if ((min != Double.MIN_VALUE && max != Double.MAX_VALUE) ||
                    (min == Double.MIN_VALUE && max == Double.MAX_VALUE))
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_BETWEEN"),
                        variableName, minStr, maxStr);
                }

                if (min != Double.MIN_VALUE)
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"), 
                        variableName, minStr);
                }
                else
                {
                    return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"), 
                        variableName, maxStr);
                }
            }
            case ANY:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_DECIMAL"), 
                    variableName);
            }
            default:
            {
            }
        }

        return null;
    }

    /**
     * Same layout as the decimal variant, with Long bounds and optional length wording. For
     * TEXT_LENGTH, inclusive operators are reworded as strict length messages by shifting the
     * number: LESS_OR_EQUAL 5 becomes "less than 6" and GREATER_OR_EQUAL 3 becomes "greater than
     * 2". A one-sided BETWEEN shifts its bound the same way, so a lone minimum of 3 reads "greater
     * than 2" and a lone maximum of 10 reads "less than 11".
     */
    private String getDefaultIntErrorMessage(final boolean textLength, final String variableName)
    {
        Long value = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Long ? (Long) mValues[0].mValue : null);

        long min = (mValues != null && mValues.length > 0 && mValues[0] != null &&
            mValues[0].mValue instanceof Long ? ((Long) mValues[0].mValue).longValue() : Long.MIN_VALUE);
        long max = (mValues != null && mValues.length > 1 && mValues[1] != null &&
            mValues[1].mValue instanceof Long ? ((Long) mValues[1].mValue).longValue() : Long.MAX_VALUE);

        if (textLength)
        {
            if (mValidationOperator.equals(ValidationOperator.LESS_OR_EQUAL))
            {
                if (value != null)
                {
                    value++;
                }
            }
            else if (mValidationOperator.equals(ValidationOperator.GREATER_OR_EQUAL))
            {
                // A length of at least 0 is satisfied by any text, so no message exists and null
                // is returned; the one-sided BETWEEN below does the same for a minimum of 0.
                if (value != null)
                {
                    if (value == 0L)
                    {
                        // zero is the minimum string length
                        return null;
                    }
                    value--;
                }
            }
            else if (mValidationOperator.equals(ValidationOperator.BETWEEN))
            {
                if (min != Long.MIN_VALUE && max == Long.MAX_VALUE)
                {
                    if (min == 0L)
                    {
                        return null;
                    }
                    min--;
                }
                else if (min == Long.MIN_VALUE && max != Long.MAX_VALUE)
                {
                    max++;
                }
            }
        }

        NumberValueFormat format = NumberValueFormat.createOutputDefault(Locale.getDefault());
        format.setThousandSeparator('\0');
        String valueStr = (value == null
                           ? "\"?\""
                           : DataModelNodeValueFormatter.format(format,
                                DataModelNodeValueSerializer.serialize(value), Locale.getDefault()));

        // Each case pairs a LENGTH text for TEXT_LENGTH with a VALUE text for whole numbers. After
        // the shifts above, LESS_OR_EQUAL and GREATER_OR_EQUAL use the strict LENGTH_LESS and
        // LENGTH_GREATER wording.
        switch (mValidationOperator)
        {
            case EQUAL:
            {
                final String message = (textLength
                    ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_EQUAL")
                    : Messages.getString("DataModelNodeValidation.ERROR_VALUE_EQUAL"));
                return MessageFormat.format(message, variableName, valueStr);
            }
            case NOT_EQUAL:
            {
                final String message = (textLength
                    ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_NOT_EQUAL")
                    : Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_EQUAL"));
                return MessageFormat.format(message, variableName, valueStr);
            }
            case LESS:
            {
                final String message = (textLength
                    ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS")
                    : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"));
                return MessageFormat.format(message, variableName, valueStr);
            }
            case LESS_OR_EQUAL:
            {
                final String message = (textLength
                    ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS")
                    : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"));
                return MessageFormat.format(message, variableName, valueStr);
            }
            case GREATER:
            {
                final String message = (textLength
                    ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER")
                    : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"));
                return MessageFormat.format(message, variableName, valueStr);
            }
            case GREATER_OR_EQUAL:
            {
                final String message = (textLength
                    ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER")
                    : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"));
                return MessageFormat.format(message, variableName, valueStr);
            }
            case BETWEEN:
            {
                String minStr = (min == Long.MIN_VALUE
                                 ? "\"?\""
                                 : DataModelNodeValueFormatter.format(format,
                                       DataModelNodeValueSerializer.serialize(min), Locale.getDefault()));
                String maxStr = (max == Long.MAX_VALUE
                                 ? "\"?\""
                                 : DataModelNodeValueFormatter.format(format,
                                       DataModelNodeValueSerializer.serialize(max), Locale.getDefault()));
                // Both or neither bound present gives the two-bound message; otherwise the
                // one-sided wording applies, which for text lengths uses the shifted bound.
                if ((min != Long.MIN_VALUE && max != Long.MAX_VALUE) ||
                    (min == Long.MIN_VALUE && max == Long.MAX_VALUE))
                {
                    final String message = (textLength
                        ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_BETWEEN")
                        : Messages.getString("DataModelNodeValidation.ERROR_VALUE_BETWEEN"));
                    return MessageFormat.format(message, variableName, minStr, maxStr);
                }

                if (min != Long.MIN_VALUE)
                {
                    final String message = (textLength
                        ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER")
                        : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER_EQUAL"));
                    return MessageFormat.format(message, variableName, minStr);
                }
                else
                {
                    final String message = (textLength
                        ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS")
                        : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS_EQUAL"));
                    return MessageFormat.format(message, variableName, maxStr);
                }
            }
            case NOT_BETWEEN:
            {
                String minStr = (min == Long.MIN_VALUE
                                 ? "\"?\""
                                 : DataModelNodeValueFormatter.format(format,
                                       DataModelNodeValueSerializer.serialize(min), Locale.getDefault()));
                String maxStr = (max == Long.MAX_VALUE
                                 ? "\"?\""
                                 : DataModelNodeValueFormatter.format(format,
                                       DataModelNodeValueSerializer.serialize(max), Locale.getDefault()));
                if ((min != Long.MIN_VALUE && max != Long.MAX_VALUE) ||
                    (min == Long.MIN_VALUE && max == Long.MAX_VALUE))
                {
                    final String message = (textLength
                        ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_NOT_BETWEEN")
                        : Messages.getString("DataModelNodeValidation.ERROR_VALUE_NOT_BETWEEN"));
                    return MessageFormat.format(message, variableName, minStr, maxStr);
                }

                if (min != Long.MIN_VALUE)
                {
                    final String message = (textLength
                        ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_LESS")
                        : Messages.getString("DataModelNodeValidation.ERROR_VALUE_LESS"));
                    return MessageFormat.format(message, variableName, minStr);
                }
                else
                {
                    final String message = (textLength
                        ? Messages.getString("DataModelNodeValidation.ERROR_LENGTH_GREATER")
                        : Messages.getString("DataModelNodeValidation.ERROR_VALUE_GREATER"));
                    return MessageFormat.format(message, variableName, maxStr);
                }
            }
            case ANY:
            {
                return MessageFormat.format(Messages.getString("DataModelNodeValidation.ERROR_INVALID_INT"), 
                    variableName);
            }
            default:
            {
            }
        }

        return null;
    }

    /**
     * Copies every field into a new rule. The values array is a new array, but its ValidationValue
     * elements are shared with the original, so setID or setValue on an element affects both
     * rules.
     */
    @Override
    public DataModelNodeValidation clone()
    {
        final DataModelNodeValidation clone = new DataModelNodeValidation(mValidationType);
        clone.mDialogField = mDialogField;
        clone.mEmptyValueAllowed = mEmptyValueAllowed;
        clone.mErrorMessage = mErrorMessage;
        clone.mLabel = mLabel;
        clone.mValidationOperator = mValidationOperator;
        clone.mDataModelNodePath = mDataModelNodePath;
        clone.mValues = (mValues != null ? mValues.clone() : null);
        clone.mScript = mScript;
        return clone;
    }

    /**
     * Mirrors equals: the operator is left out for ANY_VALUE, LIST and PATTERN, and a null values
     * array hashes like an empty one. The dialog field and the script take part in neither the
     * hash nor equality.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mEmptyValueAllowed ? 1231 : 1237);
        result = prime * result + (mErrorMessage == null ? 0 : mErrorMessage.hashCode());
        result = prime * result + (mLabel == null ? 0 : mLabel.hashCode());
        result = prime * result + (mValidationOperator == null || mValidationType == ValidationType.ANY_VALUE ||
            mValidationType == ValidationType.LIST || mValidationType == ValidationType.PATTERN
            ? 0 : mValidationOperator.hashCode());
        result = prime * result + (mValidationType == null ? 0 : mValidationType.hashCode());
        result = prime * result + (mDataModelNodePath == null ? 0 : mDataModelNodePath.hashCode());
        result = prime * result + (mValues == null || mValues.length == 0 ? 0 : Arrays.hashCode(mValues));
        return result;
    }

    /**
     * returns true, if the other object is semantically equal to this object.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // Compares the fields that define the rule's behaviour and message: empty flag, error
        // message, type, label, node path, operator where relevant, and values.
        final DataModelNodeValidation other = (DataModelNodeValidation) obj;
        if (mEmptyValueAllowed != other.mEmptyValueAllowed)
        {
            return false;
        }
        if (mErrorMessage == null)
        {
            if (other.mErrorMessage != null)
            {
                return false;
            }
        }
        else if (!mErrorMessage.equals(other.mErrorMessage))
        {
            return false;
        }
        if (mValidationType != other.mValidationType)
        {
            return false;
        }
        // An empty label on this side matches a null label on the other, and both hash to 0; a
        // null label on this side matches only null. The node path below follows the same rule.
        if (mLabel == null)
        {
            if (other.mLabel != null)
            {
                return false;
            }
        }
        else if ((other.mLabel != null || !StringUtilities.isEmpty(mLabel)) && !mLabel.equals(other.mLabel))
        {
            return false;
        }

        if (mDataModelNodePath == null)
        {
            if (other.mDataModelNodePath != null)
            {
                return false;
            }
        }
        else if ((other.mDataModelNodePath != null || !StringUtilities.isEmpty(mDataModelNodePath)) &&
            !mDataModelNodePath.equals(other.mDataModelNodePath))
        {
            return false;
        }

        // The operator counts only for types that use one. ANY_VALUE, LIST and PATTERN rules get
        // ANY from setValidationType, so a different stored operator does not make them differ.
        switch (mValidationType)
        {
            case ANY_VALUE:
            case LIST:
            case PATTERN:
            {
                break;
            }
            default:
            {
                if (mValidationOperator != other.mValidationOperator)
                {
                    return false;
                }
            }
        }

        // Null and empty value arrays count as equal. Otherwise Arrays.equals compares entries
        // pairwise with ValidationValue.equals, so order matters and IDs are ignored.
        if (other.mValues == null || other.mValues.length == 0)
        {
            if (!(mValues == null || mValues.length == 0))
            {
                return false;
            }
        }
        else if (!Arrays.equals(mValues, other.mValues))
        {
            return false;
        }

        return true;
    }

    /**
     * True for the two types whose allowed values form a list; getValues asks this of the source
     * node before translating its stored list keys into descriptions.
     */
    public boolean isListValidation()
    {
        return mValidationType == ValidationType.DATAMODEL_NODE ||
            mValidationType == ValidationType.LIST;
    }

    /**
     * this method creates a node reference to be used for a list validation of an other node. if <code>path</code>
     * starts with "$document" it is returned "as is". otherwise '/' is replaced by '.' and, if the path starts
     * with '.', the leading document name is removed.
     *
     * @param path
     *            the path to be converted
     * @return a node reference path
     */
    public static String getNodeValidationFromPath(String path)
    {
        // Examples: "/doc/a/b" becomes ".doc.a.b", then loses the leading dot and the document
        // segment, yielding "a.b". "/doc" yields "", and "a/b" yields "a.b". The "$document" test
        // is case-insensitive.
        if (path.toLowerCase().startsWith("$document"))
        {
            return path;
        }
        path = path.replace('/', '.');

        if (path.indexOf('.') == 0)
        {
            // remove document name
            path = path.substring(1);
            final int indexOf = path.indexOf('.');
            path = indexOf == -1 ? "" : path.substring(indexOf + 1);
        }

        return path;
    }

    /**
     * finds the validation value (of a list validation) whose value equals the given key.
     *
     * @param valueKey the actual value
     * @return the validation value (if available) or {@code null}
     */
    public ValidationValue findListValidationValue(final Object valueKey)
    {
        // Returns the first entry in array order whose non-null value equals valueKey, so the
        // key's type must match the stored type. A null key finds nothing.
        if (mValues != null)
        {
            for (ValidationValue validationValue : mValues)
            {
                if (validationValue.getValue() != null && validationValue.getValue().equals(valueKey))
                {
                    return validationValue;
                }
            }
        }

        return null;
    }
}
