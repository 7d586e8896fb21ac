/*
 * Rewrites resource references in each structured field it receives and hands the result to a
 * consumer. The field is parsed through a repeatable accessor. FQN triplets, and token names for
 * listed type ids, are resolved to a resource name, looked up in the rename map and replaced where
 * a mapping exists. A new field is built from the parsed triplets only if some name actually
 * changed. Otherwise the segments are written exactly as they were read.
 */
package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldConsumer;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This handler renames resource references using a {@link ReferenceResolver} and a rename map. It is aware of tokens in
 * structured fields that identify resources like token names and FQN references.
 */
public final class RenameReferencesSFHandler extends AbstractSFHandler {
	private final StructuredFieldConsumer mConsumer;
	private final ReferenceResolver mReferenceResolver;
	private final Map<String, String> mRenameMap;

	public RenameReferencesSFHandler(StructuredFieldConsumer consumer, ReferenceResolver referenceResolver,
			Map<String, String> renameMap) {
		mConsumer = consumer;
		mReferenceResolver = referenceResolver;
		mRenameMap = renameMap;
	}

	/** {@inheritDoc} */
	@Override
	public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
		// A repeatable accessor is needed because the field data is read once for parsing and
		// again afterwards, either to rebuild the field or to copy its segments.
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(processor);
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);

		// process triplets and optional repeating groups
		boolean isChanged = processRepeatingGroup(typeID, tripletInfo);
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			// Compound OR instead of a short-circuit so that every repeating group is still
			// processed after an earlier one reported a change.
			isChanged |= processRepeatingGroup(typeID, repeatingGroupInfo);
		}

		if (isChanged) {
			// create a new structured field
			StructuredField newStructuredField = SFTripletUtil.replaceWithParsed(repeatableAccessor, tripletInfo,
					repeatableAccessor.getTripletContext());

			// and write the structured field
			mConsumer.write(newStructuredField);
		} else {
			// nothing has changed so simply write all structured field segments
			for (StructuredField structuredField : repeatableAccessor.getSegmentedDataAsList()) {
				mConsumer.write(structuredField);
			}
		}
	}

	private boolean processRepeatingGroup(int typeID, ParsedRepeatingGroupInfo repeatingGroupInfo) throws IOException {
		boolean isChanged = false;

		// process triplets
		for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
			if (triplet instanceof FQNTriplet) {
				FQNTriplet fqnTriplet = (FQNTriplet) triplet;

				// process all triplets except those for which there is no resource mapping (e.g. Begin Document reference)
				if (!ReferenceHelperConstants.NON_REFERENCE_FQN_TYPES.contains(fqnTriplet.mFQNType)) {

					List<String> resourceNames = mReferenceResolver.resolveFQN(fqnTriplet);
					// Only the first resolved name decides the rename. If the resolver returns
					// nothing, the triplet's own name is looked up instead.
					String oldResourceName = !resourceNames.isEmpty() ? resourceNames.get(0) : fqnTriplet.mValue.getName();
					String newResourceName = rename(oldResourceName);
					// Unmapped names leave the triplet untouched, so it keeps its original value
					// format.
					if (Objects.equals(newResourceName, oldResourceName)) {
						continue;
					}

					// A renamed reference is always written as a character string, whatever format
					// the old value had.
					fqnTriplet.mValue = FQNTriplet.FQNValue.newCharacterString(newResourceName);

					isChanged = true;
				}
			}
		}

		// process token names
		if (ReferenceHelperConstants.REFERENCE_TOKEN_NAMES_TYPE_IDS.contains(typeID)) {
			// A fresh list replaces the old one, keeping one entry per original token name in the
			// same order.
			List<String> newTokenNames = new ArrayList<>(repeatingGroupInfo.mTokenNames.size());
			for (String tokenName : repeatingGroupInfo.mTokenNames) {
				List<String> resourceNames = mReferenceResolver.resolveTokenName(typeID, tokenName);
				String oldTokenName = !resourceNames.isEmpty() ? resourceNames.get(0) : tokenName;
				String newTokenName = rename(oldTokenName);
				boolean isRenamed = !Objects.equals(newTokenName, oldTokenName);
				// Without a rename the original token is kept rather than the resolved name.
				// Example: "T" resolving to ["R"] with map {R→S} becomes "S", but with an empty
				// map it stays "T".
				newTokenNames.add(isRenamed ? newTokenName : tokenName);
				isChanged |= isRenamed;
			}
			repeatingGroupInfo.mTokenNames = newTokenNames;
		}

		return isChanged;
	}

	/**
	 * A name without a map entry is returned unchanged, which the callers treat as not renamed.
	 */
	private String rename(String name) {
		String newName = mRenameMap.get(name);
		return newName != null ? newName : name;
	}

}
