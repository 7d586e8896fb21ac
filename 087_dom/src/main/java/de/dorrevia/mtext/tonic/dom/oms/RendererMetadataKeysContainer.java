/*
 * Anything that exposes a list of renderer metadata keys.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import java.util.List;

public interface RendererMetadataKeysContainer {

	List<Key> getRendererMetadataKeys();

}
