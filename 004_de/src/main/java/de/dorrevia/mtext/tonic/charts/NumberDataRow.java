/*
 * Holds a fixed array of Number values for a chart, with an optional NumberValueFormat and
 * optional per-value labels, and stores them through AbstractStaticDataRow. setName, setFormat and
 * createCopy each return a new NumberDataRow made from the current name, values, format and
 * labels. clone builds a new name, a copied array, a cloned format and a new label list, while the
 * Number objects are shared.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of a data row, that contains values of type number
 */
public class NumberDataRow extends AbstractStaticDataRow<Number> {

    public NumberDataRow(Localizable name, List<Number> numbers, NumberValueFormat format, List<String> labels) {
        // A null list becomes an empty array, so the row exists with zero values.
        super(name, numbers == null ? new Number[0] : numbers.toArray(new Number[numbers.size()]), format, labels);
    }

    public NumberDataRow(Localizable name, Number[] data, NumberValueFormat format, List<String> labels) {
        super(name, data, format, labels);
    }


    @Override
    public Number[] getData() {
        return super.getData();
    }

    /**
     * Returns the raw values
     * @return values
     */
    public Iterable<Number> getNumbers() {
        // The fixed-size view is backed by the array that getData returns.
        return Arrays.asList(getData());
    }

    @Override
    public AbstractDataRow setName(Localizable name) {
        return new NumberDataRow(name, getData(), getFormat(), getLabels());
    }

    @Override
    public NumberValueFormat getFormat() {
        // The cast holds because values reach the row only through NumberValueFormat-typed
        // constructors or the casting setFormat.
        return (NumberValueFormat)super.getFormat();
    }

    /**
     * Creates a copy of this object and applies the new format
     * @param format format
     * @return copy
     */
    public AbstractStaticDataRow setFormat(AbstractValueFormat<Number> format) {
        // A format that is not a NumberValueFormat throws ClassCastException here.
        return new NumberDataRow(getName(), getData(), (NumberValueFormat)format, getLabels());
    }

    @Override
    protected AbstractValueFormat<Number> createDefaultFormat(Language language) {
        // Supplies the language-specific number output format that the base class asks for.
        return NumberValueFormat.createOutputDefault(language);
    }

    @Override
    protected AbstractStaticDataRow<Number> createCopy() {
        return new NumberDataRow(getName(), getData(), getFormat(), getLabels());
    }


    public NumberDataRow clone() {
        Localizable name = getName() == null ? null : new Localizable(getName().getValue(), getName().getTranslations());
        // Copies getLength() entries, padding with nulls or cutting short if that differs from the
        // array length.
        Number[] data = getData() == null ? null : Arrays.copyOf(getData(), getLength());
        NumberValueFormat format = getFormat() == null ? null : getFormat().clone();
        List<String> labels = null;
        if(getLabels() != null) {
            labels = new ArrayList<>();
            labels.addAll(getLabels());
        }
        return new NumberDataRow(name, data, format, labels );
    }

}
