/*
 * Makes the name lookups match a fold factor by its envelope type instead of a name of its own.
 */
package de.dorrevia.moms.mdo.configuration.validator.utils;

import de.dorrevia.moms.mdo.configuration.model.document.BaseFoldFactor;

public class FoldFactorNameComparator implements NameComparator<BaseFoldFactor>
{

    /*
     * (non-Javadoc)
     * @see de.dorrevia.moms.mdo.configuration.validator.utils.NameComparator#compare(T, java.lang.String)
     */
    @Override
    public int compare(BaseFoldFactor o1, String o2)
    {
        // The given string is matched against the envelope type, so a lookup returns fold factors
        // for that envelope type.
        return o1.getEnvelopeType().compareTo(o2);
    }

}
