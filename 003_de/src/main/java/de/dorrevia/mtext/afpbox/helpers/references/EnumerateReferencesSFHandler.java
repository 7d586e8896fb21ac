package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Processes the structured fields of an AFP resource and enumerates the names of the referenced resources.
 */
public final class EnumerateReferencesSFHandler extends AbstractSFHandler {
	/**
	 * The resolver to find the resources referenced by the structured fields.
	 */
	private final ReferenceResolver mReferenceResolver;
	/**
	 * As resource may be referenced multiple times we use a set to hold the unique resource names.
	 */
	private final Set<String> mReferences = new LinkedHashSet<>();

	/**
	 * Creates the handler.
	 *
	 * @param referenceResolver The resolver to find the referenced resources.
	 */
	public EnumerateReferencesSFHandler(ReferenceResolver referenceResolver) {
		mReferenceResolver = referenceResolver;
	}

	/**
	 * Gets the set with the (unique) references to the resources used by the AFP document processed.
	 *
	 * @return The set is not modifiable.
	 */
	public Set<String> getReferences() {
		// This is a read-only view, not a copy. It reflects later additions and keeps first-seen
		// order.
		return Collections.unmodifiableSet(mReferences);
	}

	@Override
	public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
		// Parse to gain access to the repeating groups
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(processor);

		// The parsed data also contains references from the repeating groups. In many structured fields with the possibility
		// to have repeating groups the actual references are stored there.
		processRepeatingGroup(typeID, tripletInfo);
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			processRepeatingGroup(typeID, repeatingGroupInfo);
		}
	}

	/**
	 * Process a single repeating group of the given structured field, that is retrieves the name of referenced resources.
	 *
	 * @param typeID                The types ID of the structured field we process.
	 * @param repeatingGroupInfo The representation of the repeating group we process.
	 * @throws IOException Thrown if the references cannot be resolved due to an IO error.
	 */
	private void processRepeatingGroup(int typeID, ParsedRepeatingGroupInfo repeatingGroupInfo) throws IOException {
		for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
			if (!(triplet instanceof FQNTriplet fqnTriplet)) {
				continue;
			}
			if (ReferenceHelperConstants.NON_REFERENCE_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
				// Not a reference to another AFP resource
				continue;
			}

			// Add the referenced resources
			List<String> resourceNames = mReferenceResolver.resolveFQN(fqnTriplet);
			// An unresolved reference yields an empty list and adds nothing. Names found more than
			// once are kept only once.
			mReferences.addAll(resourceNames);
		}

		// Token names count as references only for the listed type IDs.
		if (!ReferenceHelperConstants.REFERENCE_TOKEN_NAMES_TYPE_IDS.contains(typeID)) {
			return;
		}

		for (String tokenName : repeatingGroupInfo.mTokenNames) {
			// Add the referenced resources
			List<String> resourceNames = mReferenceResolver.resolveTokenName(typeID, tokenName);
			mReferences.addAll(resourceNames);
		}
	}
}
