/*
 * Holds a fixed array of Date values for a chart, with an optional DateValueFormat and optional
 * per-value labels, and stores them through AbstractStaticDataRow. Modifiers never change this
 * row: setName, setFormat and createCopy each build a new DateDataRow from the current name,
 * values, format and labels. clone builds a new name, a copied array, a cloned format and a new
 * label list; the Date objects themselves are shared.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implementation of a data row, that contains values of type date-time
 */
public class DateDataRow extends AbstractStaticDataRow<Date> {
    public DateDataRow(Localizable name, Date[] data, DateValueFormat format, List<String> labels) {
        super(name, data, format, labels);
    }

    /**
     * Sizes the array to the list; a null list throws NullPointerException here, unlike the list
     * constructor of NumberDataRow, which turns null into an empty row.
     */
    public DateDataRow(Localizable name, List<Date> dates, DateValueFormat format, List<String> labels) {
        super(name, dates.toArray(new Date[dates.size()]), format, labels);
    }


    public AbstractDataRow setName(Localizable name) {
        return new DateDataRow(name, getData(), getFormat(), getLabels());
    }

    @Override
    public Date[] getData() {
        return super.getData();
    }

    /**
     * Returns the raw values
     * @return values
     */
    public Iterable<Date> getDates() {
        // Arrays.asList gives a fixed-size view backed by the array that getData returns, so
        // writes through the view go to that array.
        return Arrays.asList(getData());
    }

    /**
     * Returns the value format used for this data row
     * @return value format
     */
    public DateValueFormat getFormat() {
        // The cast holds because the constructors only accept DateValueFormat and setFormat casts
        // to it on entry.
        return (DateValueFormat)super.getFormat();
    }

    /**
     * Creates a copy of this object and applies the new format
     * @param format format
     * @return copy
     */
    @Override
    public AbstractStaticDataRow setFormat(AbstractValueFormat<Date> format) {
        // Passing a format that is not a DateValueFormat throws ClassCastException here.
        return new DateDataRow(getName(), getData(), (DateValueFormat)format, getLabels());
    }


    @Override
    protected AbstractValueFormat<Date> createDefaultFormat(Language language) {
        // Supplies the language-specific date output format that the base class asks for.
        return DateValueFormat.createOutputDefault(language);
    }


    @Override
    protected AbstractStaticDataRow<Date> createCopy() {
        return new DateDataRow(getName(), getData(), getFormat(), getLabels());
    }

    public DateDataRow clone() {
        Localizable name = getName() == null ? null : new Localizable(getName().getValue(), getName().getTranslations());
        // Copies getLength() entries, so the copy is cut short or padded with nulls if that length
        // differs from the array length.
        Date[] data = getData() == null ? null : Arrays.copyOf(getData(), getLength());
        DateValueFormat format = getFormat() == null ? null : getFormat().clone();
        List<String> labels = null;
        if(getLabels() != null) {
            labels = new ArrayList<>();
            labels.addAll(getLabels());
        }
        return new DateDataRow(name, data, format, labels );
    }

}
