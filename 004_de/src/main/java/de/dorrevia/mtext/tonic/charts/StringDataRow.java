/*
 * Holds a fixed array of String values for a chart, with an optional text format and optional
 * per-value labels, and stores them through AbstractStaticDataRow. Input can arrive as any
 * Iterable, which toArray turns into an array, or directly as an array. setName, setFormat and
 * createCopy each return a new StringDataRow made from the current data. Unlike the number and
 * date rows, no default format is given to the base class. clone builds a new name, a copied
 * array, a cloned format and a new label list.
 */
package de.dorrevia.mtext.tonic.charts;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of a data row, that contains values of type string
 */
public class StringDataRow extends AbstractStaticDataRow<String> {

    /**
     * The Iterable goes through toArray, so null gives an empty row.
     */
    public StringDataRow(Localizable name, Iterable<String> strings, TextValueFormat format, List<String> labels) {
        super(name, toArray(strings), format, labels);
    }

    /**
     * Accepts any AbstractValueFormat of String, while getFormat still casts the stored format to
     * TextValueFormat.
     */
    public StringDataRow(Localizable name, String[] data, AbstractValueFormat<String> format, List<String> labels) {
        super(name, data, format, labels);
    }

    /**
     * Null yields an empty array; a List is converted directly, and any other Iterable is first
     * copied element by element into an ArrayList.
     */
    private static String[] toArray(Iterable<String> data) {
        if(data == null) {
            return new String[0];
        }
        List<String> list;
        if(!(data instanceof List)) {
            list = new ArrayList<>();
            for(String s : data) {
                list.add(s);
            }
        } else {
            list = (List<String>)data;
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public String[] getData() {
        return super.getData();
    }

    /**
     * Returns the raw values
     * @return values
     */
    public Iterable<String> getStrings() {
        // The fixed-size view is backed by the array that getData returns.
        return Arrays.asList(getData());
    }

    @Override
    public AbstractDataRow setName(Localizable name) {
        return new StringDataRow(name, getData(), getFormat(), getLabels());
    }

    @Override
    public TextValueFormat getFormat() {
        return (TextValueFormat)super.getFormat();
    }

    /**
     * Creates a copy of this object and applies the new format
     * @param format format
     * @return copy
     */
    @Override
    public AbstractStaticDataRow setFormat(AbstractValueFormat<String> format) {
        // Takes the format as given, without the cast that the number and date rows apply.
        return new StringDataRow(getName(), getData(), format, getLabels());
    }

    @Override
    protected AbstractValueFormat<String> createDefaultFormat(Language language) {
        // Returns null, so the base class gets no fallback format for string rows.
        return null;
    }

    @Override
    protected AbstractStaticDataRow<String> createCopy() {
        return new StringDataRow(getName(), getData(), getFormat(), getLabels());
    }


    public StringDataRow clone() {
        Localizable name = getName() == null ? null : new Localizable(getName().getValue(), getName().getTranslations());
        // Copies getLength() entries; the String objects are shared.
        String[] data = getData() == null ? null : Arrays.copyOf(getData(), getLength());
        TextValueFormat format = getFormat() == null ? null : getFormat().clone();
        List<String> labels = null;
        if(getLabels() != null) {
            labels = new ArrayList<>();
            labels.addAll(getLabels());
        }
        return new StringDataRow(name, data, format, labels );
    }
}
