package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.ModelErrorType;

import java.util.Arrays;
import java.util.Objects;

/**
 * Repräsentiert die Liste der Prüfungen eines Werts der zugehörigen Variablen. Diese Liste
 * wird vor allem für die Anzeige im Eclipse-Editor sinnvoll.
 */
public class VariableValueCheckings {

    /** Liste der zum Wert auszuführenden Prüfungen */
    private final ModelErrorType[] mCheckings;

    /** Liste der erlaubten Werte bei einer Wertprüfung */
    private final String[] mAllowedValues;

    /** Datumformat, dass Wert bei einer Datumsprüfung erfüllen muss */
    private final String mDateFormat;

    /** Maximal zulässige Länge des zu prüfenden Werts */
    private final int mMaxLength;

    /** Wert ohne Prüfungen */
    public static final VariableValueCheckings EMPTY = new VariableValueCheckings(new ModelErrorType[0],
        new String[0], -1, null);

    /**
     * Erzeugt die ValueCheckings mit der angegebenen Prüfung.
     *
     * @param check auszuführende Prüfung
     */
    public VariableValueCheckings(ModelErrorType check) {
        this(new ModelErrorType[] { check }, new String[0], -1, null);
    }

    /**
     * Erzeugt die ValueChecks für den angegebenen Liste von Werten. Die ValueChecks enthalten dann
     * genau die Prüfung {@link ModelErrorType#VALUE_ERROR} auf die vorhandenen Werte.
     *
     * @param allowedValues Liste der erlaubten Werte bei einer Wertprüfung
     */
    public VariableValueCheckings(String[] allowedValues) {
        this(new ModelErrorType[] { ModelErrorType.VALUE_ERROR }, allowedValues, -1, null);
    }

    /**
     * Erzeugt die ValuesChecks mit der angegebenen maximalen Stringlänge. Ist der angegebene
     * Wert kleiner gleich <code>0</code>, wird die Maximallänge ignoriert.
     *
     * @param maxLength maximale Stringlänge für die zugehörige Variable
     */
    public VariableValueCheckings(int maxLength) {
        // A maxLength of zero or less counts as no limit. isEmpty and toMTextString ignore it, and
        // getMaxLength reports 0.
        this(new ModelErrorType[] { ModelErrorType.MAX_LENGTH_ERROR }, new String[0], maxLength, null);
    }

    /**
     * Erzeugt die ValueChecks mit dem angegebenen Datumsformat für den Wert der zugehörigen Variablen.
     *
     * @param dateFormat Datumsformat für den Wert der zugehörigen Variablen
     */
    public VariableValueCheckings(String dateFormat) {
        this(new ModelErrorType[] { ModelErrorType.DATE_FORMAT_ERROR }, new String[0], -1, dateFormat);
    }

    /**
     * Erzeugt ein neues Objekt.
     *
     * @param checkings Liste der zum Wert auszuführenden Prüfungen
     * @param alowedValues Liste der erlaubten Werte bei einer Wertprüfung
     * @param maxLength Maximale Länge des zu prüfenden Werts
     * @param dateFormat Datumsformat für den Wert der zugehörigen Variablen
     */
    public VariableValueCheckings(ModelErrorType[] checkings, String[] alowedValues, int maxLength,
        String dateFormat) {

        // The arrays are stored as given and returned directly by the getters; none of them is
        // copied. allowedValues must not be null, because toMTextString reads its length.
        mCheckings = checkings;
        mAllowedValues = alowedValues;
        mMaxLength = maxLength;
        mDateFormat = dateFormat;
    }

    /**
     * Erzeugt ein neues ValueCheckings-Objekt mit einer zusätzlichen Prüfung.
     *
     * @param add neu hinzuzufügendes Prüfung
     * @return VariableValueChecking-Objekt mit der aktuellen bzw. hinzugefügten Prüfung
     */
    public VariableValueCheckings modify(ModelErrorType add) {

        // Every modify variant returns a new object and leaves this one unchanged. The check is
        // appended even if already present, so checks can repeat.
        ModelErrorType[] result = addCheck(add);
        return new VariableValueCheckings(result, mAllowedValues, mMaxLength, mDateFormat);
    }

    private ModelErrorType[] addCheck(ModelErrorType add) {
        // The checks are copied into an array one element longer, with the new check in the last
        // slot, so the existing order is kept. Example: [A, B] plus C gives [A, B, C].
        ModelErrorType[] result = Arrays.copyOf(mCheckings, mCheckings.length + 1);
        result[mCheckings.length] = add;
        return result;
    }

    /**
     * Erzeugt ein neues {@link ModelErrorType#VALUE_ERROR} Objekt als Kopie des aktuellen Objekts,
     * wobei die Liste der erlaubten Werte durch den angegebenen String-Array ersetzt wird.
     *
     * @param allowedValues neue Liste der zu prüfenden Werte
     * @return ValueCheckings-Objekt mit gesetzter ValuePrüfung
     */
    public VariableValueCheckings modify(String[] allowedValues) {
        return new VariableValueCheckings(addCheck(ModelErrorType.VALUE_ERROR), allowedValues, mMaxLength,
            mDateFormat);
    }

    /**
     * Erzeugt ein neues {@link ModelErrorType#MAX_LENGTH_ERROR} Objekt als Kopie des aktuellen Objekts,
     * wobei die maximale Stringlänge durch den angegebenen Wert ersetzt wird.
     *
     * @param maxLen neue maximale Stringlänge
     * @return ValueCheckings-Objekt mit gesetzter ValuePrüfung
     */
    public VariableValueCheckings modify(int maxLen) {
        return new VariableValueCheckings(addCheck(ModelErrorType.MAX_LENGTH_ERROR), mAllowedValues, maxLen,
            mDateFormat);
    }

    /**
     * Erzeugt ein neues {@link ModelErrorType#DATE_FORMAT_ERROR} Objekt als Kopie des aktuellen ValueCheckings
     * Objekts, wobei das Datumsformat durch den angegebenen String ersetzt wird.
     *
     * @param dateFormat neues Datumsformat
     * @return ValueCheckings-Objekt mit gesetzter Datumprüfung
     */
    public VariableValueCheckings modify(String dateFormat) {
        return new VariableValueCheckings(addCheck(ModelErrorType.DATE_FORMAT_ERROR), mAllowedValues,
            mMaxLength, dateFormat);
    }

    /**
     * Liefert die Liste der zum Wert auszuführenden Prüfungen.
     *
     * @return Liste der auszuführenden Prüfungen.
     */
    public ModelErrorType[] getCheckings() {
        return mCheckings;
    }

    /**
     * Liefert die Liste der erlaubten Werte.
     *
     * @return Liste der erlaubten Werte.
     */
    public String[] getAlowedValues() {
        return mAllowedValues;
    }

    /**
     * Liefert die maximale Länge des zu prüfenden Werts.
     *
     * @return maximale Länge des zu prüfenden Werts
     */
    public int getMaxLength() {
        // Negative values, such as the -1 used by EMPTY and the single-check constructors, are
        // reported as 0.
        return mMaxLength < 0 ? 0 : mMaxLength;
    }

    /**
     * Liefert das Datumsformat, dass Wert bei einer Datumsprüfung erfüllen muss.
     *
     * @return gesetztes Datumsformat
     */
    public String getDateFormat() {
        return mDateFormat;
    }

    /**
     * Erfragte, ob diese ValuesChecking eigene Prüfungen enthält.
     *
     * @return <code>true</code>, wenn die zugehörige Variable Prüfungen besitzt
     */
    public boolean isEmpty() {

        // A positive maximum length alone makes the object non-empty, even without checks.
        // NO_ERROR entries never count as checks.
        if (mMaxLength > 0) {
            return false;
        }

        for (int i = 0; i < mCheckings.length; i++) {

            if (!ModelErrorType.NO_ERROR.equals(mCheckings[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Wandelt den aktuellen ValueCheckings-Wert in die MText-Darstellung um.
     *
     * @return MText-Darstellung der ValueCheckings
     */
    public String toMTextString() {

        // The output order is fixed: maximum length, plain checks, date format, allowed values.
        // Example: length 10, a date check with format F and a value check allowing a and b give
        // 10, the date keyword, 'F', the value keyword, a, b, all joined by commas.
        StringBuffer result = new StringBuffer();
        boolean valueCheck = false;
        boolean formatCheck = false;

        if (mMaxLength > 0) {
            result.append(mMaxLength);
        }

        for (ModelErrorType e : mCheckings) {

            if (ModelErrorType.VALUE_ERROR.equals(e)) {
                valueCheck = true;
            }
            else if (ModelErrorType.DATE_FORMAT_ERROR.equals(e)) {
                formatCheck = true;
            }
            else if (!ModelErrorType.MAX_LENGTH_ERROR.equals(e)) {
                String check = e.getCheck();

                // getCheck must not return null here. Checks whose keyword is empty are left out.
                if (!check.equals("")) {

                    if (result.length() > 0) {
                        result.append(",");
                    }

                    result.append(check);
                }
            }
        }

        // The date format is written only when a date check is present and the format is
        // non-empty.
        if (formatCheck && mDateFormat != null && !mDateFormat.isEmpty()) {

            if (result.length() > 0) {
                result.append(",");
            }

            result.append(ModelErrorType.DATE_FORMAT_ERROR.getCheck());
            result.append(',');

            // The format is quoted whenever a value check is present, whether or not allowed
            // values follow.
            if (valueCheck) {
                result.append('\'');
            }

            result.append(mDateFormat);

            if (valueCheck) {
                result.append('\'');
            }
        }

        if (valueCheck) {

            // A value check with no allowed values writes nothing at all.
            if (mAllowedValues.length > 0) {

                if (result.length() > 0) {
                    result.append(",");
                }

                result.append(ModelErrorType.VALUE_ERROR.getCheck());

                for (String value : mAllowedValues) {
                    result.append(",");
                    result.append(value);
                }
            }
        }

        return result.toString();
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;

        result = prime * result + Arrays.hashCode(mAllowedValues);
        result = prime * result + Arrays.hashCode(mCheckings);
        result = prime * result + Objects.hash(mDateFormat, mMaxLength);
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

        VariableValueCheckings other = (VariableValueCheckings) obj;

        // The raw maximum length is compared, so -1 and 0 differ here, although getMaxLength
        // returns 0 for both.
        if (Arrays.equals(mAllowedValues, other.mAllowedValues) &&
            Arrays.equals(mCheckings, other.mCheckings) && Objects.equals(mDateFormat, other.mDateFormat) &&
            mMaxLength == other.mMaxLength) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < mCheckings.length; i++) {

            if (i > 0) {
                result.append(",");
            }

            // Lists check names, not MText keywords, separated by commas without spaces.
            result.append(mCheckings[i].getName());
        }

        return result.toString();
    }
}
