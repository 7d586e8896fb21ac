/*
 * Collects the resource names referenced by the structured fields passed to this handler. Each
 * field's triplets are parsed. The field-level triplet info and each of its repeating groups then
 * go through the same scan. FQN triplets whose type is not in the non-reference set are resolved
 * by the ReferenceResolver, as are the token names of fields whose type id is listed, and every
 * resolved name is added. Names accumulate across all calls, so the result covers every field
 * processed so far.
 */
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
 * This structured field handler enumerates all references to other resources.
 * 
 * @see ResourceDependencyAnalyzer
 */
public final class EnumerateReferencesSFHandler extends AbstractSFHandler {
	private final ReferenceResolver mReferenceResolver;
	/**
	 * Insertion-ordered set: names keep the order in which they were first found, and a name
	 * referenced many times appears once.
	 */
	private final Set<String> mReferences;

	public EnumerateReferencesSFHandler(ReferenceResolver referenceResolver) {
		mReferenceResolver = referenceResolver;
		mReferences = new LinkedHashSet<>();
	}

	/**
	 * Read-only view over the live set, so it reflects fields processed after this call as well.
	 */
	public Set<String> getReferences() {
		return Collections.unmodifiableSet(mReferences);
	}

	/** {@inheritDoc} */
	@Override
	public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
		// read all triplets
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(processor);
		// The field-level triplet info is itself handled as a repeating group, before the optional
		// groups that follow it.
		processRepeatingGroup(typeID, tripletInfo);

		// process optional repeating groups
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			processRepeatingGroup(typeID, repeatingGroupInfo);
		}
	}

	private void processRepeatingGroup(int typeID, ParsedRepeatingGroupInfo repeatingGroupInfo) throws IOException {
		// process triplets
		for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
			if (triplet instanceof FQNTriplet) {
				FQNTriplet fqnTriplet = (FQNTriplet) triplet;

				// process all triplets except those for which there is no resource mapping (e.g. Begin Document reference)
				if (!ReferenceHelperConstants.NON_REFERENCE_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
					// Only names the resolver returns are recorded; a reference that resolves to
					// an empty list adds nothing.
					List<String> resourceNames = mReferenceResolver.resolveFQN(fqnTriplet);
					mReferences.addAll(resourceNames);
				}
			}
		}

		// process token names
		if (ReferenceHelperConstants.REFERENCE_TOKEN_NAMES_TYPE_IDS.contains(typeID)) {
			// Token names are considered only for the type ids listed in the constants; other
			// fields' token names are ignored.
			for (String tokenName : repeatingGroupInfo.mTokenNames) {
				List<String> resourceNames = mReferenceResolver.resolveTokenName(typeID, tokenName);
				mReferences.addAll(resourceNames);
			}
		}
	}
}
