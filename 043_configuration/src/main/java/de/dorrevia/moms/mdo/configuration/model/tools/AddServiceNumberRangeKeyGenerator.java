package de.dorrevia.moms.mdo.configuration.model.tools;

import de.dorrevia.moms.mdo.configuration.model.providers.AddServiceNumberRange;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates a key for an AddServiceNumberRange.
 */
public class AddServiceNumberRangeKeyGenerator
{
    /**
     * Generates a String-key for an AddServiceNumberRange object.
     *
     * @param range The AddServiceNumberRange used to create the key.
     * @return The newly created key.
     */
    public static String createNumberRangeKey(final AddServiceNumberRange range)
    {
        // Fields are joined in this order with "|", and a null field becomes an empty segment. For
        // example, indicator S with the range 100 to 199 gives "S|100|199".
        return StringUtils.join(new Object[] { range.getServiceIndicator(), range.getTransmissionNumberFrom(), range.getTransmissionNumberTo() }, "|");
    }

    /**
     * Generates a readable list of keys for a list of AddServiceNumberRange objects.
     *
     * @param ranges The AddServiceNumberRange objects used to create the keys.
     * @return The keys, separated by commas.
     */
    public static String createNumberRangeKeys(final Collection<AddServiceNumberRange> ranges)
    {
        final StringBuffer rk = new StringBuffer();

        for (final AddServiceNumberRange range : ranges) {
            // The separator goes only before entries after the first, so an empty collection
            // yields "" and a single range yields its bare key.
            rk.append((rk.length() < 1) ? "" : ", ").append(createNumberRangeKey(range));
        }

        return rk.toString();
    }
}
