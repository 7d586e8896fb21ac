/*
 * Occurrence rules that decide which pages of a section a layout applies to, tested by isValid
 * against a page position and a page index. The static values(boolean) and mtextValues give the
 * rules offered for each kind of section.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

public enum SectionLayoutOccurenceType implements IPropertyValue {
    FIRST, LAST, ODD, EVEN, ALL_BUT_FIRST, DEFAULT;

    /**
     * FIRST, LAST and ALL_BUT_FIRST look only at the position, ODD and EVEN only at the index, and
     * DEFAULT matches every page. For example, index 3 is ODD and index 0 is EVEN.
     */
    public boolean isValid(PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        switch (this) {
            case FIRST:
                return PageNumberProvider.PagePosition.FIRST.equals(pagePosition);
            case LAST:
                return PageNumberProvider.PagePosition.LAST.equals(pagePosition);
            case ALL_BUT_FIRST:
                return ! PageNumberProvider.PagePosition.FIRST.equals(pagePosition);
            case ODD:
                return pageIndex % 2 != 0;
            case EVEN:
                return pageIndex % 2 == 0;
            case DEFAULT:
            default:
                return true;
        }
    }

    /**
     * getAsString gives the constant name as declared, while toMTextString and toString give the
     * camel-case form.
     */
    @Override
    public String getAsString() {
        return name();
    }

    @Override
    public String toMTextString() {
        return CamelCaseUtils.toCamelCase(name());
    }

    @Override
    public String toString() {
        return toMTextString();
    }

    /**
     * includeLast is passed on as emptyBackPage, so true yields the list with LAST and without ODD
     * and EVEN.
     */
    public static String[] mtextValues(boolean includeLast) {
        SectionLayoutOccurenceType[] values = values(includeLast);
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].toMTextString();
        return result;
    }

    public static String[] mtextValues() {
        return mtextValues(true);
    }

    /**
     * One list offers ODD and EVEN, the other offers LAST instead. Both keep the declaration order
     * of the constants.
     */
    public static SectionLayoutOccurenceType[] values(boolean emptyBackPage) {
        SectionLayoutOccurenceType[] result;
        if (! emptyBackPage) {
            result = new SectionLayoutOccurenceType[] {
                FIRST,
                ODD,
                EVEN,
                ALL_BUT_FIRST,
                DEFAULT
            };
        } else {
            result = new SectionLayoutOccurenceType[] {
                FIRST,
                LAST,
                ALL_BUT_FIRST,
                DEFAULT
            };
        }
        return result;
    }
}
