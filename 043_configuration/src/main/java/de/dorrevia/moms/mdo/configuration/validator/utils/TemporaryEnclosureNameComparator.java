/*
 * Makes the name lookups match a temporary enclosure by its alias name.
 */
package de.dorrevia.moms.mdo.configuration.validator.utils;

import de.dorrevia.moms.mdo.configuration.model.document.TemporaryEnclosure;

public class TemporaryEnclosureNameComparator implements NameComparator<TemporaryEnclosure>
{

    /*
     * (non-Javadoc)
     * @see de.dorrevia.moms.mdo.configuration.validator.utils.NameComparator#compare(T, java.lang.String)
     */
    @Override
    public int compare(TemporaryEnclosure o1, String o2)
    {
        // The alias name is compared here, not a separate name, so lookups by name find enclosures
        // by alias.
        return o1.getAliasName().compareTo(o2);
    }

}
