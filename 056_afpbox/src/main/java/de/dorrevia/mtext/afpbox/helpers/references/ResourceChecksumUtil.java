package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This util is intended to find duplicated resources.
 */
public class ResourceChecksumUtil {
	private static final Log log = LogFactory.getLog(ResourceChecksumUtil.class);

	private ResourceChecksumUtil() {
	}

	/**
	 * Calculate checksums for all resources found by the {@link ResourceDependencyAnalyzer} passed to this method.
	 * Before this method is executed the analyzer has to be initialized. The calculated checksums are not persisted.
	 * 
	 * @param resourceDependencyAnalyzer resource dependency analyzer that has been initialized
	 * @return resource names and their corresponding checksum
	 * @throws IOException if an i/o error occurs
	 */
	public static Map<String, byte[]> computeChecksums(ResourceDependencyAnalyzer resourceDependencyAnalyzer)
			throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Calculating checksums.");
		}

		// Insertion follows topological order. Because of this, findDuplicates picks the earliest
		// resource in that order as a group's representative.
		Map<String, byte[]> checksums = new LinkedHashMap<>();

		// iterate over resources in a topological order
		List<String> topologicalOrdering = resourceDependencyAnalyzer.getTopologicalOrdering();
		Map<ResourceDependencyAnalyzer.ResourceKey, Expensive<AFPObjectNode>> resourcesAsMap = resourceDependencyAnalyzer
				.getAllResourcesAsMap();
		for (String name : topologicalOrdering) {

			// One handler is used per name across all resource object types. Resources that share
			// a name but differ in type therefore contribute to a single checksum.
			CalculateChecksumSFHandler handler = new CalculateChecksumSFHandler(checksums,
					resourceDependencyAnalyzer.getReferenceResolver());
			for (ResourceObjectTypeTriplet.ResourceObjectType type : ResourceObjectTypeTriplet.ResourceObjectType.values()) {
				Expensive<AFPObjectNode> expensive = resourcesAsMap
						.get(new ResourceDependencyAnalyzer.ResourceKey(name, type));
				if (expensive != null) {
					AFPBoxDOMLayer.newProcessor(expensive.get(), new TripletContext()).processAll(handler);
				}
			}

			// The handler reads this map while processing. It is written only after that
			// resource's processing is finished.
			checksums.put(name, handler.getChecksum());
		}

		return checksums;
	}

	/**
	 * Find resources that have identical checksums and therefore can be considered duplicates.
	 * 
	 * @param checksums a map of resources and their respective checksums
	 * @return key is the duplicate resource name and the value is the resource name representing the duplicate.
	 */
	public static Map<String, String> findDuplicates(Map<String, byte[]> checksums) {
		if (log.isDebugEnabled()) {
			log.debug("Finding duplicate resources.");
		}

		// checksum to resource names
		Map<ByteArray, String> mapChecksumToName = new HashMap<>();

		// resource name to resource names representing the duplicates
		Map<String, String> duplicatedResources = new HashMap<>();

		// now find resources with identical checksums
		for (Map.Entry<String, byte[]> entry : checksums.entrySet()) {
			String resourceName = entry.getKey();
			// byte[] compares by identity, so the checksum is wrapped before being used as a key.
			ByteArray checksumObject = new ByteArray(entry.getValue());
			String representativeName = mapChecksumToName.get(checksumObject);
			// The first resource seen with a checksum is its representative. Representatives never
			// appear as keys in the result.
			if (representativeName != null) {
				duplicatedResources.put(resourceName, representativeName);
			} else {
				mapChecksumToName.put(checksumObject, resourceName);
			}
		}

		return duplicatedResources;
	}
}
