package de.dorrevia.mtext.tonic.data.validation;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeProvider;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.IDataNodeProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueFormatter;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.IDateTimeValueFormatter;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.i18n.ValidationMessagesService;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DataNodeValidation {

    public static enum ValidationType {
        /** Beliebiger Wert. */
        ANY_VALUE,
        /** Ganze Zahl. */
        WHOLE_NUMBER,
        /** Dezimale Zahl. */
        DECIMAL_NUMBER,
        /** Datum. */
        DATE,
        /** Zeit. */
        TIME,
        /** Textlänge. */
        TEXT_LENGTH,
        /** Aus einer Liste. */
        LIST,
        /** Muster. */
        PATTERN,
        /** Ergebnis aus Datenmodell Knotenabfrage. */
        DATA_NODE;
    }
    public static enum ValidationOperator {
        /** Beliebiger Wert. */
        ANY,
        /** Gleich {@code ==}. */
        EQUAL,
        /** Kleiner {@code <}. */
        LESS,
        /** Kleiner oder gleich {@code <=}. */
        LESS_OR_EQUAL,
        /** Größer {@code >}. */
        GREATER,
        /** Größer oder gleich {@code >=}. */
        GREATER_OR_EQUAL,
        /** Ungleich {@code !=}. */
        NOT_EQUAL,
        /** Zwischen. */
        BETWEEN,
        /** Nicht zwischen. */
        NOT_BETWEEN,
    }

    public static enum DataNodeFieldType {
        /** Hier sind alle Feldtypen aufgeführt, die in den Dialogen zur Auswahl stehen.
         */

        EDITFIELD, COMBOBOX, CHECKBOX, DATEFIELD, DATETIMEFIELD, TIMEFIELD, RADIOGROUP;

        public static DataNodeFieldType getDefaultFieldType(DataType dataType){
            if (dataType!=null) {
                switch (dataType) {
                    case TEXT:
                    case NUMBER:
                        return EDITFIELD;
                    case BOOLEAN:
                        return CHECKBOX;
                    case DATETIME:
                        return DATEFIELD;
                    default:
                }
            }
            return EDITFIELD;
        }

    }

    public static class CurrentDateTimeValue {
        public Date getValue() {
            return new Date();
        }
    }

    private ValidationType mValidationType = ValidationType.ANY_VALUE;
    private ValidationOperator mValidationOperator = ValidationOperator.ANY;
    private ValidationValue[] mValues;
    private boolean mEmptyValueAllowed = true;
    private DataNodeFieldType mDialogField;
    private Localizable mLabel;
    private String mDataNodePath;
    private Script mScript;

    private Localizable mErrorMessage;

    @Attribute(name="datamodel-node-name")
    public String getDataNodePath(){
        return mDataNodePath;
    }

    public void setDataNodePath(String s){
        mDataNodePath=s;
    }

    public DataNodeValidation() {
        this(ValidationType.ANY_VALUE, true);
    }

    public DataNodeValidation(ValidationType validationType) {
        this(validationType, true);
    }

    public DataNodeValidation(ValidationType validationType, boolean emptyValueAllowed) {
        mValidationType = validationType;
        mEmptyValueAllowed = emptyValueAllowed;
    }

    public DataNodeValidation(ValidationType validationType, ValidationOperator validationOperator,
                       Iterable<ValidationValue> validationValues, Boolean emptyValueAllowed,
                              DataNodeFieldType dialogField, Localizable label,String dataNodePath, Localizable errorMessage, Script scriptObject) {
        mValidationType = validationType;
        mValidationOperator = validationOperator;
        if (validationValues == null) {
            mValues = new ValidationValue[0];
        } else {
            List<ValidationValue> list = new ArrayList<ValidationValue>();
            for (ValidationValue value: validationValues) {
                list.add(value);
            }
            mValues = list.toArray(new ValidationValue[list.size()]);
        }
        mEmptyValueAllowed = emptyValueAllowed == null ? true : emptyValueAllowed.booleanValue();
        mDialogField=dialogField;
        mLabel=label;
        mDataNodePath=dataNodePath;

        mErrorMessage = errorMessage;
        mScript = scriptObject;
    }

    @Attribute(name="validation-type")
    public ValidationType getValidationType() {
        return mValidationType;
    }

    @Attribute(name="operator")
    public ValidationOperator getValidationOperator() {
        return mValidationOperator;
    }

    public Iterable<ValidationValue> getValidationValues() {
        if (mValues != null) {
            return Arrays.asList(mValues);
        }
        return Collections.emptyList();
    }

    public ValidationValue[] _getValues() {
        return mValues;
    }

    public ValidationValue[] getValues(IDataNodeProvider dataNodeProvider) throws IDataNodeProvider.DataNodeProviderException {
        if (mValidationType==ValidationType.DATA_NODE) {

            List<DataNode> dataNodes=dataNodeProvider==null? null:dataNodeProvider.getDataNodes(mDataNodePath);
            if (dataNodes==null)
                return null;

            ValidationValue[] result=new ValidationValue[dataNodes.size()];

            int i=0;
            for (DataNode dataNode:dataNodes) {
                result[i++]=new ValidationValue(dataNode.getValue(),dataNode.getValueDescription());
            }
            return result;
        }
            return mValues;
    }

    public boolean isListValidation() {
        return mValidationType==ValidationType.DATA_NODE || mValidationType == ValidationType.LIST;
    }

    public boolean isScriptValidation() {
        return mScript != null && !mScript.isEmpty();
    }

    @Attribute(name="allow-empty-value")
    public boolean isEmptyValueAllowed() {
        return mEmptyValueAllowed;
    }

    @Attribute(name="dialog-field")
    public DataNodeFieldType getDialogField() {
        return mDialogField;
    }

    public DataNodeFieldType getDialogField(DataType dataType) {
        if (mDialogField == null) {
            if (mValidationType == ValidationType.DATE) {
                return DataNodeFieldType.DATEFIELD;
            }

            int notNullValues = 0;
            if (mValues != null) {
                for (ValidationValue validationValue : mValues) {
                    if (validationValue != null && validationValue.getValue() != null) {
                        notNullValues++;
                    }
                }
            }

            if (mValidationType == ValidationType.LIST
                    || mValidationType==ValidationType.DATA_NODE
                    || (mValidationType == ValidationType.ANY_VALUE && notNullValues > 1)) {
                return DataNodeFieldType.COMBOBOX;
            }
            return DataNodeFieldType.getDefaultFieldType(dataType);
        }
        return mDialogField;
    }

    @Attribute(name="label")
    public Localizable getLabel() {
        return mLabel;
    }

    // ********************************************** Setter

    public void setValidationType(ValidationType validationType) {
        if (!validationType.equals(mValidationType)) {
            mValidationType = validationType;
            mValidationOperator = getAllowedValidationOperators(mValidationType)[0];
            mValues = null;
        }
    }

    public void setValidationOperator(ValidationOperator validationOperator) {
        mValidationOperator = validationOperator;
    }

    public void setValidationValues(ValidationValue[] values) {
        mValues = values;
    }

    public void setEmptyValueAllowed(boolean emptyValueAllowed) {
        mEmptyValueAllowed = emptyValueAllowed;
    }

    public void setDialogField(DataNodeFieldType dialogField) {
        mDialogField = dialogField;
    }

    public void setLabel(Localizable label) {
        mLabel = label;
    }

    private boolean mValidationScriptRunning = false;

    private String executeValidationScript(ExpressionContext expressionContext, String validationScript, Language language) {
        DataValidator dataValidator = ValidationProblemExceptionValidatorFactory.getInstance().createValidationProblemExceptionValidator(language);
        ContextRegistry.getInstance().push(DataValidator.class, dataValidator);
        boolean gfEnabled = GlobalFunctionsContext.setEnabled(true);
        try {
            mValidationScriptRunning = true;
            try {
                ExpressionUtil.execute(new Expression(validationScript, Boolean.class), expressionContext, null);
            } finally {
                mValidationScriptRunning = false;
            }
            if (!dataValidator.hasErrors()) {
                return null;
            }
            return dataValidator.getErrors().iterator().next().getMessage();
        } finally {
            ContextRegistry.getInstance().pop(DataValidator.class);
            GlobalFunctionsContext.setEnabled(gfEnabled);
        }
    }

    public String validate(Object value, String nodeName, DataType dataType, IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node, String nodePath, Language language) throws IDataNodeProvider.DataNodeProviderException {

        return validate(value, nodeName, dataType, dataNodeProvider, node, nodePath, language,null);
    }

    public String validate(Object value, String nodeName, DataType dataType, IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node, String nodePath, Language language, Language validationLanguage) throws IDataNodeProvider.DataNodeProviderException {

        return validate(value, nodeName, dataType, dataNodeProvider, node, nodePath, language,new ExpressionContext(),validationLanguage);
    }

    public String getVariableName(Language language, String nodePath, String nodeName) {
        String labelValue = mLabel == null ? null : mLabel.getValue(language);
        String variableName = Utils.isEmpty(labelValue) ? (Utils.isEmpty(nodePath) ? nodeName==null? "":nodeName : nodePath) : labelValue;
        return variableName;
    }
    public String validate(Object value, String nodeName, DataType dataType, IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node, String nodePath, Language language, ExpressionContext expressionContext, Language validationLanguage) throws IDataNodeProvider.DataNodeProviderException {

        if (mValidationScriptRunning) {
            return null;
        }
        String variableName = getVariableName(language, nodePath, nodeName);

        String validationScript = getScript();
        if (Utils.isNotEmpty(validationScript)) {
            return executeValidationScript(expressionContext, validationScript, language);
        }

        if (value == null || Utils.isEmpty(value.toString())) {
            return getErrorMessage(
                    mEmptyValueAllowed ? null : getDefaultEmptyValueErrorMessage(variableName),
                    node, language);
        }
        if (!ValidationOperator.ANY.equals(mValidationOperator) && (mValues == null || mValues.length == 0)) {
            return null;
        }
        switch (mValidationType) {
        case ANY_VALUE:
            if (ValidationType.ANY_VALUE.equals(mValidationType)) {
                value=DataNodeValueSerializer.deserializeValue(value, dataType);
                return getErrorMessage(value != null ? null :
                                getDefaultErrorMessage(variableName, dataType, null, node, nodePath, language),
                        node, language
                        );
            }
            return null;
        case DATA_NODE:
        case LIST:
            return getErrorMessage(validateListValue(variableName, value, dataType,dataNodeProvider, node, nodePath, language,validationLanguage),
                    node, language);
        case PATTERN: {
            if (mValues == null || mValues.length <= 0 || !(mValues[0].getValue() instanceof Localizable)) {
                return null;
            }
            Localizable localizablePattern = (Localizable)mValues[0].getValue();
            String pattern = localizablePattern.getValue(language);
            if (!Utils.isEmpty(pattern)) {
                MatchResult result = null;
                try {
                    result = RegExp.compile(pattern).exec(value.toString());
                } catch (Exception e) {
                    return e.getMessage();
                }
                return getErrorMessage(
                        result != null ? null :
                                getDefaultErrorMessage(variableName, dataType, null, node, nodePath, language),
                        node, language
                        );
            }
        }
        return null;
        case TEXT_LENGTH: {
            int length = value.toString().length();
            return getErrorMessage(validateWholeNumber(length, true, variableName, language),
                    node, language
                    );
        }
        case WHOLE_NUMBER:
            return getErrorMessage(validateWholeNumber(value, false, variableName, language),
                    node, language
                    );
        case DECIMAL_NUMBER:
            return getErrorMessage(validateDouble(language, value, variableName),
                    node, language
                    );
        case DATE:
            return getErrorMessage(validateDate(language, value, variableName),
                    node, language
                    );
        case TIME:
            return getErrorMessage(validateTime(language, value, variableName),
                    node, language
                    );
        }
        return null;
    }

    private String getDefaultEmptyValueErrorMessage(String variableName) {
        return getMessages().errorEmptyValue(variableName);
    }

    private String getErrorMessage(String validationResult, AbstractDataNodeDef node, Language language) {
        if (!Utils.isEmpty(validationResult)) {
            String errorMsg = null;
            if (mErrorMessage != null) {
                errorMsg = mErrorMessage.getValue(language);
            }
            if (!Utils.isEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        return validationResult;
    }

    private String validateTime(Language language, Object o, String variableName) {
        Date dateValue;
        if (o instanceof Date) {
            dateValue = (Date)o;
        } else if (o instanceof CurrentDateTimeValue) {
            dateValue = ((CurrentDateTimeValue)o).getValue();
        } else {
            dateValue = DataNodeValueSerializer.deserializeDateTime(o.toString());
            if (dateValue == null) {
                return getMessages().errorInvalidTimeFormat(variableName);
            }
        }
        dateValue = clearDateTimeFields(dateValue, language, false);
        return validateDateTime(language, dateValue, variableName);
    }

    private Date clearDateTimeFields(Date dateValue, Language language, boolean isDate) {
        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
        if (isDate) {
            String format = formatter.format(dateValue, language, "dd-MM-yyyy");
            return formatter.parse(format, language, "dd-MM-yyyy");
        } else {
            String format = formatter.format(dateValue, language, "HH:mm:ss");
            return formatter.parse(format, language, "HH:mm:ss");
        }
    }

    private String validateDate(Language language, Object o, String variableName) {
        Date dateValue;
        if (o instanceof Date) {
            dateValue = (Date)o;
        } else {
            dateValue = DataNodeValueSerializer.deserializeDateTime(o.toString());
            if (dateValue == null) {
                return getMessages().errorInvalidDateFormat(variableName);
            }
        }
        dateValue = clearDateTimeFields(dateValue, language, true);
        return validateDateTime(language, dateValue, variableName);
    }

    private String validateDateTime(Language language, Date dateValue, String variableName) {
        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
        boolean isDate = ValidationType.DATE.equals(mValidationType);
        dateValue = clearDateTimeFields(dateValue, language, isDate);
        Date value = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Date
                ? (Date)mValues[0].getValue()
                : null;
        if (mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].getValue() instanceof CurrentDateTimeValue) {
            value = clearDateTimeFields(new Date(), language, isDate);
            if (!isDate) {
                String timeStr = formatter.format(value, Language.US, DateValueFormat.DateValueType.TIME, 2);
                value = DataNodeValueSerializer.deserializeTime(timeStr);
            }
        }

        if (value != null) {
            value = clearDateTimeFields(value, language, isDate);
        }
        Date min = value;
        Date max = mValues != null && mValues.length > 1 && mValues[1] != null
                && mValues[1].getValue() instanceof Date
                ? (Date)mValues[1].getValue()
                : null;
        if (mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].getValue() instanceof CurrentDateTimeValue) {
            max = clearDateTimeFields(new Date(), language, isDate);
            if (!isDate) {
                String timeStr = formatter.format(max, Language.US, DateValueFormat.DateValueType.TIME, 2);
                max = DataNodeValueSerializer.deserializeTime(timeStr);
            }
        }
        if (max != null) {
            max = clearDateTimeFields(max, language, isDate);
        }
        String message = getDefaultDateErrorMessage(language, variableName);
        switch (mValidationOperator) {
        case EQUAL:
            return value != null && !value.equals(dateValue) ?
                    message
                    :
                    null;
        case NOT_EQUAL:
            return value != null && value.equals(dateValue) ?
                    message
                    :
                    null;
        case LESS:
            return value != null && value.compareTo(dateValue) <= 0 ?
                    message
                    :
                    null;
        case LESS_OR_EQUAL:
            return value != null && value.compareTo(dateValue) < 0 ?
                    message
                    :
                    null;
        case GREATER:
            return value != null && value.compareTo(dateValue) >= 0 ?
                    message
                    :
                    null;
        case GREATER_OR_EQUAL:
            return value != null && value.compareTo(dateValue) > 0 ?
                    message
                    :
                    null;
        case BETWEEN:
            boolean result = (min == null || min.compareTo(dateValue) <= 0)
                    && (max == null || max.compareTo(dateValue) >= 0);
            if (!result) {
                return message;
            }
            return null;
        case NOT_BETWEEN: {
            result = (min != null && min.compareTo(dateValue) > 0)
                    || (max != null && max.compareTo(dateValue) < 0);
            if (!result) {
                return message;
            }
            return null;
        }
        }
        return null;
    }

    private String validateWholeNumber(Object o, boolean textLength, String variableName,
            Language language
            ) {
        long longValue;
        if (o instanceof Long) {
            longValue = ((Long)o).longValue();
        } else {
            Long l = DataNodeValueSerializer.deserializeWholeNumber(o.toString());
            if (l == null) {
                return getMessages().errorInvalidInt(variableName);
            }
            longValue = l.longValue();
        }
        Long value = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Long
                ? (Long)mValues[0].getValue() : null;
        long min = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Long
                ? ((Long)mValues[0].getValue()).longValue() : Long.MIN_VALUE;
        long max = mValues != null && mValues.length > 1 && mValues[1] != null
                && mValues[1].getValue() instanceof Long
                ? ((Long)mValues[1].getValue()).longValue() : Long.MAX_VALUE;
        String message = getDefaultIntErrorMessage(textLength, variableName, language);
        switch (mValidationOperator) {
        case EQUAL:
            return value != null && !value.equals(longValue) ?
                    message
                    :
                    null;
        case NOT_EQUAL:
            return value != null && value.equals(longValue) ?
                    message
                    :
                    null;
        case LESS:
            return value != null && longValue >= value.longValue() ?
                    message
                    :
                    null;
        case LESS_OR_EQUAL:
            return value != null && longValue > value.longValue() ?
                    message
                    :
                    null;
        case GREATER:
            return value != null && longValue <= value.longValue() ?
                    message
                    :
                    null;
        case GREATER_OR_EQUAL:
            return value != null && longValue < value.longValue() ?
                    message
                    :
                    null;
        case BETWEEN: {
            boolean result = longValue >= min && longValue <= max;
            if (!result) {
                return message;
            }
            return null;
        }
        case NOT_BETWEEN: {
            boolean result = longValue < min || longValue > max;
            if (!result) {
                return message;
            }
            return null;
        }
        }
        return null;
    }

    private String validateDouble(Language language, Object o, String variableName) {
        double doubleValue;
        if (o instanceof Double) {
            doubleValue = ((Double)o).doubleValue();
        } else {
            Number n = DataNodeValueSerializer.deserializeNumber(o.toString());
            if (n == null) {
                return getMessages().errorInvalidDecimal(variableName);
            }
            doubleValue = n.doubleValue();
        }
        if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
            return getMessages().errorInvalidDecimal(variableName);
        }
        Double value = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Number ?
                Double.valueOf((((Number) mValues[0].getValue()).doubleValue()))
                :
                null;
        // without a lower bound every finite value, including negative ones, is above the minimum
        double min = value != null ? value.doubleValue() : -Double.MAX_VALUE;
        double max = mValues != null && mValues.length > 1 && mValues[1] != null
                && mValues[1].getValue() instanceof Number
                ? ((Number)mValues[1].getValue()).doubleValue() : Double.MAX_VALUE;
        String message = getDefaultDoubleErrorMessage(language, variableName);
        switch (mValidationOperator) {
        case EQUAL:
            return value != null && !value.equals(Double.valueOf(doubleValue)) ?
                    message
                    :
                    null;
        case NOT_EQUAL:
            return value != null && value.equals(Double.valueOf(doubleValue)) ?
                    message
                    :
                    null;
        case LESS:
            return value != null && !(doubleValue < value) ?
                    message
                    :
                    null;
        case LESS_OR_EQUAL:
            return value != null && !(doubleValue <= value) ?
                    message
                    :
                    null;
        case GREATER:
            return value != null && !(doubleValue > value) ?
                    message
                    :
                    null;
        case GREATER_OR_EQUAL:
            return value != null && !(doubleValue >= value) ?
                    message
                    :
                    null;
        case BETWEEN: {
            boolean result = doubleValue >= min && doubleValue <= max;
            if (!result) {
                return message;
            }
            return null;
        }
        case NOT_BETWEEN: {
            boolean result = doubleValue < min || doubleValue > max;
            if (!result) {
                return message;
            }
            return null;
        }
        }
        return null;
    }

    private boolean equalNumbers(Number reference, Number value) {
        if (reference instanceof Double || reference instanceof Float) {
            return Double.doubleToLongBits(reference.doubleValue()) == Double.doubleToLongBits(value.doubleValue());
        }
        return reference.longValue() == value.longValue();
    }
    private String validateListValue(String variableName, Object value, DataType dataType,
                                     IDataNodeProvider dataNodeProvider,AbstractDataNodeDef node, String nodePath, Language language,
                                     Language validationLanguage)
                                     throws IDataNodeProvider.DataNodeProviderException{

        try {
            ValidationValue[] values=null;
            // bei DATA_NODE müssen die Einträge aus dem Datenmodell verwendet werden
            if (getDataNodePath()!=null) {
                values=getValues(dataNodeProvider);
            }
            else
                values=mValues;

            if(values!=null) {
                value=DataNodeValueSerializer.deserializeValue(value, dataType);
                for ( ValidationValue listValue : values ) {
                    Object val = listValue.getValue();
                    if ( val == null ) continue;
                    if ( val instanceof Number && value instanceof Number ) {
                        if ( equalNumbers((Number) val, (Number) value) ) {
                            return null;
                        }
                    }
                    if ( val.equals(value) ) {
                        return null;
                    }
                    if ( val instanceof Localizable ) {
                        if (language == null) {
                            return null;
                        }
                        val = ((Localizable) val).getValue(validationLanguage==null? language : validationLanguage);
                        if ( val != null && val.equals(value) ) {
                            return null;
                        }
                    }
                }
            }
        } catch (IDataNodeProvider.DataNodeScriptInProgress dsip) {throw dsip;}
        catch(IDataNodeProvider.DataNodeProviderException dpe){}
        return getDefaultErrorMessage(variableName, dataType, dataNodeProvider, node, nodePath, language);
    }

    public static ValidationType[] getAllowedValidationTypes(DataType dataType) {
        List<ValidationType> list = new ArrayList(Arrays.asList(ValidationType.values()));
        switch (dataType) {
        case NUMBER:
            list.remove(ValidationType.DATE);
            list.remove(ValidationType.TIME);
            list.remove(ValidationType.TEXT_LENGTH);
            break;
        case TEXT:
            break;
        case DATETIME:
            list.remove(ValidationType.WHOLE_NUMBER);
            list.remove(ValidationType.DECIMAL_NUMBER);
            list.remove(ValidationType.TEXT_LENGTH);
            list.remove(ValidationType.LIST);
            break;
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
        return list.toArray(new ValidationType[list.size()]);
    }

    public static ValidationOperator[] getAllowedValidationOperators(ValidationType validationType) {
        List<ValidationOperator> list = new ArrayList(Arrays.asList(ValidationOperator.values()));
        if (!ValidationType.TEXT_LENGTH.equals(validationType)) {
            list.remove(ValidationOperator.EQUAL);
        } else {
            list.remove(ValidationOperator.ANY);
        }
        switch(validationType) {
        case DATE:
        case WHOLE_NUMBER:
        case TEXT_LENGTH:
        case DECIMAL_NUMBER:
        case TIME:
            break;
        case LIST:
        case DATA_NODE:
            break;
        case PATTERN:
            return new ValidationOperator[] { ValidationOperator.ANY };
        case ANY_VALUE:
            return new ValidationOperator[] { ValidationOperator.ANY };
        }
        return list.toArray(new ValidationOperator[list.size()]);
    }

    public static DataNodeFieldType[] getAllowedDialogFields(DataType dataType) {
        List<DataNodeFieldType> list = new ArrayList(Arrays.asList(DataNodeFieldType.values()));
        if (dataType != null) {
            switch (dataType) {
            case NUMBER:
                list.remove(DataNodeFieldType.CHECKBOX);
                list.remove(DataNodeFieldType.DATEFIELD);
                list.remove(DataNodeFieldType.DATETIMEFIELD);
                list.remove(DataNodeFieldType.TIMEFIELD);
                break;
            case TEXT:
                list.remove(DataNodeFieldType.DATEFIELD);
                list.remove(DataNodeFieldType.DATETIMEFIELD);
                list.remove(DataNodeFieldType.TIMEFIELD);
                list.remove(DataNodeFieldType.CHECKBOX);
                break;
            case DATETIME:
                list.remove(DataNodeFieldType.CHECKBOX);
                list.remove(DataNodeFieldType.COMBOBOX);
                list.remove(DataNodeFieldType.RADIOGROUP);
                break;
            case BOOLEAN:
                list.remove(DataNodeFieldType.DATEFIELD);
                list.remove(DataNodeFieldType.DATETIMEFIELD);
                list.remove(DataNodeFieldType.TIMEFIELD);
                list.remove(DataNodeFieldType.EDITFIELD);
                list.remove(DataNodeFieldType.COMBOBOX);
                list.remove(DataNodeFieldType.RADIOGROUP);
                break;
            }
        }
        return list.toArray(new DataNodeFieldType[list.size()]);
    }

    public static ValidationValue[] findValidationValues(DataNode dataNode, boolean includeEmptyValue, Localizable emptyValueDescription) {

        if (dataNode != null) {
            DataNodeValidation validation = dataNode.getDefinition().getValidation();
            if (validation != null) {
                try {
                    ValidationValue[] validationValues=validation.getValues(new DataNodeProvider(dataNode.getRootNode()));
                    if (validationValues == null || validationValues.length <= 0 ||
                            !validation.isEmptyValueAllowed() || !includeEmptyValue) {
                        return validationValues;
                    }
                    ArrayList<ValidationValue> list = new ArrayList<ValidationValue>();
                    list.add(new ValidationValue("", emptyValueDescription));
                    for (ValidationValue validationValue : validationValues) {
                        list.add(validationValue);
                    }
                    return list.toArray(new ValidationValue[list.size()]);
                }
                catch (IDataNodeProvider.DataNodeProviderException dpe) {}
            }
        }
        return null;
    }

    public void updateByType(DataType dataType) {
        ValidationType[] allowedTypes = getAllowedValidationTypes(dataType);

        boolean needChange = true;
        for (ValidationType type : allowedTypes) {
            if (type.equals(mValidationType)) {
                needChange = false;
                break;
            }
        }

        if (needChange) {
            setValidationType(allowedTypes[0]);
        } else if (mValidationType.equals(ValidationType.LIST)) {
            mValues = null;
        }

        mDialogField = null;
    }

    public Localizable getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(Localizable errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getScript() {
        return mScript == null ? null : mScript.getScript();
    }

    public Script getScriptObject() {
        return mScript;
    }

    public void setScript(String script) {
        mScript = Script.fromString(script);
    }

    public String getErrorMessage(String variableName, DataType dataType, IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node, String nodePath, Language language) {
        String def = getDefaultErrorMessage(variableName, dataType, dataNodeProvider, node, nodePath, language);
        return getErrorMessage(def, node, language);
    }

    public String getDefaultErrorMessage(String variableName, DataType dataType, IDataNodeProvider dataNodeProvider,AbstractDataNodeDef node, String nodePath, Language language) {

        switch (mValidationType) {
        case ANY_VALUE:
            if (DataType.NUMBER.equals(dataType)) {
                return getMessages().errorInvalidNumber(variableName);
            } else if (DataType.DATETIME.equals(dataType)) {
                return getMessages().errorInvalidDateTime(variableName);
            } else if (DataType.BOOLEAN.equals(dataType)) {
                return getMessages().errorInvalidBoolean(variableName);
            }
            return mEmptyValueAllowed ? "" : getDefaultEmptyValueErrorMessage(variableName);
        case DATA_NODE:
        case LIST:
            StringBuilder allowedValues = new StringBuilder();
            try {
                ValidationValue[] values=null;

                // bei DATA_NODE müssen die Einträge aus dem Datenmodell verwendet werden
                if (getDataNodePath()!=null) {
                    values=getValues(dataNodeProvider);
                }
                else
                    values=mValues;

                if(values==null || values.length==0)
                    allowedValues=new StringBuilder("\"?\"");
                else {
                    for (ValidationValue listValue : values) {
                        if ( listValue == null ) {
                            continue;
                        }
                        String defValue = listValue.getValue() == null ?
                                null :
                                listValue.getValue(language).toString();
                        String s = defValue;
                        String desc = null;
                        desc = listValue.getDescription() == null ?
                                null
                                :
                                listValue.getDescription().getValue(language);
                        if ( !Utils.isEmpty(desc) ) {
                            if ( Utils.isEmpty(s) ) {
                                s = desc;
                            } else {
                                s = desc + " - " + s;
                            }
                        }
                        if ( !Utils.isEmpty(s) ) {
                            if ( allowedValues.length() > 0 ) {
                                allowedValues.append(", ");
                            }
                            allowedValues.append(s);
                        }
                    }
                }
            }
            catch (IDataNodeProvider.DataNodeProviderException dpe) {}

            return getMessages().errorNotAllowed(variableName, allowedValues.toString());
        case PATTERN:
            return getMessages().errorPattern(variableName);
        case TEXT_LENGTH:
            return getDefaultIntErrorMessage(true, variableName, language);
        case WHOLE_NUMBER:
            return getDefaultIntErrorMessage(false, variableName, language);
        case DECIMAL_NUMBER:
            return getDefaultDoubleErrorMessage(language, variableName);
        case DATE:
        case TIME:
            return getDefaultDateErrorMessage(language, variableName);
        }
        return "";
    }

    private String getDefaultDateErrorMessage(Language language, String variableName) {
        AbstractValueFormat dateFormat;
        if (mValidationType.equals(ValidationType.DATE)) {
            dateFormat = DateValueFormat.createOutputDefault(language, DateValueFormat.DateValueType.DATE);
        } else {
            dateFormat = DateValueFormat.createOutputDefault(language, DateValueFormat.DateValueType.TIME);
        }

        boolean minCurrent = false;
        boolean maxCurrent = false;
        Date value = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Date
                ? (Date)mValues[0].getValue()
                : null;
        Date min = value;
        Date max = mValues != null && mValues.length > 1 && mValues[1] != null
                && mValues[1].getValue() instanceof Date
                ? (Date)mValues[1].getValue()
                : null;
        String dateStr = value == null ? "\"?\"" : DataNodeValueFormatter.format(dateFormat, value, language);
        if (mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].getValue() instanceof CurrentDateTimeValue) {
            dateStr = mValidationType.equals(ValidationType.DATE) ? getMessages().today() : getMessages().now();
            minCurrent = true;
        }
        String maxDateStr = max == null ? "\"?\"" : DataNodeValueFormatter.format(dateFormat, max, language);
        if (mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].getValue() instanceof CurrentDateTimeValue) {
            maxDateStr = mValidationType.equals(ValidationType.DATE) ? getMessages().today() : getMessages().now();
            maxCurrent = true;
        }
        switch (mValidationOperator) {
        case EQUAL:
            return getMessages().errorValueEqual(variableName, dateStr);
        case NOT_EQUAL:
            return getMessages().errorValueNotEqual(variableName, dateStr);
        case LESS:
            return getMessages().errorValueLess(variableName, dateStr);
        case LESS_OR_EQUAL:
            return getMessages().errorValueLessEqual(variableName, dateStr);
        case GREATER:
            return getMessages().errorValueGreater(variableName, dateStr);
        case GREATER_OR_EQUAL:
            return getMessages().errorValueGreaterEqual(variableName, dateStr);
        case BETWEEN:
            if ((min != null || minCurrent) && (max != null || maxCurrent)
                    || (min == null && !minCurrent) && (max == null && !maxCurrent)) {
                return getMessages().errorValueBetween(variableName, dateStr, maxDateStr);
            }

            if (min == null && !minCurrent) {
                return getMessages().errorValueLessEqual(variableName, maxDateStr);
            }

            return getMessages().errorValueGreaterEqual(variableName, dateStr);
        case NOT_BETWEEN:
            if ((min != null || minCurrent) && (max != null || maxCurrent)
                    || ((min == null && !minCurrent) && (max == null && !maxCurrent))) {
                return getMessages().errorValueNotBetween(variableName, dateStr, maxDateStr);
            }
            if (min == null && !minCurrent) {
                return getMessages().errorValueGreater(variableName, maxDateStr);
            }
            return getMessages().errorValueLess(variableName, dateStr);
        case ANY:
            if (mValidationType.equals(ValidationType.DATE)) {
                return getMessages().errorInvalidDateFormat(variableName);
            }
            return getMessages().errorInvalidTimeFormat(variableName);
        }
        return null;
    }

    private String getDefaultDoubleErrorMessage(Language language, String variableName) {

        Double value = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Number
                ? Double.valueOf(((Number)mValues[0].getValue()).doubleValue())
                : null;
        double min = value != null ? value.doubleValue() : Double.MIN_VALUE;
        double max = mValues != null && mValues.length > 1 && mValues[1] != null
                && mValues[1].getValue() instanceof Number ? ((Number)mValues[1].getValue()).doubleValue() : Double.MAX_VALUE;
        NumberValueFormat format = NumberValueFormat.createOutputDefault(language);
        format.setThousandSeparator('\u0000');
        String valueStr = value == null ?
                "\"?\""
                :
                DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(value), language);
        switch (mValidationOperator) {
        case EQUAL:
            return getMessages().errorValueEqual(variableName, valueStr);
        case NOT_EQUAL:
            return getMessages().errorValueNotEqual(variableName, valueStr);
        case LESS:
            return getMessages().errorValueLess(variableName, valueStr);
        case LESS_OR_EQUAL:
            return getMessages().errorValueLessEqual(variableName, valueStr);
        case GREATER:
            return getMessages().errorValueGreater(variableName, valueStr);
        case GREATER_OR_EQUAL:
            return getMessages().errorValueGreaterEqual(variableName, valueStr);
        case BETWEEN:
            String minStr = min == Double.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(min)), language);
            String maxStr = max == Double.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(max)), language);
            if (min != Double.MIN_VALUE && max != Double.MAX_VALUE
                    || min == Double.MIN_VALUE && max == Double.MAX_VALUE) {
                return getMessages().errorValueBetween(variableName, minStr, maxStr);
            }
            if (min != Double.MIN_VALUE) {
                return getMessages().errorValueGreaterEqual(variableName, minStr);
            }
            return getMessages().errorValueLessEqual(variableName, maxStr);
        case NOT_BETWEEN:
            minStr = min == Double.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(min)), language);
            maxStr = max == Double.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(max)), language);
            if (min != Double.MIN_VALUE && max != Double.MAX_VALUE
                    || min == Double.MIN_VALUE && max == Double.MAX_VALUE) {
                return getMessages().errorValueNotBetween(variableName, minStr, maxStr);
            }
            if (min != Double.MIN_VALUE) {
                return getMessages().errorValueLess(variableName, minStr);
            }
            return getMessages().errorValueGreater(variableName, maxStr);
        case ANY:
            return getMessages().errorInvalidDecimal(variableName);
        }
        return null;
    }

    private String getDefaultIntErrorMessage(boolean textLength, String variableName, Language language) {
        Long value = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Long
                ? (Long)mValues[0].getValue() : null;
        long min = mValues != null && mValues.length > 0 && mValues[0] != null
                && mValues[0].getValue() instanceof Long
                ? ((Long)mValues[0].getValue()).longValue() : Long.MIN_VALUE;
        long max = mValues != null && mValues.length > 1 && mValues[1] != null
                && mValues[1].getValue() instanceof Long
                ? ((Long)mValues[1].getValue()).longValue() : Long.MAX_VALUE;
        if (textLength) {
            if (mValidationOperator.equals(ValidationOperator.LESS_OR_EQUAL)) {
                if (value != null) {
                    value = Long.valueOf(value.longValue() + 1L);
                }
            } else if (mValidationOperator.equals(ValidationOperator.GREATER_OR_EQUAL)) {
                if (value != null) {
                    if (value.longValue() == 0L) {
                        return null;
                    }
                    value = Long.valueOf(value.longValue() - 1L);
                }
            } else if (mValidationOperator.equals(ValidationOperator.BETWEEN)) {
                if (min != Long.MIN_VALUE && max == Long.MAX_VALUE) {
                    if (min == 0L) {
                        return null;
                    }
                    min -= 1L;
                } else if (min == Long.MIN_VALUE && max != Long.MAX_VALUE) {
                    max += 1L;
                }
            }
        }
        NumberValueFormat format = NumberValueFormat.createOutputDefault(language);
        format.setThousandSeparator('\u0000');

        String valueStr = value == null ?
                "\"?\""
                :
                DataNodeValueFormatter.format(format, value, language);
        switch (mValidationOperator) {
        case EQUAL:
            return textLength ? getMessages().errorLengthEqual(variableName, valueStr)
                    : getMessages().errorValueEqual(variableName, valueStr);
        case NOT_EQUAL:
            return textLength ? getMessages().errorLengthNotEqual(variableName, valueStr)
                    : getMessages().errorValueNotEqual(variableName, valueStr);
        case LESS:
            return textLength ? getMessages().errorLengthLess(variableName, valueStr)
                    : getMessages().errorValueLess(variableName, valueStr);
        case LESS_OR_EQUAL:
            return textLength ? getMessages().errorLengthLess(variableName, valueStr)
                    : getMessages().errorValueLessEqual(variableName, valueStr);
        case GREATER:
            return textLength ? getMessages().errorLengthGreater(variableName, valueStr)
                    : getMessages().errorValueGreater(variableName, valueStr);
        case GREATER_OR_EQUAL:
            return textLength ? getMessages().errorLengthGreater(variableName, valueStr)
                    : getMessages().errorValueGreaterEqual(variableName, valueStr);
        case BETWEEN:
            String minStr = min == Long.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(min)), language);
            String maxStr = max == Long.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(max)), language);
            if (min != Long.MIN_VALUE && max != Long.MAX_VALUE
                    || min == Long.MIN_VALUE && max == Long.MAX_VALUE) {
                return textLength ? getMessages().errorLengthBetween(variableName, minStr, maxStr)
                        : getMessages().errorValueBetween(variableName, minStr, maxStr);
            }
            if (min != Long.MIN_VALUE) {
                return textLength ? getMessages().errorLengthGreater(variableName, minStr)
                        : getMessages().errorValueGreaterEqual(variableName, minStr);
            }
            return textLength ? getMessages().errorLengthLess(variableName, maxStr)
                    : getMessages().errorValueLessEqual(variableName, maxStr);
        case NOT_BETWEEN:
            minStr = min == Long.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(min)), language);
            maxStr = max == Long.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(max)), language);
            if (min != Long.MIN_VALUE && max != Long.MAX_VALUE
                    || min == Long.MIN_VALUE && max == Long.MAX_VALUE) {
                return textLength ? getMessages().errorLengthNotBetween(variableName, minStr, maxStr)
                        : getMessages().errorValueNotBetween(variableName, minStr, maxStr);
            }
            if (min != Long.MIN_VALUE) {
                return textLength ? getMessages().errorLengthLess(variableName, minStr)
                        : getMessages().errorValueLess(variableName, minStr);
            }
            return textLength ? getMessages().errorLengthGreater(variableName, maxStr)
                    : getMessages().errorValueGreater(variableName, maxStr);
        case ANY:
            return getMessages().errorInvalidInt(variableName);
        }
        return null;
    }

    @Override
    public DataNodeValidation clone() {
        DataNodeValidation clone = new DataNodeValidation(mValidationType);
        clone.mDialogField = mDialogField;
        clone.mEmptyValueAllowed = mEmptyValueAllowed;
        clone.mErrorMessage = mErrorMessage;
        clone.mLabel = mLabel;
        clone.mValidationOperator = mValidationOperator;
        clone.mDataNodePath=mDataNodePath;
        clone.mValues = cloneValidationValues(mValues);
        clone.mScript = mScript;
        return clone;
    }

    private ValidationValue[] cloneValidationValues(ValidationValue[] values) {
        if (values == null) {
            return null;
        }
        List<ValidationValue> result = new ArrayList<ValidationValue>();
        for (ValidationValue value: values) {
            result.add(value.clone());
        }
        return result.toArray(new ValidationValue[result.size()]);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mEmptyValueAllowed ? 1231 : 1237);
        result = prime * result + ((mErrorMessage == null) ? 0 : mErrorMessage.hashCode());
        result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
        result = prime * result + ((mValidationOperator == null || mValidationType == ValidationType.ANY_VALUE
                || mValidationType == ValidationType.LIST || mValidationType == ValidationType.PATTERN)
                ? 0 : mValidationOperator.hashCode());
        result = prime * result + ((mValidationType == null) ? 0 : mValidationType.hashCode());
        result = prime * result + ((mDataNodePath == null) ? 0 : mDataNodePath.hashCode());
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
        DataNodeValidation other = (DataNodeValidation)obj;
        if (mEmptyValueAllowed != other.mEmptyValueAllowed)
            return false;
        if (mErrorMessage == null) {
            if (other.mErrorMessage != null)
                return false;
        } else if (!mErrorMessage.equals(other.mErrorMessage))
            return false;
        if (mValidationType != other.mValidationType)
            return false;
        if (mLabel == null) {
            if (other.mLabel != null)
                return false;
        } else if (!mLabel.equals(other.mLabel))
            return false;
        if (mDataNodePath == null) {
            if (other.mDataNodePath != null)
                return false;
        } else if ((other.mDataNodePath != null || !Utils.isEmpty(mDataNodePath)) && !mDataNodePath.equals(other.mDataNodePath))
            return false;
        switch (mValidationType ) {
        case ANY_VALUE:
        case LIST:
        case PATTERN:
            break;
        default:
            if (mValidationOperator != other.mValidationOperator)
                return false;
        }

        if (other.mValues != null && other.mValues.length != 0) {
            if (!Arrays.equals(mValues, other.mValues))
                return false;
        } else if ( mValues != null && mValues.length != 0 ) {
            return false;
        }
        return true;
    }

    private static ValidationMessagesService getMessages() {
        return DataUtils.getValidationMessages();
    }

    public boolean isEmpty() {
        return
                mValidationType == ValidationType.ANY_VALUE &&
                mValidationOperator == ValidationOperator.ANY &&
                mEmptyValueAllowed &&
                (mValues == null || mValues.length == 0) &&
                Utils.isEmpty(getScript()) &&
                mErrorMessage == null &&
                mLabel == null &&
                mDialogField == null
                ;
    }
}
