/*
 * GWT-platform service that creates IntObjMapNative maps, passing initial capacity and load factor
 * on unchanged.
 */
package de.dorrevia.mtext.tonic.intobjmap;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform=Service.Platform.GWT)
public class IntObjMapNativeFactory implements IntObjMapFactory {
	
	public IntObjMap create(int initCapacity, float loadFactor) {
		return new IntObjMapNative(initCapacity, loadFactor);
	}

}
