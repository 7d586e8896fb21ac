package de.dorrevia.mtext.workbench.common.syntax;

import java.util.Arrays;

/**
 * Basisklasse für Werte, deren Länge nicht feststeht und faktisch nur durch Arrays bzw. Listen
 * dargestellt werden können.
 */
public abstract class Values {

    /** In der Liste enthaltene Werte */
    private final Object[] mValues;

    /**
     * Erzeugt ein neues Objekt und überträgt die Werte aus dem referenzierten Array in die
     * zu benutzenden Werte des Objekts.
     *
     * @param values in dieser Liste enthaltene Werte
     */
    public Values(Object[] values) {
        // A null array becomes an empty one. A non-null array is kept as given, not copied, so
        // later changes by the caller show through here.
        mValues = values == null ? new Object[0] : values;
    }

    /**
     * Liefert die Anzahl der in der Liste enthaltenen Werte.
     *
     * @return Anzahl der in der Liste enthaltenen Werte
     */
    public int size() {
        return mValues.length;
    }

    /**
     * Liefert den Wert an der angegebenen Stelle in der Liste.
     *
     * @param index Position des zu ermittelnden Werts in der Liste der enthaltenen Werte
     * @return Wert an angegebener Position
     * @throws IndexOutOfBoundsException wenn ein ungültiger Index angegeben wird
     */
    protected Object get(int index) {
        return mValues[index];
    }

    /**
     * Liefert ein Array, das die enthaltenen Werte in einem eigenen <code>Object[]</code>-Array
     * enthält.
     *
     * @return alle enthaltenen Werte in einem Array
     */
    public Object[] toArray() {
        // Returns a shallow copy, so callers cannot change the stored array. The elements
        // themselves are still shared.
        return mValues.clone();
    }

    /**
     * Erfragt den MText-Darstellung der enthaltenen Werte. Als MText-Darstellung wird eine
     * Liste der Werte betrachtet, die in runden Klammern notiert ist.
     *
     * @return MText-Darstellung der enthaltenen Werte dieses Objekts
     */
    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Erfragt die MText-Darstellung der enthaltenen Werte. Als MText-Darstellung wird eine
     * Liste der Werte betrachtet, die optional in runden Klammern notiert ist.
     *
     * @param useBrackets bestimmt, ob die Liste in Klammern gesetzt werden soll
     * @return MText-Darstellung der enthaltenen Werte dieses Objekts
     */
    public String toString(boolean useBrackets) {

        // An empty list yields an empty string even when brackets are requested, never "()".
        if (mValues.length > 0) {
            StringBuffer result = new StringBuffer();

            if (useBrackets) {
                result.append("(");
            }

            // Example: values 1, null and "a" give "(1,,a)" with brackets. Null becomes an empty
            // entry via format, and no space follows the comma.
            for (int i = 0; i < mValues.length; i++) {

                if (i > 0) {
                    result.append(",");
                }

                result.append(format(mValues[i]));
            }

            if (useBrackets) {
                result.append(")");
            }

            return result.toString();
        }
        else {
            return "";
        }
    }

    /**
     * Erfragt, ob die Liste leer ist und deshalb auch faktisch keine Wertvariable angegeben werden muss.
     *
     * @return <code>true</code>, wenn die Liste keine Elemente enthält
     */
    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Liefert die String-Darstellung des übergebenen Werts mit allen Regeln, die Bedeutung in diesem
     * Objekt bekommen.
     *
     * @param value zu konvertierender Wert
     * @return String-Darstellung des Werts
     */
    protected String format(Object value) {
        // Subclasses may override this to apply their own rules. toString uses it for every
        // element.
        return value == null ? "" : value.toString();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The hash is consistent with equals, which compares the arrays element by element.
        result = 31 * result + Arrays.hashCode(mValues);
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Classes are compared exactly. Two different subclasses holding equal values are never
        // equal.
        if (getClass() != obj.getClass())
            return false;

        Values other = (Values) obj;

        if (!Arrays.equals(mValues, other.mValues))
            return false;

        return true;
    }
}
