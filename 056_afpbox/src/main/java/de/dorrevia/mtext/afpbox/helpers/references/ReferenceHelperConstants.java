package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;

import java.util.Set;

/**
 * Constants for fields containing resource names or FQN triplets with resource names.
 */
class ReferenceHelperConstants {
	/** Type ids of SFs containing resource names tokens */
	public static final Set<Integer> REFERENCE_TOKEN_NAMES_TYPE_IDS = Sets.newUnmodifiableHashSet(new Integer[] {
			13872076, 13873091, 13873071, 13873112, 13872991, 13873631, 13873503, 13864074, 13864073, 13873546 });

	/** FQN types we are not interested in */
	public static final Set<FQNTriplet.FQNType> NON_REFERENCE_FQN_TYPES = Sets.newUnmodifiableHashSet(new FQNTriplet.FQNType[] {
			// within a document
			FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME, FQNTriplet.FQNType.ATTRIBUTE_GID,
			FQNTriplet.FQNType.DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE, FQNTriplet.FQNType.INDEX_ELEMENT_GID,
			// within a resource group
			FQNTriplet.FQNType.BEGIN_DOCUMENT_INDEX_REFERENCE, FQNTriplet.FQNType.BEGIN_RESOURCE_GROUP_REFERENCE,
			FQNTriplet.FQNType.BEGIN_DOCUMENT_REFERENCE, FQNTriplet.FQNType.BEGIN_PAGE_GROUP_REFERENCE,
			FQNTriplet.FQNType.BEGIN_PAGE_REFERENCE, FQNTriplet.FQNType.BEGIN_MEDIUM_MAP_REFERENCE,
			FQNTriplet.FQNType.BEGIN_OVERLAY_REFERENCE });

	/**
	 * The enumerate, rename and checksum handlers all share these sets. Changing them alters
	 * dependency graphs, renaming and duplicate detection together.
	 */
	private ReferenceHelperConstants() {
	}
}
