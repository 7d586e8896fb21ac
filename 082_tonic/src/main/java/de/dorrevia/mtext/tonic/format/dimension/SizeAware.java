package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Elements which may have a size implement this interface.
 *
 */
public interface SizeAware {

    /**
     * Returns the size.
     *
     * @return Size.
     */
    Point getSize();
}
