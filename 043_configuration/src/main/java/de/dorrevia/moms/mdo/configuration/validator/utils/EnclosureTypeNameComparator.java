/*
 * Lets the name-based ValidationUtils lookups find an EnclosureType by its name.
 */
package de.dorrevia.moms.mdo.configuration.validator.utils;

import de.dorrevia.moms.mdo.configuration.model.document.EnclosureType;

public class EnclosureTypeNameComparator implements NameComparator<EnclosureType>
{

    /*
     * (non-Javadoc)
     * @see de.dorrevia.moms.mdo.configuration.validator.utils.NameComparator#compare(T, java.lang.String)
     */
    @Override
    public int compare(EnclosureType o1, String o2)
    {
        // Zero means an exact, case-sensitive match, which is the only result the lookups test.
        return o1.getName().compareTo(o2);
    }

}
