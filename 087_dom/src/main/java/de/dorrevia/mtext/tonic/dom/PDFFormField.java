package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;

import java.util.Objects;

/**
 * A field of a PDF form that an attachment section fills: the field name and the script that gives
 * its value. Fields are compared by value, since attachment resource keys hold them.
 */
public class PDFFormField {

    private final String mName;
    private final Script mValue;

    public PDFFormField(String name, Script valueScript) {
        mName = name;
        mValue = valueScript;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the script text of the value, <code>null</code> if no script is set
     */
    public String getValue() {
        return mValue == null ? null : mValue.getScript();
    }

    public Script getValueScript() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PDFFormField other = (PDFFormField) obj;
        return Objects.equals(mName, other.mName) && Objects.equals(mValue, other.mValue);
    }
}
