package de.dorrevia.mtext.afpbox.obj.resources;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceChecksumUtil;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceDependencyAnalyzer;
import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps resource names and checksums in two maps, one for each direction. Subclasses fill both
 * once through addResources, normally from their constructor.
 */
public abstract class AbstractSharedResourceResolver implements SharedResourceResolver {
	/** Map of resource name to checksum. */
	private final Map<String, byte[]> mMapResourceNameToChecksum = new HashMap<>();
	/** Map of checksum to resource name. */
	private final Map<ByteArray, String> mMapChecksumToResourceName = new HashMap<>();
	
	public AbstractSharedResourceResolver() throws IOException {
	}
	
	/**
	 * @param globalName The AFP global name of a resource
	 * @return The checksum or null for unknown resources
	 */
	@Override
	public byte[] getChecksum(String globalName) {
		/* Return a copy of the stored checksum, not the stored object. */
		byte[] result = mMapResourceNameToChecksum.get(globalName);
		return result != null ? result.clone() : null;
	}
	
	@Override
	public boolean isResourceName(String globalName) {
		return mMapResourceNameToChecksum.containsKey(globalName);
	}
	
	/**
	 * @param checksum The checksum of an object
	 * @return The resource name or null for unknown resources
	 */
	@Override
	public String getResourceName(byte[] checksum) throws IOException {
		// Arrays use identity equals and hashCode, so a plain byte[] key would only match the very
		// same array object.
		return mMapChecksumToResourceName.get(new ByteArray(checksum));
	}
	
	protected final void addResources(List<Expensive<AFPObjectNode>> resourceExpensives) throws IOException {
		// The guard only sees the checksum map. A first call with an empty list leaves it empty,
		// so a second call is then not rejected.
		if (!mMapChecksumToResourceName.isEmpty()){
			throw new IllegalStateException("The method addResources() must not be called more than once.");
		}
		
		/* One analyzer for all resources. */
		ResourceDependencyAnalyzer resourceDependencyAnalyzer = new ResourceDependencyAnalyzer(resourceExpensives);

		Map<String, byte[]> checksums = ResourceChecksumUtil.computeChecksums(resourceDependencyAnalyzer);

		for (Map.Entry<String, byte[]> entry : checksums.entrySet()) {
			String resourceName = entry.getKey();
			byte[] checksum = entry.getValue();

			mMapResourceNameToChecksum.put(resourceName, checksum);
			// If two resources share a checksum, the later entry replaces the earlier one here.
			// getResourceName then returns only one of the names.
			mMapChecksumToResourceName.put(new ByteArray(checksum), resourceName);
		}
	}
}
