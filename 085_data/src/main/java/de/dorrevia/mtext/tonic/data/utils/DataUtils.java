/*
 * Static helpers for data values: access to shared number and date-time formatters and other
 * services, conversion between values and input-field text, detection of the currency position in
 * number patterns, and lookup of the data container above a node. The number formatter and the
 * constant data loader are fetched from the service registry on first use and cached in
 * unsynchronized static fields. Parsing from an input field can also report the outcome by calling
 * addInvalidNode or removeInvalidNode on a DataValidator.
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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataUtils {
    
    /**
     * Public and mutable; once non-null it is returned without asking the registry again, so
     * assigning it directly overrides the service.
     */
    public static INumberValueFormatter FORMATTER = null;

    private static ConstantDataLoader CONSTANT_DATA_LOADER = null;
    /**
     * Set after the first lookup even when it failed, so a missing loader is cached as null and
     * not looked up again.
     */
    private static boolean mConstantDataLoaderInitialized;
    
    /**
     * Provides access to the validation messages service.
     */
    public static ValidationMessagesService getValidationMessages() {
        return ValidationMessagesService.Instance.get();
    }
    
    public static INumberValueFormatter getNumberFormatter() {
        if (FORMATTER==null) {
            FORMATTER = ServiceRegistry.getInstance().getService(INumberValueFormatter.class);
        }

        return FORMATTER;
    }

    public static IDateTimeValueFormatter getDateTimeFormatter() {
        return DateTimeValueFormatterImpl.getInstance();
    }

    /**
     * Liefert den Positionstyp der im Pattern verwendeten Waehrung
     * @param pattern ein DecimalFormat-Pattern
     * @return den Positionstyp der im Pattern verwendeten Waehrung
     */
    public static NumberValueFormat.CurrencyFormatType getCurrencyFormatType(String pattern) {
        final String currPatternSymbol = "\u00A4";

        // The pattern must not be null; the character next to the leading or trailing currency
        // sign is checked, skipping one quote character, which in DecimalFormat patterns quotes
        // literal text.
        if (pattern.startsWith(currPatternSymbol)) {
            // For the sign followed by " #,##0.00", the space gives BEFORE_WITH_SPACE; for the
            // sign alone there is no next character, c stays 0 and the result is BEFORE.
            char c = pattern.length()>1 ? pattern.charAt(1) : 0;
            if ((c=='\'') && (pattern.length()>2)) {
                c = pattern.charAt(2); 
            }
            
            return c==' ' || c=='\u00A0' ? NumberValueFormat.CurrencyFormatType.BEFORE_WITH_SPACE : NumberValueFormat.CurrencyFormatType.BEFORE;
        } else if (pattern.endsWith(currPatternSymbol)) {
            // Mirrors the leading case using the character before the sign, so "#,##0.00 "
            // followed by the sign gives AFTER_WITH_SPACE.
            char c = pattern.length()>1 ? pattern.charAt(pattern.length()-2) : 0;
            if ((c=='\'') && (pattern.length()>2)) {
                c = pattern.charAt(pattern.length()-3);
            }

            return c==' ' || c=='\u00A0' ? NumberValueFormat.CurrencyFormatType.AFTER_WITH_SPACE : NumberValueFormat.CurrencyFormatType.AFTER;
        } else {
            // A pattern without the sign at either end falls back to AFTER_WITH_SPACE.
            return NumberValueFormat.CurrencyFormatType.AFTER_WITH_SPACE;
        }
    }
    
    /**
     * Formatiert den uebergebenen Wert in einer fuer Input Felder geeigneten
     * Darstellung
     * 
     * @param value
     * @param lang
     * @return Wert in einer auf das Bearbeiten angepassten Form/das Format ohne
     *         Tausendertrennzeichen, oder den Wert als standardmaessigen String,
     *         wenn kein anderer Formatter fuer den Typ vorhanden ist.
     */
    public static String formatForInputField(Object value, Language lang) {
        return formatForInputField(value, lang, null);
    }
    
    /**
     * Formatiert den uebergebenen Wert in einer fuer Input Felder geeigneten
     * Darstellung unter Verwendung des uebergebenen AbstractValueFormat
     * harte Formatvorgabe.
     * 
     * @param value
     * @param lang
     * @param editFormat Formatier-Regeln
     * @return
     */
    public static String formatForInputField(Object value, Language lang, AbstractValueFormat editFormat) {
        String sValue;
        
        // A null value always formats as an empty string, before any formatter is consulted.
        if (value==null) {
            return "";
        }

        // An explicit edit format takes precedence over the type-based defaults below.
        if (editFormat!=null) {
            sValue = editFormat.format(value, lang);
        } else if (value instanceof Number) {
            NumberValueFormat format = getNumberFormatter().createDefaultFormat(lang);
            // Locale settings are switched off and the thousands separator is cleared, which gives
            // the edit form without grouping described above.
            format.setUseLocaleSettings(false);
            format.setThousandSeparator((char) 0);
            sValue = format.format(value, lang);
        } else if (value instanceof Date) {
            DateValueFormat format = new DateValueFormat("", Boolean.valueOf(true), Integer.valueOf(DateFormat.SHORT));
            sValue = format.format(value, lang);
        } else {
            sValue = value.toString();
        }

        return sValue;
    }

    /**
     * Parsed den uebergebenen Value str in einen Value von type. Wird der Value
     * nicht erfolgreich geparsed, wird er unveraendert zurueckgegeben, wobei das
     * Objekt als invalid in der DataValidation dataValidation, auf dem DataNode
     * node markiert wird.
     * 
     * @param str
     * @param dataType
     * @param lang
     * @return geparsed Obj, oder unveraendert Zeichenkette
     */
    public static Object parseFromInputField(String str, DataType dataType, Language lang) {
        return parseFromInputField(str, dataType, lang, null, null, null);
    }
    
    public static Object parseFromInputField(String str, DataType dataType, Language lang,
            AbstractValueFormat editFormat, DataNode node, DataValidator dataValidator) {
        
    	// Empty input counts as valid: the node's invalid mark is cleared and the string is
    	// returned unchanged.
    	if (str==null || str.length()==0) {
    		if (dataValidator!=null) {
    			dataValidator.removeInvalidNode(node);
    		}
            return str;
        }

        if (editFormat!=null) {
            AbstractValueFormat.ParseResult parseResult = editFormat.parse(str, lang);
            if (!parseResult.isError()) {
                if (dataValidator!=null) {
                    dataValidator.removeInvalidNode(node);
                }
                return parseResult.getValue();
            } else if (node!=null && dataValidator!=null) {
                dataValidator.addInvalidNode(node);
            }            
        } else {
            // Without an edit format the data type decides; a null dataType throws
            // NullPointerException in this switch, and types without a case return the string
            // unchanged.
            switch (dataType) {
                case BOOLEAN:
                    // Boolean.valueOf yields true only for "true" in any letter case and false for
                    // any other text; neither this case nor TEXT updates the validator.
                    return Boolean.valueOf(str);
                case TEXT:
                    return str;
                case DATETIME: {
                    DateValueFormat shortDate = new DateValueFormat("", Boolean.valueOf(true), Integer.valueOf(DateFormat.SHORT)); // 08.06.07
                    DateValueFormat mediumDate = new DateValueFormat("", Boolean.valueOf(true), Integer.valueOf(DateFormat.MEDIUM)); // 08.06.2007

                    ArrayList<AbstractValueFormat> dateFormatList = new ArrayList<AbstractValueFormat>();
                    dateFormatList.add(mediumDate);
                    // The short date style is the main format and the medium style is listed as
                    // its alternative.
                    AlternateValueFormat dateFormat = new AlternateValueFormat(shortDate.getScriptObject(), shortDate, shortDate, dateFormatList);
                    
                    AbstractValueFormat.ParseResult dateResult = dateFormat.parse(str, lang);
                    if (dateResult.isError()) {
                        if (dataValidator!=null) {
                            dataValidator.addInvalidNode(node);
                        }
                        return str;
                    } else {
                        if (dataValidator!=null) {
                            dataValidator.removeInvalidNode(node);
                        }
                        return dateResult.getValue();
                    }
                }                
                case NUMBER: {
                    NumberValueFormat withTS = getNumberFormatter().createDefaultFormat(lang);
                    NumberValueFormat withoutTS = getNumberFormatter().createDefaultFormat(lang);
                    withoutTS.setThousandSeparator((char) 0);

                    ArrayList<AbstractValueFormat> numberFormatlist = new ArrayList<AbstractValueFormat>();
                    numberFormatlist.add(withTS);
                    // When the locale's separator is a non-breaking space, a variant with an
                    // ordinary space is added, so input typed as "1 234" has a matching format.
                    if (withTS.getThousandSeparator()=='\u00A0') {
                        NumberValueFormat withBlank = getNumberFormatter().createDefaultFormat(lang);
                        withBlank.setThousandSeparator(' ');
                        numberFormatlist.add(withBlank);
                    }                    
                    // The format without thousands separator is the main format; the formats with
                    // separators are its alternatives.
                    AlternateValueFormat numberFormat = new AlternateValueFormat(withoutTS.getScriptObject(), withoutTS, withoutTS, numberFormatlist);

                    // Parses with a null language; lang only enters through the formats created
                    // above.
                    AbstractValueFormat.ParseResult numberResult = numberFormat.parse(str, null);                    
                    if (numberResult.isError()) {
                        if (dataValidator!=null) {
                            dataValidator.addInvalidNode(node);
                        }
                        return str;
                    } else {
                        if (dataValidator!=null) {
                            dataValidator.removeInvalidNode(node);
                        }
                        return numberResult.getValue();
                    }
                }
            }
        }

        return str;        
    }
    
    /**
     * Requires a non-null node; returns null when the topmost node's parent is not a
     * DataContainer, for example when it is null.
     */
    public static DataContainer getDataContainer(DataNode node) {
        DataNodeParent parent = null;
        // walk up to the topmost data node
        while (node.getParentNode()!=null) {
            node = node.getParentNode();
        }
        parent = node.getParent();
        
        return parent instanceof DataContainer ? (DataContainer)parent : null;
    }
    
    /**
     * Lazily provides a service instance for loading constant data.
     */
    public static ConstantDataLoader getConstantDataLoader() {
        if (!mConstantDataLoaderInitialized) {
            try {
                // An IllegalStateException from the registry is treated as no loader being
                // available.
                CONSTANT_DATA_LOADER = ServiceRegistry.getInstance().getService(ConstantDataLoader.class);
            } catch (IllegalStateException e) {
                CONSTANT_DATA_LOADER = null;
            }
            
            mConstantDataLoaderInitialized = true;
        }
        return CONSTANT_DATA_LOADER;
    }
}
