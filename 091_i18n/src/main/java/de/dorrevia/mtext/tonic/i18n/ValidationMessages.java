package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;

/**
 * Interface für die Abfrage der lokalisierten Texte der Validierung.
 * @see ValidationMessagesService
 */
public interface ValidationMessages extends Messages
{
    /**
     * Gibt den Text des aktuellen Zeitpunkts zurück.
     * @return eine Zeichenkette, die den aktuellen Zeitpunkt angibt
     */
    @DefaultMessage("\"current time\"")
    @LocalizableResource.Key("now")
    String now();

    /**
     * Gibt den Text des aktuellen Datums zurück.
     * @return eine Zeichenkette, die das aktuelle Datum angibt
     */
    @DefaultMessage("\"current date\"")
    @LocalizableResource.Key("today")
    String today();

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht initialisiert wurde.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht initialisiert wurde
     */
    @DefaultMessage("Variable \"{0}\" must be set.")
    @LocalizableResource.Key("errorEmptyValue")
    String errorEmptyValue(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert kein gültiger Wahrheitswert ist.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keinen gültigen Wahrheitswert enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid boolean.")
    @LocalizableResource.Key("errorInvalidBoolean")
    String errorInvalidBoolean(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert keinen gültigen Zeitstempel enthält.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keinen gültigen Zeitstempel enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid date and time.")
    @LocalizableResource.Key("errorInvalidDateTime")
    String errorInvalidDateTime(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert keine gültige Datumsangabe enthält.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keine gültige Datumsangabe enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid date.")
    @LocalizableResource.Key("errorInvalidDateFormat")
    String errorInvalidDateFormat(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert keine gültige Zeitangabe enthält.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keine gültige Zeitangabe enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid time.")
    @LocalizableResource.Key("errorInvalidTimeFormat")
    String errorInvalidTimeFormat(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert keine gültige Zahl enthält.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keine gültige Zahl enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid number.")
    @LocalizableResource.Key("errorInvalidNumber")
    String errorInvalidNumber(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert keine ganze Zahl enthält.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keine ganzzahlige Zahl enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid whole number.")
    @LocalizableResource.Key("errorInvalidInt")
    String errorInvalidInt(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert keine gültige Dezimalzahl enthält.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable keine gültige Dezimalzahl enthält
     */
    @DefaultMessage("Variable \"{0}\" is not a valid decimal number.")
    @LocalizableResource.Key("errorInvalidDecimal")
    String errorInvalidDecimal(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht in dem angegebenen Bereich liegt.
     * @param variableName der Name der Variablen
     * @param minValue minimal zulässiger Wert für diese Variable
     * @param maxValue maximal zulässiger Wert für diese Variable
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht in dem angegebenen Bereich liegt
     */
    @DefaultMessage("Variable \"{0}\" must be between {1} and {2}.")
    @LocalizableResource.Key("errorValueBetween")
    String errorValueBetween(String variableName, String minValue, String maxValue);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert in dem angegebenen Bereich liegt.
     * @param variableName der Name der Variablen
     * @param minValue untere Grenze des unzulässigen Bereichs
     * @param maxValue obere Grenze des unzulässigen Bereichs
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable in dem angegebenen Bereich liegt
     */
    @DefaultMessage("Variable \"{0}\" must be less than {1} or greater than {2}.")
    @LocalizableResource.Key("errorValueNotBetween")
    String errorValueNotBetween(String variableName, String minValue, String maxValue);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht gleich dem gegebenen Vergleichswert ist.
     * @param variableName der Name der Variablen
     * @param value der zu vergleichende Wert
     * @return Text mit dem Hinweis darauf, daß der übergebene Wert mit dem angegebenen Wert übereinstimmen muss
     */
    @DefaultMessage("Variable \"{0}\" must be equal to {1}.")
    @LocalizableResource.Key("errorValueEqual")
    String errorValueEqual(String variableName, String value);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert gleich dem gegebenen Vergleichswert ist.
     * @param variableName der Name der Variablen
     * @param value der zu vergleichende Wert
     * @return Text mit dem Hinweis darauf, daß der übergebene Wert nicht mit dem angegebenen Wert übereinstimmen darf
     */
    @DefaultMessage("Variable \"{0}\" must not be equal to {1}.")
    @LocalizableResource.Key("errorValueNotEqual")
    String errorValueNotEqual(String variableName, String value);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht kleiner als der gegebene Wert ist.
     * @param variableName der Name der Variablen
     * @param value der zu vergleichende Wert
     * @return Text mit dem Hinweis darauf, daß der übergebene Wert kleiner als der angegebene Wert sein muss
     */
    @DefaultMessage("Variable \"{0}\" must be less than {1}.")
    @LocalizableResource.Key("errorValueLess")
    String errorValueLess(String variableName, String value);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert größer als der gegebene Wert ist.
     * @param variableName der Name der Variablen
     * @param value der zu vergleichende Wert
     * @return Text mit dem Hinweis darauf, daß der übergebene Wert kleiner oder gleich dem angegebenen Wert sein muss
     */
    @DefaultMessage("Variable \"{0}\" must be less than or equal to {1}.")
    @LocalizableResource.Key("errorValueLessEqual")
    String errorValueLessEqual(String variableName, String value);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht größer als der gegebene Wert ist.
     * @param variableName der Name der Variablen
     * @param value der zu vergleichende Wert
     * @return Text mit dem Hinweis darauf, daß der übergebene Wert größer als der angegebene Wert sein muss
     */
    @DefaultMessage("Variable \"{0}\" must be greater than {1}.")
    @LocalizableResource.Key("errorValueGreater")
    String errorValueGreater(String variableName, String value);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert kleiner als der gegebene Wert ist.
     * @param variableName der Name der Variablen
     * @param value der zu vergleichende Wert
     * @return Text mit dem Hinweis darauf, daß der übergebene Wert größer oder gleich dem angegebenen Wert sein muss
     */
    @DefaultMessage("Variable \"{0}\" must be greater than or equal to {1}.")
    @LocalizableResource.Key("errorValueGreaterEqual")
    String errorValueGreaterEqual(String variableName, String value);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht mit einem der gegebenen Werte übereinstimmt.
     * @param variableName der Name der Variablen
     * @param allowedValues zulässige Werte
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht mit einem der gegebenen Werte übereinstimmt
     */
    @DefaultMessage("Variable \"{0}\" may contain only one of the following values: {1}.")
    @LocalizableResource.Key("errorNotAllowed")
    String errorNotAllowed(String variableName, String allowedValues);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht mit einem regulären Ausdruck übereinstimmt.
     * @param variableName der Name der Variablen
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht mit einem regulären Ausdruck übereinstimmt
     */
    @DefaultMessage("Variable \"{0}\" does not match the specified regular expression pattern.")
    @LocalizableResource.Key("errorPattern")
    String errorPattern(String variableName);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht mehr als die angegebene Anzahl von Zeichen enthält.
     * @param variableName der Name der Variablen
     * @param length Anzahl an Zeichen, die diese Variable überschreiten soll
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht mehr als die angegebene Anzahl von Zeichen enthält
     */
    @DefaultMessage("Variable \"{0}\" must contain more than {1} characters.")
    @LocalizableResource.Key("errorLengthGreater")
    String errorLengthGreater(String variableName, String length);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht weniger als die angegebene Anzahl von Zeichen enthält.
     * @param variableName der Name der Variablen
     * @param length Anzahl an Zeichen, die diese Variable unterschreiten soll
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht weniger als die angegebene Anzahl von Zeichen enthält
     */
    @DefaultMessage("Variable \"{0}\" must contain less than {1} characters.")
    @LocalizableResource.Key("errorLengthLess")
    String errorLengthLess(String variableName, String length);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht innerhalb des angegebenen Zeichenbereichs liegt.
     * @param variableName der Name der Variablen
     * @param minLength Mindestanzahl an Zeichen, die diese Variable enthalten soll
     * @param maxLength Maximalanzahl an Zeichen, die diese Variable enthalten soll
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht innerhalb des angegebenen Zeichenbereichs liegt
     */
    @DefaultMessage("Variable \"{0}\" must contain between {1} and {2} characters.")
    @LocalizableResource.Key("errorLengthBetween")
    String errorLengthBetween(String variableName, String minLength, String maxLength);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert nicht die gegebene Anzahl von Zeichen enthält.
     * @param variableName der Name der Variablen
     * @param length Anzahl an Zeichen, die diese Variable enthalten soll
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable nicht die gegebene Anzahl von Zeichen enthält
     */
    @DefaultMessage("Variable \"{0}\" must contain {1} characters.")
    @LocalizableResource.Key("errorLengthEqual")
    String errorLengthEqual(String variableName, String length);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert die gegebene Anzahl von Zeichen enthält.
     * @param variableName der Name der Variablen
     * @param length Anzahl an Zeichen, die diese Variable nicht enthalten soll
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable die gegebene Anzahl von Zeichen enthält
     */
    @DefaultMessage("Variable \"{0}\" must not contain {1} characters.")
    @LocalizableResource.Key("errorLengthNotEqual")
    String errorLengthNotEqual(String variableName, String length);

    /**
     * Gibt einen Text zurück, welcher darüber informiert, daß der übergebene Variablenwert innerhalb des angegebenen Zeichenbereichs liegt.
     * @param variableName der Name der Variablen
     * @param minLength untere Grenze des unzulässigen Zeichenbereichs
     * @param maxLength obere Grenze des unzulässigen Zeichenbereichs
     * @return Text mit einem Hinweis darauf, daß die angegebene Variable innerhalb des angegebenen Zeichenbereichs liegt
     */
    @DefaultMessage("Variable \"{0}\" must contain less than {1} characters or more than {2} characters.")
    @LocalizableResource.Key("errorLengthNotBetween")
    String errorLengthNotBetween(String variableName, String minLength, String maxLength);
}
