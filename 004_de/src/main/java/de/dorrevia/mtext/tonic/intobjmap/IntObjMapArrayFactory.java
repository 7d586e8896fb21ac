package de.dorrevia.mtext.tonic.intobjmap;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Implementation of an IntObjMapFactory creating {@link IntObjMapArray} instances.
 */
@Service(platform = Service.Platform.JVM)
public class IntObjMapArrayFactory implements IntObjMapFactory {

	/**
	 * Returns a new map on each call; an invalid size or fill factor throws
	 * IllegalArgumentException.
	 */
	@Override
	public IntObjMap create(int size, float fillFactor) {
		return new IntObjMapArray(size, fillFactor);
	}
}
