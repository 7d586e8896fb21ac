package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;

/**
 * Listener interface to control the instantiate operations
 *
 */
public interface InstantiateListener extends DesignModeContext
{
    /**
     * Returns an indicator if the given part should be visible independent from
     * the state of its outer VISIBILITY marker.
     * Implementations may return {@link Boolean#TRUE}/{@link Boolean#FALSE} for the cases
     *  to change or null to leave the original setting
     * @param sourcePart the part being instantiated
     * @return if null, keep the origin value, otherwise override it 
     */
    Boolean getForceVisible(AbstractPart sourcePart);
}
