/*
 * Orders temporary enclosures by alias name, then by validFrom, then by validTo. Each later key
 * only decides when the earlier ones are equal, so two enclosures compare as equal only when alias
 * and both dates match.
 */
package de.dorrevia.moms.mdo.configuration.validator.utils;

import de.dorrevia.moms.mdo.configuration.model.document.TemporaryEnclosure;

import java.util.Comparator;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class TemporaryEnclosureComparator implements Comparator<TemporaryEnclosure>
{
    private Date getDate(XMLGregorianCalendar calendar)
    {
        // Converts to an instant, so calendars written in different time zones are compared by
        // absolute time.
        return calendar.toGregorianCalendar().getTime();
    }
    
    /**
     * A missing date sorts after any set date: (null, date) gives 1, (date, null) gives -1, and
     * two nulls give 0.
     */
    private int compare(XMLGregorianCalendar calendar1, XMLGregorianCalendar calendar2)
    {
        if (calendar1 == null)
        {
            return calendar2 == null ? 0 : 1;
        }
        else if (calendar2 == null)
        {
            return -1;
        }
        else
        {
            return getDate(calendar1).compareTo(getDate(calendar2));
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(TemporaryEnclosure o1, TemporaryEnclosure o2)
    {
        int result = o1.getAliasName().compareTo(o2.getAliasName());
        if (result == 0)
        {
            result = compare(o1.getValidFrom(), o2.getValidFrom());
        }
        if (result == 0)
        {
            result = compare(o1.getValidTo(), o2.getValidTo());
        }
        return result;
    }
    
}
