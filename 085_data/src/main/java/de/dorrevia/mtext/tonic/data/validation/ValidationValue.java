package de.dorrevia.mtext.tonic.data.validation;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;

import java.util.Objects;

/**
 * One value of a data node validation, for example a list entry, a bound of a range or a pattern,
 * with an optional localizable description.
 */
public class ValidationValue {
    private Object mValue;
    private Localizable mDescription;

    public ValidationValue(Object value) {
        this(value, null);
    }

    public ValidationValue(Object value, Localizable description) {
        mValue = value;
        mDescription = description;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * Returns the value for the given language: the translation of a localizable value, any other
     * value as it is.
     */
    public Object getValue(Language language) {
        return mValue instanceof Localizable ? ((Localizable) mValue).getValue(language) : mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public Localizable getDescription() {
        return mDescription;
    }

    public void setDescription(Localizable description) {
        mDescription = description;
    }

    /**
     * Returns a new value that holds the same value and description objects.
     */
    @Override
    public ValidationValue clone() {
        return new ValidationValue(mValue, mDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mValue, mDescription);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ValidationValue other = (ValidationValue) obj;
        return Objects.equals(mValue, other.mValue) && Objects.equals(mDescription, other.mDescription);
    }
}
