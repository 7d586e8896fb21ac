package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Various constants and helper functions to generate Adobe JavaScript code.
 */
public class AcrobatJsHelper {

    /**
     * Script to check date values using one operator
     * {0} date format pattern
     * {1} reference date
     * {2} javascript operator
     * {3} error message
     */
    private static String DATE_VALIDATE_ONE_VALUE_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "var v = util.scand(\"{0}\",event.value).valueOf();\n" +
                    "var c = util.scand(\"{0}\",\"{1}\").valueOf();\n" +
                    "if(v {2} c) '{'\n" +
                    "  app.alert(\"{3}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to check time values using one operator
     * {0} time format pattern
     * {1} reference time
     * {2} javascript operator
     * {3} error message
     */
    private static String TIME_VALIDATE_ONE_VALUE_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "var v = util.scand(\"yyyy-mm-dd {0}\",\"1970-01-01 \" + event.value).valueOf();\n" +
                    "var c = util.scand(\"yyyy-mm-dd {0}\",\"1970-01-01 {1}\").valueOf();\n" +
                    "if(v {2} c) '{'\n" +
                    "  app.alert(\"{3}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to check date values using between operator
     * {0} date format pattern
     * {1} lower boundary date
     * {2} upper boundary date
     * {3} ! or empty
     * {4} error message
     */
    private static String DATE_VALIDATE_BETWEEN_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "var v = util.scand(\"{0}\",event.value).valueOf();\n" +
                    "var c1 = util.scand(\"{0}\",\"{1}\").valueOf();\n" +
                    "var c2 = util.scand(\"{0}\",\"{2}\").valueOf();\n" +
                    "if({3}((v < c1) || (v > c2))) '{'\n" +
                    "  app.alert(\"{4}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to check time values using between operator
     * {0} time format pattern
     * {1} lower boundary time
     * {2} upper boundary time
     * {3} ! or empty
     * {4} error message
     */
    private static String TIME_VALIDATE_BETWEEN_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "var v = util.scand(\"yyyy-mm-dd {0}\", \"1970-01-01 \" + event.value).valueOf();\n" +
                    "var c1 = util.scand(\"yyyy-mm-dd {0}\",\"1970-01-01 {1}\").valueOf();\n" +
                    "var c2 = util.scand(\"yyyy-mm-dd {0}\",\"1970-01-01 {2}\").valueOf();\n" +
                    "if({3}((v < c1) || (v > c2))) '{'\n" +
                    "  app.alert(\"{4}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to check numeric values using one operator
     * {0} type (Int or Float)
     * {1} javascript operator
     * {2} reference number
     * {3} error message
     */
    private static String NUMERIC_VALIDATE_ONE_VALUE_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "var v = parse{0}(event.value, 10);\n" +
                    "if(v {1} {2}) '{'\n" +
                    "  app.alert(\"{3}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to check numeric values using between operator
     * {0} type (Int or Float)
     * {1} ! or empty
     * {2} lower boundary number
     * {3} upper boundary number
     * {4} error message
     */
    private static String NUMERIC_VALIDATE_BETWEEN_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "var v = parse{0}(event.value, 10);\n" +
                    "if({1}((v < {2}) || (v > {3}))) '{'\n" +
                    "  app.alert(\"{4}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to perform pattern validation
     * {0} pattern string
     * {1} error message
     */
    private static String PATTERN_VALIDATE_SCRIPT =
            "if (event.value != \"\" && !event.value.match(/{0}/)) '{'\n" +
                    "  app.alert(\"{1}\");\n" +
                    "  event.rc = false;\n" +
                    "}";

    /**
     * Script to perform mandatory validation
     * {0} error message
     */
    private static String MANDATORY_VALIDATE_SCRIPT =
            "if (event.value == \"\") '{'\n" +
                    "  app.alert(\"{0}\");\n" +
                    "  event.rc = false;\n" +
                    "}";

    /**
     * Script to check text length using one operator
     * {0} javascript operator
     * {1} reference length
     * {2} error message
     */
    private static String TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "if(event.value.length {0} {1}) '{'\n" +
                    "  app.alert(\"{2}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Script to check text length using between operator
     * {0} ! or empty
     * {1} lower boundary
     * {2} upper boundary
     * {3} error message
     */
    private static String TEXT_LENGTH_VALIDATE_BETWEEN_SCRIPT =
            "if(event.value != \"\")'{'\n" +
                    "if({0}((event.value.length < {1}) || (event.value.length > {2}))) '{'\n" +
                    "  app.alert(\"{3}\");\n" +
                    "  event.rc = false;\n" +
                    "}\n" +
                    "}";

    /**
     * Hide constructor.
     */
    private AcrobatJsHelper() {
    }

    /**
     * Convert the given date/time pattern to a Adobe compatible pattern. Both are largely compatible with each other
     * with the exception of some characters (see function). Additionally, the length of year and time zone parts
     * is adjusted to lengths supported by Adobe.
     *
     * @param dateTimePattern the date pattern to be converted
     * @return the converted/adapted pattern
     */
    static String convertToAdobeDatePattern(String dateTimePattern) {
        StringBuilder result = new StringBuilder(dateTimePattern);

        // Each character is visited once, so the 'm' and 'M' cases swap minutes and months without
        // one replacement undoing the other. For example, "dd.MM.yyyy HH:mm" becomes "dd.mm.yyyy
        // HH:MM".
        for (int i = 0; i < result.length(); i++) {
            switch (result.charAt(i)) {

                case 'E':
                    // Day in week (Java) -> Day in month/number (Adobe)
                    result.setCharAt(i, 'd');
                    break;

                case 'k':
                    // Hour in day
                    result.setCharAt(i, 'H');
                    break;

                case 'K':
                    // Hour in am/pm
                    result.setCharAt(i, 'h');
                    break;

                case 'm':
                    // Minute in hour
                    result.setCharAt(i, 'M');
                    break;

                case 'M':
                    // Month in year
                    result.setCharAt(i, 'm');
                    break;

                case 'a':
                    // Am/PM marker
                    result.setCharAt(i, 't');
                    break;

            }
        }

        // cnt and prev describe the current run. prev starts as 0, so the first call to
        // adjustDMYLength matches no case and changes nothing.
        int cnt = 0;
        char prev = 0;

        // Adjust length of date/time and time zone parts
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c != prev) {
                // A run of equal characters ends here, so its length is fixed before the new run
                // starts. Inserts and deletes happen only before index i, so the returned index
                // points at the same character c in its shifted position, and scanning continues
                // after it.
                i = adjustDMYLength(result, cnt, prev, i);
                cnt = 1;
                prev = c;
            } else {
                cnt++;
            }
        }
        // The last run reaches the end of the pattern and is never closed inside the loop, so it
        // is adjusted here; the returned index is not needed. Example: "d.M.y" becomes "d.m.y" and
        // then "d.m.yyyy".
        adjustDMYLength(result, cnt, prev, result.length());

        return result.toString();
    }

    /**
     * Adjust the length of the date/time and time zone parts used in the given pattern.
     *
     * @param result the pattern
     * @param cnt the number of matching pattern characters
     * @param prev the pattern character
     * @param i the index of the first different character
     * @return the new index of the first different character
     */
    private static int adjustDMYLength(StringBuilder result, int cnt, char prev, int i) {
        // The run occupies [i - cnt, i). Runs of 'd' (which includes converted 'E') or 'm' (month
        // after conversion) longer than four are cut to four. For example, six 'd' ending at i = 6
        // lose [4, 6), and i becomes 4. Minutes, which are 'M' by now, and hour letters are left
        // unchanged.
        switch (prev) {
            case 'd':
            case 'm':
                // Month/day
                if (cnt > 4) {
                    result.delete(i - cnt + 4, i);
                    i = i - cnt + 4;
                }
                break;

            case 'y':
                // Year - a single character is expanded to four, more than four are cut
                if (cnt == 1) {
                    result.insert(i, "yyy");
                    i += 3;
                } else if (cnt > 4) {
                    result.delete(i - cnt + 4, i);
                    i = i - cnt + 4;
                }
                break;

            case 'Z':
                // Time zone - always two characters
                if (cnt == 1) {
                    result.insert(i, "Z");
                    i++;
                } else if (cnt > 2) {
                    result.delete(i - cnt + 2, i);
                    i = i - cnt + 2;
                }
                break;

            case 'z':
                // Time zone - only one character
                if (cnt > 1) {
                    result.delete(i - cnt + 1, i);
                    i = i - cnt + 1;
                }
                break;
        }
        return i;
    }

    /**
     * Assign format function for a date field; nothing is assigned on a missing pattern.
     *
     * @param comp      the component
     * @param datePattern the date format pattern
     * @param timeOnly true if the field should contain a time value only
     */
    static void assignDateFieldFormat(FormComponent comp, String datePattern, boolean timeOnly) {

        if (datePattern == null || datePattern.isBlank()) {
            return;
        }

        String formatFunction;
        String keystrokeFunction;
        String pattern = null;

        // Assign date/time format functions
        if (timeOnly) {
            formatFunction = "AFTime_FormatEx";
            keystrokeFunction = "AFTime_KeystrokeEx";
        } else {
            formatFunction = "AFDate_FormatEx";
            keystrokeFunction = "AFDate_KeystrokeEx";
        }

        // Formatting and keystroke checking use the same converted pattern, so typed text and
        // displayed text agree.
        pattern = AcrobatJsHelper.convertToAdobeDatePattern(datePattern);

        assignEventScript(comp, EEventType.ON_FORMAT, formatFunction + "(\"" + pattern + "\")");
        assignEventScript(comp, EEventType.ON_MODIFY, keystrokeFunction + "(\"" + pattern + "\")");
    }

    /**
     * Assign a validation script for a mandatory field.
     *
     * @param comp the component
     */
    static void assignMandatoryValidation(FormComponent comp) {
        // The mandatory check is the only script that acts on an empty value. All other validation
        // scripts skip empty input, so a field without this check may be left blank.
        assignEventScript(comp, EEventType.ON_VALIDATE, MessageFormat.format(MANDATORY_VALIDATE_SCRIPT, escapeJsStringValue(FormatterMessagesService.Instance.get().pdfFieldMandatoryError())));
    }

    /**
     * Assign or append event script to the given form component.
     *
     * @param comp   the form component to which the JavaScript is assigned
     * @param evt    the event type
     * @param script the actual JavaScript assigned to the event type
     */
    private static void assignEventScript(FormComponent comp, EEventType evt, String script) {
        HashMap<EEventType, JsEvent> events = comp.getEvents();
        JsEvent current = events.get(evt);

        if (current == null) {
            events.put(evt, new JsEvent(null, script));
        } else {
            // The existing script is kept and the new one is appended after ";\n", so several
            // checks on one field run in assignment order. Each check sets event.rc = false on its
            // own, so the value is accepted only if all pass. Later checks still run and may show
            // their own alert after an earlier one has failed.
            script = current.getJsSource() + ";\n" + script;
            current.setJsSource(script);
        }
    }

    /**
     * Assign date validation to the component if possible.
     *
     * @param comp               the component
     * @param validationOperator The operator to be used to compare value against given reference values.
     * @param values             the reference values.
     * @param customMessage      custom validation message to be shown to the user if the validation fails
     * @param dateFormatPattern  the date format pattern used in the script and the error message
     * @param dateOnly           true if the field should contain a date value only
     * @param timeOnly           true if the field should contain a time value only
     */
    static void assignDateValidation(
            FormComponent comp,
            DataNodeValidation.ValidationOperator validationOperator,
            ValidationValue[] values,
            String customMessage,
            String dateFormatPattern,
            boolean dateOnly,
            boolean timeOnly
    ) {
        if (values == null || values.length == 0) {
            return;
        }
        Date v1 = null;
        Date v2 = null;
        // Without a usable first value, no check is assigned. A missing or unusable second value
        // only disables BETWEEN and NOT_BETWEEN.
        v1 = getDateValue(values[0], dateOnly, timeOnly);
        if (v1 == null) {
            return;
        }
        if (values.length > 1)
            v2 = getDateValue(values[1], dateOnly, timeOnly);
        assignDateTimeValidation(comp, validationOperator, customMessage, dateFormatPattern, timeOnly, v1, v2);
    }

    /**
     * Assign date validation to the component if possible.
     *
     * @param comp               the component
     * @param validationOperator The operator to be used to compare value against given reference values.
     * @param customMessage      custom validation message to be shown to the user if the validation fails
     * @param dateFormatPattern  the date format pattern used in the script and the error message
     * @param timeOnly           true if the field should contain a time value only
     * @param v1                 first date reference
     * @param v2                 second date reference, optional
     */
    private static void assignDateTimeValidation(FormComponent comp, DataNodeValidation.ValidationOperator validationOperator, String customMessage, String dateFormatPattern, boolean timeOnly, Date v1, Date v2) {
        // min and max are written with the Java pattern and read back in the script with its
        // converted Adobe form, so both patterns must describe the same text. These strings are
        // also the values shown in the default messages.
        SimpleDateFormat fmt = new SimpleDateFormat(dateFormatPattern);
        String func = null;
        String min = fmt.format(v1);

        switch (validationOperator) {
            case BETWEEN:
                if (v2 != null) {
                    String max = fmt.format(v2);
                    // The templates quote '{' because MessageFormat reads it as the start of an
                    // argument; '}' outside an argument needs no quoting. Arguments are inserted
                    // literally, so escaped quotes in the message survive. Bounds are inclusive:
                    // BETWEEN fails when v < c1 or v > c2, and NOT_BETWEEN adds "!" so it fails
                    // when c1 <= v <= c2. Time-only scripts parse the value and both references on
                    // the fixed day 1970-01-01, so only the time of day is compared. Without a
                    // second reference value, nothing is assigned.
                    func = MessageFormat.format(timeOnly ? TIME_VALIDATE_BETWEEN_SCRIPT : DATE_VALIDATE_BETWEEN_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, max, "",
                            escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldBetweenError(min, max) : customMessage));
                }
                break;
            case NOT_BETWEEN:
                if (v2 != null) {
                    String max = fmt.format(v2);
                    func = MessageFormat.format(timeOnly ? TIME_VALIDATE_BETWEEN_SCRIPT : DATE_VALIDATE_BETWEEN_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, max, "!",
                            escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldNotBetweenError(min, max) : customMessage));
                }
                break;
            case GREATER:
                // The scripts test the failing condition, so each operator is inverted. GREATER
                // alerts when v <= min, and EQUAL alerts when v != min.
                func = MessageFormat.format(timeOnly ? TIME_VALIDATE_ONE_VALUE_SCRIPT : DATE_VALIDATE_ONE_VALUE_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, "<=",
                        escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldGreaterError(min) : customMessage));
                break;
            case GREATER_OR_EQUAL:
                func = MessageFormat.format(timeOnly ? TIME_VALIDATE_ONE_VALUE_SCRIPT : DATE_VALIDATE_ONE_VALUE_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, "<",
                        escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldGreaterOrEqualError(min) : customMessage));
                break;
            case LESS:
                func = MessageFormat.format(timeOnly ? TIME_VALIDATE_ONE_VALUE_SCRIPT : DATE_VALIDATE_ONE_VALUE_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, ">=",
                        escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldLessError(min) : customMessage));
                break;
            case LESS_OR_EQUAL:
                func = MessageFormat.format(timeOnly ? TIME_VALIDATE_ONE_VALUE_SCRIPT : DATE_VALIDATE_ONE_VALUE_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, ">",
                        escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldLessOrEqualError(min) : customMessage));
                break;
            case EQUAL:
                func = MessageFormat.format(timeOnly ? TIME_VALIDATE_ONE_VALUE_SCRIPT : DATE_VALIDATE_ONE_VALUE_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, "!=",
                        escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldEqualError(min) : customMessage));
                break;
            case NOT_EQUAL:
                func = MessageFormat.format(timeOnly ? TIME_VALIDATE_ONE_VALUE_SCRIPT : DATE_VALIDATE_ONE_VALUE_SCRIPT, convertToAdobeDatePattern(dateFormatPattern), min, "==",
                        escapeJsStringValue(customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldNotEqualError(min) : customMessage));
                break;
        }

        if (func != null) {
            assignEventScript(comp, EEventType.ON_VALIDATE, func);
        }
    }

    /**
     * Get date value if possible, depending on date-only or time-only values.
     *
     * @param value    the validation value
     * @param dateOnly true for converting date-only values
     * @param timeOnly true for converting time-only values
     * @return the date or NULL
     */
    protected static Date getDateValue(ValidationValue value, boolean dateOnly, boolean timeOnly) {
        // A CurrentDateTimeValue is resolved once, at generation time, so the script compares
        // against that fixed value rather than the moment the form is filled in. Any other value,
        // including a null from getValue(), yields null.
        if (value.getValue() instanceof Date) {
            return (Date) value.getValue();
        } else if (value.getValue() instanceof DataNodeValidation.CurrentDateTimeValue) {
            // Today at midnight, so date-only comparisons ignore the current time.
            if (dateOnly) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTime();
            } else if (timeOnly) {
                Calendar calendar = Calendar.getInstance();
                // The date fields are replaced while the current time of day is kept. With a
                // time-only format pattern, only that time of day ends up in the script.
                calendar.set(Calendar.YEAR, 0);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTime();
            } else {
                return new Date();
            }
        } else {
            return null;
        }
    }

    /**
     * Assign numeric validation to the component if possible.
     *
     * @param comp               the component
     * @param validationOperator The operator to be used to compare value against given reference values.
     * @param values             the reference values.
     * @param floatValue         true for conversion to a float value
     * @param customMessage      custom validation message to be shown to the user if the validation fails
     */
    static void assignNumericValidation(FormComponent comp, DataNodeValidation.ValidationOperator validationOperator, ValidationValue[] values, boolean floatValue, String customMessage) {
        if (values == null || values.length == 0) {
            return;
        }
        Number v1 = null;
        Number v2 = null;
        // Reference values must already be Number instances; anything else counts as missing. A
        // missing v1 skips the check, and a missing v2 only disables the range operators.
        if (values[0].getValue() instanceof Number) {
            v1 = (Number) values[0].getValue();
        }
        if (values.length > 1 && values[1].getValue() instanceof Number)
            v2 = (Number) values[1].getValue();
        if (v1 == null)
            return;

        String func = null;
        // Chooses parseInt or parseFloat in the script. The radix 10 matters only for parseInt;
        // parseFloat ignores a second argument, and parseInt reads "12.9" as 12. Text that does
        // not parse gives NaN, for which every comparison is false. As a result, one-value checks
        // pass except EQUAL (NaN != v1 is true), BETWEEN passes, and NOT_BETWEEN fails.
        String convertAs = floatValue ? "Float" : "Int";
        FormatterMessagesService messages = FormatterMessagesService.Instance.get();

        switch (validationOperator) {
            case BETWEEN:
                if (v2 != null) {
                    func = MessageFormat.format(NUMERIC_VALIDATE_BETWEEN_SCRIPT, convertAs, "", v1.toString(), v2.toString(),
                            escapeJsStringValue(customMessage == null ? messages.pdfFieldBetweenError(v1.toString(), v2.toString()) : customMessage));
                }
                break;
            case NOT_BETWEEN:
                if (v2 != null) {
                    func = MessageFormat.format(NUMERIC_VALIDATE_BETWEEN_SCRIPT, convertAs, "!", v1.toString(), v2.toString(),
                            escapeJsStringValue(customMessage == null ? messages.pdfFieldNotBetweenError(v1.toString(), v2.toString()) : customMessage));
                }
                break;
            case GREATER:
                func = MessageFormat.format(NUMERIC_VALIDATE_ONE_VALUE_SCRIPT, convertAs, "<=", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldGreaterError(v1.toString()) : customMessage));
                break;
            case GREATER_OR_EQUAL:
                func = MessageFormat.format(NUMERIC_VALIDATE_ONE_VALUE_SCRIPT, convertAs, "<", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldGreaterOrEqualError(v1.toString()) : customMessage));
                break;
            case LESS:
                func = MessageFormat.format(NUMERIC_VALIDATE_ONE_VALUE_SCRIPT, convertAs, ">=", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLessError(v1.toString()) : customMessage));
                break;
            case LESS_OR_EQUAL:
                func = MessageFormat.format(NUMERIC_VALIDATE_ONE_VALUE_SCRIPT, convertAs, ">", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLessOrEqualError(v1.toString()) : customMessage));
                break;
            case EQUAL:
                func = MessageFormat.format(NUMERIC_VALIDATE_ONE_VALUE_SCRIPT, convertAs, "!=", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldEqualError(v1.toString()) : customMessage));
                break;
            case NOT_EQUAL:
                func = MessageFormat.format(NUMERIC_VALIDATE_ONE_VALUE_SCRIPT, convertAs, "==", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldNotEqualError(v1.toString()) : customMessage));
                break;
        }
        if (func != null) {
            assignEventScript(comp, EEventType.ON_VALIDATE, func);
        }
    }

    /**
     * Assign text length validation to the component if possible.
     *
     * @param comp               the component
     * @param validationOperator The operator to be used to compare value against given reference values.
     * @param values             the reference values.
     * @param customMessage      custom validation message to be shown to the user if the validation fails
     */
    static void assignTextLengthValidation(FormComponent comp, DataNodeValidation.ValidationOperator validationOperator, ValidationValue[] values, String customMessage) {
        if (values == null || values.length == 0) {
            return;
        }
        Number v1 = null;
        Number v2 = null;
        if (values[0].getValue() instanceof Number) {
            v1 = (Number) values[0].getValue();
        }
        if (values.length > 1 && values[1].getValue() instanceof Number)
            v2 = (Number) values[1].getValue();
        if (v1 == null)
            return;

        String func = null;
        FormatterMessagesService messages = FormatterMessagesService.Instance.get();

        switch (validationOperator) {
            case BETWEEN:
                if (v2 != null) {
                    // Length is counted in the script with event.value.length. An empty value is
                    // never checked, so a minimum length does not make the field required.
                    func = MessageFormat.format(TEXT_LENGTH_VALIDATE_BETWEEN_SCRIPT, "", v1.toString(), v2.toString(),
                            escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthBetweenError(v1.toString(), v2.toString()) : customMessage));
                }
                break;
            case NOT_BETWEEN:
                if (v2 != null) {
                    func = MessageFormat.format(TEXT_LENGTH_VALIDATE_BETWEEN_SCRIPT, "!", v1.toString(), v2.toString(),
                            escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthBetweenError(v1.toString(), v2.toString()) : customMessage));
                }
                break;
            case GREATER:
                func = MessageFormat.format(TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT, "<=", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthGreaterError(v1.toString()) : customMessage));
                break;
            case GREATER_OR_EQUAL:
                func = MessageFormat.format(TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT, "<", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthGreaterOrEqualError(v1.toString()) : customMessage));
                break;
            case LESS:
                func = MessageFormat.format(TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT, ">=", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthLessError(v1.toString()) : customMessage));
                break;
            case LESS_OR_EQUAL:
                func = MessageFormat.format(TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT, ">", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthLessOrEqualError(v1.toString()) : customMessage));
                break;
            case EQUAL:
                func = MessageFormat.format(TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT, "!=", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthEqualError(v1.toString()) : customMessage));
                break;
            case NOT_EQUAL:
                func = MessageFormat.format(TEXT_LENGTH_VALIDATE_ONE_VALUE_SCRIPT, "==", v1.toString(),
                        escapeJsStringValue(customMessage == null ? messages.pdfFieldLengthNotEqualError(v1.toString()) : customMessage));
                break;
        }
        if (func != null) {
            assignEventScript(comp, EEventType.ON_VALIDATE, func);
        }
    }

    /**
     * Assign pattern validation. The pattern is converted into an Adobe compatible one. If this is not possible,
     * a custom validation script using a JavaScript regular expression of the first pattern is used.
     *
     * @param comp the form field to which the field format must be assigned
     * @param values pattern string
     * @param language used to resolve the pattern value
     * @param customMessage custom validation message to be shown to the user if the validation fails
     */
    static void assignPatternValidation(FormComponent comp, ValidationValue[] values, Language language, String customMessage) {
        if (values == null || values.length <= 0) {
            return;
        }

        // Only the first value is used, resolved for the given language. A null or empty result
        // assigns nothing.
        Object v = values[0].getValue(language);
        if (v == null || v.toString().isEmpty()) {
            return;
        }

        // Try converting regex to an Adobe compatible pattern and use it for validation if possible
        String simple = AcrobatJsHelper.convertToAdobePattern(v.toString());
        if (simple != null) {
            // A mask restricts keystrokes while typing instead of validating afterwards;
            // customMessage is not used on this path.
            assignEventScript(comp, EEventType.ON_MODIFY, "AFSpecial_KeystrokeEx(\"" + escapeJsStringValue(simple) + "\")");
        } else {
            // Convert regex into a JavaScript RegEx, replacing the \A and \z/\Z anchors
            String pattern = v.toString();
            // \A, \z and \Z are not supported by JavaScript regular expressions, so they become ^
            // and $. The rest of the regex is used inside /.../ with unescaped slashes escaped.
            if (pattern.startsWith("\\A")) {
                pattern = "^" + pattern.substring(2);
            }
            if (pattern.endsWith("\\z") || pattern.endsWith("\\Z")) {
                pattern = pattern.substring(0, pattern.length() - 2) + "$";
            }
            pattern = escapeRegexSlashes(pattern);
            String message = customMessage == null ? FormatterMessagesService.Instance.get().pdfFieldPatternMatchError(v.toString()) : customMessage;
            assignEventScript(comp, EEventType.ON_VALIDATE, MessageFormat.format(PATTERN_VALIDATE_SCRIPT, pattern, AcrobatJsHelper.escapeJsStringValue(message)));
        }
    }

    /**
     * Escape each unescaped forward slash so the regex can be used inside a JavaScript regex literal.
     *
     * @param pattern the regex
     * @return the regex with unescaped slashes escaped
     */
    private static String escapeRegexSlashes(String pattern) {
        StringBuilder result = new StringBuilder();
        boolean esc = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!esc && c == '/') {
                result.append('\\');
            }
            result.append(c);
            esc = !esc && c == '\\';
        }
        return result.toString();
    }

    /**
     * Try to convert the given regex to an Adobe pattern and return the result or NULL on failure.
     *
     * @param regex regex to be converted
     * @return the converted pattern or NULL on failure
     */
    private static String convertToAdobePattern(String regex) {
        StringBuilder result = new StringBuilder();
        boolean esc = false;

        // Only fixed-length masks are accepted. Separators are copied, '.' becomes 'X', \d becomes
        // '9', \w becomes 'O', and escaped anchors are dropped. Letters, quantifiers, classes and
        // groups return null. For example, "^\d\d/\d\d$" gives "99/99", while "\d{2}" gives null.
        // ^ is allowed only first and $ only last, and a trailing single backslash is dropped.
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (esc) {
                switch (c) {
                    case ' ':
                    case '-':
                    case '/':
                    case ':':
                    case ',':
                        result.append(c);
                        break;
                    case 'A':
                    case 'z':
                    case 'Z':
                        break;
                    case 'd':
                        result.append('9');
                        break;
                    case 'w':
                        result.append('O');
                        break;
                    default:
                        return null;
                }
                esc = false;
            } else {
                switch (c) {
                    case ' ':
                    case '-':
                    case '/':
                    case ':':
                    case ',':
                        result.append(c);
                        break;
                    case '.':
                        result.append('X');
                        break;
                    case '\\':
                        esc = true;
                        break;
                    case '^':
                        if (i != 0)
                            return null;
                        break;
                    case '$':
                        if (i != regex.length() - 1)
                            return null;
                        break;
                    default:
                        return null;
                }
            }

        }
        return result.toString();
    }

    /**
     * Escapes special characters to be used in a JavaScript string expression.
     *
     * @param value string value to be escaped
     * @return escaped string value
     */
    static String escapeJsStringValue(String value) {
        // The output goes inside a double-quoted JavaScript string. Quotes, backslash, CR and LF
        // are escaped; all other characters pass through unchanged. A null value throws a
        // NullPointerException.
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    result.append("\\\"");
                    break;
                case '\\':
                    result.append("\\\\");
                    break;
                case '\'':
                    result.append("\\'");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                default:
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Assign number format function for a given number field. The number format is simulated by assigning the Adobe format
     * function. Simulation is done as far as possible in those cases when the given number format configuration
     * cannot be directly represented.
     *
     * @param comp the component
     * @param nf the number format information
     * @param wholeNumber true for number fields that only allow whole numbers
     */
    static void assignNumericFieldFormat(FormComponent comp, NumberValueFormat nf, boolean wholeNumber) {

        // Format: fractionDigits, separatorStyle, negativeStyle, currencyStyle, currencySymbol, true|false
        StringBuilder params = new StringBuilder();

        // Number of fraction digits (0 -> integer)
        int fract = nf.getFractionalDigits();
        // A negative count means unset and becomes 0 digits for whole numbers, otherwise 2. Counts
        // above 10 are capped at 10.
        if (fract < 0) {
            fract = wholeNumber ? 0 : 2;
        }
        if (fract > 10) {
            fract = 10;
        }
        params.append(fract);
        params.append(", ");

        // Decimal/thousands separators
        switch (nf.getDecimalSeparator()) {
            // Separator style code for AFNumber_Format, chosen from both separators. Any decimal
            // separator other than ',' or '.' leaves the field without format and keystroke
            // scripts.
            case ',':
                // Decimal separator ',': thousand separator '.' (2), otherwise (3)
                params.append((nf.getThousandSeparator() == '.') ? 2 : 3);
                break;
            case '.':
                // Decimal separator '.': thousand separator ',' (0), '\'' (4), otherwise (1)
                switch (nf.getThousandSeparator()) {
                    case ',':
                        params.append(0);
                        break;
                    case '\'':
                        params.append(4);
                        break;
                    default:
                        params.append(1);
                }
                break;

            default:
                // No number format information available
                return;
        }

        params.append(", ");
        // Use always negative style 0 and currency style 0
        params.append("0, ");
        params.append("0,");

        // Currency symbol
        params.append(" \"");
        // A symbol is used only for CURRENCY formats. The space goes on the side facing the
        // number: AFTER_WITH_SPACE gives " EUR" after it, and BEFORE_WITH_SPACE gives "EUR "
        // before it.
        String currencySymbol = nf.getType() == NumberValueFormat.NumberValueFormatType.CURRENCY ? nf.getCurrencySymbol() : null;
        if (currencySymbol != null) {
            if (nf.getCurrencyFormatType() == NumberValueFormat.CurrencyFormatType.AFTER_WITH_SPACE) {
                currencySymbol = " " + currencySymbol;
            }
            if (nf.getCurrencyFormatType() == NumberValueFormat.CurrencyFormatType.BEFORE_WITH_SPACE) {
                currencySymbol = currencySymbol + " ";
            }
            params.append(currencySymbol);
        }
        params.append("\", ");

        // true -> symbol first
        if (nf.getCurrencyFormatType() == NumberValueFormat.CurrencyFormatType.AFTER || nf.getCurrencyFormatType() == NumberValueFormat.CurrencyFormatType.AFTER_WITH_SPACE) {
            // The prepend flag is true for every type except AFTER and AFTER_WITH_SPACE, even when
            // the symbol string is empty. Example: 2 digits, ',' decimal, '.' thousands, and
            // symbol EUR after with space gives 2, 2, 0, 0, " EUR", false.
            params.append("false");
        } else {
            params.append("true");
        }

        // Display and typing use the same parameters, so accepted input matches the shown format.
        assignEventScript(comp, EEventType.ON_FORMAT, "AFNumber_Format(" + params.toString() + ")");
        assignEventScript(comp, EEventType.ON_MODIFY, "AFNumber_Keystroke(" + params.toString() + ")");
    }

}
