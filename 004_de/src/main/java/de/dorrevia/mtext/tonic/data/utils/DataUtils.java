/*
 * Static helpers that turn values into plain input-field text and parse typed text back into
 * numbers, dates, booleans or strings, reporting each parse outcome to an optional DataValidator
 * by adding or removing the node. The number and date-time formatters come from the
 * ServiceRegistry and DateTimeValueFormatterImpl. The number formatter and the constant data
 * loader are looked up lazily and cached in static fields. Other helpers classify a currency
 * pattern by the position of its symbol and its spacing, and walk a DataNode chain up to its
 * owning DataContainer.
 */
package de.dorrevia.mtext.tonic.data.utils;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.constant.ConstantDataLoader;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.AlternateValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateTimeValueFormatterImpl;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.IDateTimeValueFormatter;
import de.dorrevia.mtext.tonic.data.format.INumberValueFormatter;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.i18n.ValidationMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class contains utility functions for working with data objects.
 */
public class DataUtils {
    /**
     * Handler for formatting and parsing numbers.
     */
    public static INumberValueFormatter FORMATTER = null;

    /**
     * Holds the loader found on the first lookup, which may be null;
     * mConstantDataLoaderInitialized tells a cached null apart from not having looked yet, so the
     * registry is asked only once.
     */
    private static ConstantDataLoader CONSTANT_DATA_LOADER = null;
    private static boolean mConstantDataLoaderInitialized = false;

    /**
     * Returns the validation messages service.
     */
    public static ValidationMessagesService getValidationMessages() {
        return ValidationMessagesService.Instance.get();
    }

    /**
     * Returns the number formatter.
     */
    public static INumberValueFormatter getNumberFormatter() {
        // Looked up in the ServiceRegistry on first use and cached in the public FORMATTER field;
        // if the lookup yields null, the next call asks the registry again.
        if (FORMATTER == null) {
            FORMATTER = ServiceRegistry.getInstance().getService(INumberValueFormatter.class);
        }
        return FORMATTER;
    }

    /**
     * Returns the datetime formatter.
     */
    public static IDateTimeValueFormatter getDateTimeFormatter() {
        return DateTimeValueFormatterImpl.getInstance();
    }

    /**
     * Extracts the currency format type from a currency pattern.
     */
    public static NumberValueFormat.CurrencyFormatType getCurrencyFormatType(String currencyPattern) {
        // The generic currency sign used as a placeholder in number patterns; only its position at
        // the start or end of the pattern matters here.
        String currPatternSymbol = "\u00A4";

        if (currencyPattern.startsWith(currPatternSymbol)) {
            // The character after the symbol decides the spacing. A one-character pattern yields
            // 0, which matches neither space, so "¤" alone gives BEFORE; "¤ #,##0" has ' ' at
            // index 1 and gives BEFORE_WITH_SPACE.
            char space = currencyPattern.length() > 1 ? currencyPattern.charAt(1) : 0;
            // A quote opens a quoted literal, so the space is looked for one character further on;
            // for "¤' '#" index 2 is read.
            if (space == '\'' && currencyPattern.length() > 2) {
                space = currencyPattern.charAt(2);
            }
            return space == ' ' || space == '\u00A0'
                    ? NumberValueFormat.CurrencyFormatType.BEFORE_WITH_SPACE
                    : NumberValueFormat.CurrencyFormatType.BEFORE;
        } else if (currencyPattern.endsWith(currPatternSymbol)) {
            // Mirror of the prefix case: the character just before the trailing symbol, or the one
            // before a closing quote, decides between AFTER and AFTER_WITH_SPACE.
            char space = currencyPattern.length() > 1 ? currencyPattern.charAt(currencyPattern.length() - 2) : 0;
            if (space == '\'' && currencyPattern.length() > 2) {
                space = currencyPattern.charAt(currencyPattern.length() - 3);
            }
            return space == ' ' || space == '\u00A0'
                    ? NumberValueFormat.CurrencyFormatType.AFTER_WITH_SPACE
                    : NumberValueFormat.CurrencyFormatType.AFTER;
        } else {
            // A pattern without the symbol at either end, including an empty one, falls back to
            // AFTER_WITH_SPACE; a null pattern throws NullPointerException at startsWith.
            return NumberValueFormat.CurrencyFormatType.AFTER_WITH_SPACE;
        }
    }

    /**
     * Returns plain text without any formatting for display in input fields.
     */
    public static String formatForInputField(Object value, Language lang) {
        return formatForInputField(value, lang, null);
    }

    /**
     * Returns plain text without any formatting for display in input fields.
     */
    public static String formatForInputField(Object value, Language lang, AbstractValueFormat editFormat) {
        // Order matters: null becomes an empty string before the edit format is consulted, and an
        // explicit edit format overrides the type-based defaults below.
        if (value == null) {
            return "";
        } else if (editFormat != null) {
            return editFormat.format(value, lang);
        } else if (value instanceof Number) {
            NumberValueFormat format = getNumberFormatter().createDefaultFormat(lang);
            // Locale settings are switched off and the thousand separator is cleared to char 0, so
            // the text carries no grouping characters.
            format.setUseLocaleSettings(false);
            format.setThousandSeparator((char)0);
            return format.format(value, lang);
        } else if (value instanceof Date) {
            DateValueFormat format = new DateValueFormat("", true, 3);
            return format.format(value, lang);
        }

        // Any other type, such as String or Boolean, is shown through toString.
        return value.toString();
    }

    /**
     * Parses an object value from the text in an input field.
     */
    public static Object parseFromInputField(String value, DataType dataType, Language lang) {
        return parseFromInputField(value, dataType, lang, null, null, null);
    }

    /**
     * Parses an object value from the text in an input field.
     * @param value The value from the input field.
     * @param dataType The data type of the value.
     * @param lang The language.
     * @param editFormat The format for parsing the value.
     * @param node The DataNode of the value, null if no DataNode is involved.
     * @param dataValidator An optional DataValidator for adding or removing invalid nodes.
     * @return The parsed value, the string identical to <b>value</b> if the value was not parsable.
     */
    public static Object parseFromInputField(String value, DataType dataType, Language lang,
            AbstractValueFormat editFormat, DataNode node, DataValidator dataValidator) {
        // Null or empty input is returned unchanged and treated as valid, so removeInvalidNode is
        // called for the node.
        if (value == null || value.length() == 0) {
            if (dataValidator != null) {
                dataValidator.removeInvalidNode(node);
            }
            return value;
        }

        if (editFormat != null) {
            AbstractValueFormat.ParseResult parseResult = editFormat.parse(value, lang);
            if (!parseResult.isError()) {
                if (dataValidator != null) {
                    dataValidator.removeInvalidNode(node);
                }
                return parseResult.getValue();
            } else if (node != null && dataValidator != null) {
                dataValidator.addInvalidNode(node);
            }
        } else {
            // Without an edit format the data type decides; a null dataType makes this switch
            // throw NullPointerException, and types without a case return the raw string at the
            // end.
            switch (dataType) {
                case TEXT:
                    return value;
                case NUMBER:
                    // withoutTS is the main format. The list supplies the alternatives: the locale
                    // format with its thousand separator and, when that separator is a no-break
                    // space, a copy using an ordinary space. With a no-break-space locale the list
                    // therefore holds two formats, otherwise one.
                    NumberValueFormat withTS = getNumberFormatter().createDefaultFormat(lang);
                    NumberValueFormat withoutTS = getNumberFormatter().createDefaultFormat(lang);
                    withoutTS.setThousandSeparator((char)0);
                    List<AbstractValueFormat> numberFormatlist = new ArrayList<>();
                    numberFormatlist.add(withTS);
                    if (withTS.getThousandSeparator() == '\u00A0') {
                        NumberValueFormat withBlank = getNumberFormatter().createDefaultFormat(lang);
                        withBlank.setThousandSeparator(' ');
                        numberFormatlist.add(withBlank);
                    }
                    @SuppressWarnings("unchecked") AlternateValueFormat numberFormat = new AlternateValueFormat(withoutTS.getScriptObject(), withoutTS, withoutTS, numberFormatlist);
                    // Parsed with a null language, unlike the date branch, which passes lang.
                    AbstractValueFormat.ParseResult numberResult = numberFormat.parse(value, null);
                    if (numberResult.isError()) {
                        if (dataValidator != null) {
                            dataValidator.addInvalidNode(node);
                        }
                        // On failure the node is marked invalid and the original text is returned,
                        // as the method's contract states.
                        return value;
                    } else {
                        if (dataValidator != null) {
                            dataValidator.removeInvalidNode(node);
                        }
                        return numberResult.getValue();
                    }
                case DATETIME:
                    // Two DateValueFormat instances that differ only in their third argument, 3
                    // for the main format and 2 for the one in the alternatives list, combined
                    // through AlternateValueFormat as in the number branch.
                    DateValueFormat shortDate = new DateValueFormat("", true, 3);
                    DateValueFormat mediumDate = new DateValueFormat("", true, 2);
                    List<AbstractValueFormat> dateFormatList = new ArrayList<>();
                    dateFormatList.add(mediumDate);
                    @SuppressWarnings("unchecked") AlternateValueFormat dateFormat = new AlternateValueFormat(shortDate.getScriptObject(), shortDate, shortDate, dateFormatList);
                    AbstractValueFormat.ParseResult dateResult = dateFormat.parse(value, lang);

                    if (dateResult.isError()) {
                        if (dataValidator != null) {
                            dataValidator.addInvalidNode(node);
                        }
                        return value;
                    } else {
                        if (dataValidator != null) {
                            dataValidator.removeInvalidNode(node);
                        }
                        return dateResult.getValue();
                    }
                // Boolean.valueOf is true only for "true" in any letter case; every other text,
                // such as "yes", becomes false and never marks the node invalid.
                case BOOLEAN: return Boolean.valueOf(value);
            }
        }

        return value;
    }

    /**
     * Returns the DataContainer to which the given node belongs to.
     */
    public static DataContainer getDataContainer(DataNode node) {
        // Climbs getParentNode links to the topmost DataNode, then asks that node for its parent.
        // The result is returned only if it is a DataContainer, otherwise null. A null node throws
        // NullPointerException.
        DataNodeParent container = null;
        while (true) {
            DataNode parentNode = node.getParentNode();
            if (parentNode == null) {
                container = node.getParent();
                break;
            } else {
                node = parentNode;
            }
        }

        if (container instanceof DataContainer) {
            return (DataContainer)container;
        } else {
            return null;
        }
    }

    public static ConstantDataLoader getConstantDataLoader() {
        // The flag is set even when no loader is registered, so a missing service costs one
        // IllegalStateException rather than one per call.
        if (!mConstantDataLoaderInitialized) {
            try {
                CONSTANT_DATA_LOADER = ServiceRegistry.getInstance().getService(ConstantDataLoader.class);
            } catch (IllegalStateException e) {
                // no constant data loader registered
                CONSTANT_DATA_LOADER = null;
            }
            mConstantDataLoaderInitialized = true;
        }
        return CONSTANT_DATA_LOADER;
    }
}
