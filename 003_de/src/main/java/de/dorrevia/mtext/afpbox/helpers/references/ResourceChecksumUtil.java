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
 * Utility methods related to checksums of resources.
 */
public class ResourceChecksumUtil {
	/**
	 * The logger instance.
	 */
	private static final Log log = LogFactory.getLog(ResourceChecksumUtil.class);

	/**
	 * Constructor to be non-instantiable utility class.
	 */
	private ResourceChecksumUtil() {
	}

	/**
	 * Compute the checksums for all resources using the processing hierarchy information from the analyzer.
	 * <p>
	 * When called multiple times then for each call the checksums are recalculated as this method does not modify the analyzer
	 * and does not store any data internally.
	 *
	 * @param resourceDependencyAnalyzer The analyzer to operate on.
	 * @return A map that contains the checksums of the resources.
	 * Keys are the names of resources, values are the checksums.
	 * @throws IOException                    Thrown if one of the AFP resources cannot be fetched due to an IO error.
	 */
	public static Map<String, byte[]> computeChecksums(ResourceDependencyAnalyzer resourceDependencyAnalyzer) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Calculating checksums.");
		}

		// Insertion order follows the topological ordering. findDuplicates therefore picks the
		// earliest resource in that order as the representative.
		Map<String, byte[]> checksums = new LinkedHashMap<>();

		// Referenced resources must come before the resources that reference them. Otherwise the
		// lookup in CalculateChecksumSFHandler misses and only the name is hashed.
		List<String> topologicalOrdering = resourceDependencyAnalyzer.getTopologicalOrdering();
		Map<ResourceDependencyAnalyzer.ResourceKey, Expensive<AFPObjectNode>> resourcesAsMap = resourceDependencyAnalyzer.getAllResourcesAsMap();

		// Bottom up, so the checksums of referenced resources are already calculated.
		for (String name : topologicalOrdering) {
			/*
			 * A handler that calculates the checksum of the resource without taking its name into account.
			 */
			CalculateChecksumSFHandler handler = new CalculateChecksumSFHandler(checksums, resourceDependencyAnalyzer.getReferenceResolver());

			/*
			 * Get all types of the resource
			 */
			for (ResourceObjectTypeTriplet.ResourceObjectType type : ResourceObjectTypeTriplet.ResourceObjectType.values()) {
				// All resource types sharing a name feed one handler, in enum declaration order,
				// and give one combined checksum. A name with no entries gets the digest of empty
				// input.
				Expensive<AFPObjectNode> expensive = resourcesAsMap.get(new ResourceDependencyAnalyzer.ResourceKey(name, type));
				if (expensive == null) {
					continue;
				}

				// Process all structured fields of the resource
				AFPBoxDOMLayer.newProcessor(expensive.get(), new TripletContext()).processAll(handler);
			}

			// Stored only after all types are processed, so a resource's own checksum is never
			// used while it is being computed.
			checksums.put(name, handler.getChecksum());
		}

		return checksums;
	}

	/**
	 * Find duplicate resources, based on a map with the names of resources and their checksum. This method does pure
	 * calculation but does not access the resources.
	 *
	 * @param checksums The map with the checksum of all resources referenced from the AFP resource we process, keys
	 *                  in this map are resource names, values are the checksums.
	 * @return Map which maps from name of duplicate to name representative resource picked from resources with same checksum.
	 * Keys and values in the map are not equal.
	 */
	public static Map<String, String> findDuplicates(Map<String, byte[]> checksums) {
		if (log.isDebugEnabled()) {
			log.debug("Finding duplicate resources.");
		}

		// Wrapped in ByteArray because byte[] equality is identity based, so equal checksums would
		// never match as keys.
		Map<ByteArray, String> mapChecksumToName = new HashMap<>();
		Map<String, String> duplicatedResources = new HashMap<>();

		for (Map.Entry<String, byte[]> entry : checksums.entrySet()) {
			String resourceName = entry.getKey();
			ByteArray checksumObject = new ByteArray(entry.getValue());

			String representativeName = mapChecksumToName.get(checksumObject);
			// The first name seen with a checksum becomes the representative and is never a key
			// itself, so duplicates always map straight to a non-duplicate.
			if (representativeName != null) {
				// Same checksum, so assume a duplicate resource
				duplicatedResources.put(resourceName, representativeName);
			} else {
				mapChecksumToName.put(checksumObject, resourceName);
			}
		}

		return duplicatedResources;
	}
}
