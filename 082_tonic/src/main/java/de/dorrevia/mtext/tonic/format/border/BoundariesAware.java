package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

/**
 * Implemented by elements taking part in boundary layout, giving their boundaries-aware parent,
 * boundary box dimensions and an int per side from getMBPIn.
 */
public interface BoundariesAware {
	BoundariesAware getBoundariesAwareParent();
	DimensionsContainer getBounariesBoxDimensions();
	int getMBPIn(Orientation orientation);
}
