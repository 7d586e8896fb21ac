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
 * Simple renames references in the AFP resource processed according to the map given.
 */
public final class RenameReferencesSFHandler extends AbstractSFHandler {
	/**
	 * To write structured field when writing the document.
	 */
	private final StructuredFieldConsumer mConsumer;
	/**
	 * The resolver to find the resources referenced by the structured fields.
	 */
	private final ReferenceResolver mReferenceResolver;
	/**
	 * The map with the rename map for which resources to rename, keys is old name, value is new name.
	 */
	private final Map<String, String> mRenameMap;

	/**
	 * Creates the handler.
	 *
	 * @param consumer          To write structured field when writing the document.
	 * @param referenceResolver The resolver to find the referenced resources.
	 * @param renameMap         The map with the rename map for which resources to rename, keys is old name, value is new name.
	 */
	public RenameReferencesSFHandler(StructuredFieldConsumer consumer, ReferenceResolver referenceResolver,
			Map<String, String> renameMap) {
		mConsumer = consumer;
		mReferenceResolver = referenceResolver;
		mRenameMap = renameMap;
	}

	@Override
	public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
		// Round Trip to gain access to the repeating groups
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(processor);
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);

		// The parsed data also contains the references from the repeating groups. In many structured fields with the possibility
		// to have repeating groups the actual references are stored there.
		boolean isChanged = processRepeatingGroup(typeID, tripletInfo);
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			// The |= always calls processRepeatingGroup, so every group is still renamed after an
			// earlier change.
			isChanged |= processRepeatingGroup(typeID, repeatingGroupInfo);
		}

		// Persist all changes
		if (!isChanged) {
			// No changes to this structured field, just copy all segments
			for (StructuredField structuredField : repeatableAccessor.getSegmentedDataAsList()) {
				mConsumer.write(structuredField);
			}
		} else {
			StructuredField newStructuredField = SFTripletUtil.replaceWithParsed(repeatableAccessor, tripletInfo, repeatableAccessor.getTripletContext());
			mConsumer.write(newStructuredField);
		}
	}

	/**
	 * Process a single repeating group of the given structured field, that is rename the name of resource referenced.
	 *
	 * @param typeID                The types ID of the structured field we process.
	 * @param repeatingGroupInfo The representation of the repeating group we process.
	 * @return Whether a reference in the repeating group was renamed.
	 * @throws IOException Thrown if the references cannot be resolved due to an IO error.
	 */
	private boolean processRepeatingGroup(int typeID, ParsedRepeatingGroupInfo repeatingGroupInfo) throws IOException {
		boolean isChanged = false;
		for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
			if (!(triplet instanceof FQNTriplet fqnTriplet)) {
				continue;
			}
			if (ReferenceHelperConstants.NON_REFERENCE_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
				// Not a reference to another AFP resource
				continue;
			}

			// Gets name of resource, first try to detect which one we reference can be resolved but if not then just take its name
			List<String> resourceNames = mReferenceResolver.resolveFQN(fqnTriplet);
			// When the resolver returns several names, only the first one is used for renaming.
			String oldResourceName = !resourceNames.isEmpty() ? resourceNames.get(0) : fqnTriplet.mValue.getName();

			// Now we have a name, try to rename it
			String newResourceName = rename(oldResourceName);
			// Objects.equals also covers a null name from an FQN without a character name.
			if (Objects.equals(newResourceName, oldResourceName)) {
				// Seems to fit exactly, no assignment required
				continue;
			}

			// A renamed reference is always written as a character string, whatever its previous
			// FQN format was.
			fqnTriplet.mValue = FQNTriplet.FQNValue.newCharacterString(newResourceName);
			isChanged = true;
		}

		if (!ReferenceHelperConstants.REFERENCE_TOKEN_NAMES_TYPE_IDS.contains(typeID)) {
			return isChanged;
		}

		List<String> newTokenNames = new ArrayList<>(repeatingGroupInfo.mTokenNames.size());
		for (String tokenName : repeatingGroupInfo.mTokenNames) {
			List<String> resourceNames = mReferenceResolver.resolveTokenName(typeID, tokenName);
			String oldTokenName = !resourceNames.isEmpty() ? resourceNames.get(0) : tokenName;
			String newTokenName = rename(oldTokenName);
			boolean isRenamed = !Objects.equals(newTokenName, oldTokenName);
			newTokenNames.add(isRenamed ? newTokenName : tokenName);
			isChanged |= isRenamed;
		}
		// The list is replaced rather than changed in place. This keeps its length and order.
		repeatingGroupInfo.mTokenNames = newTokenNames;
		return isChanged;
	}

	/**
	 * Checks if the name is in the map {@link #mRenameMap} and in that case returns the new name otherwise the name as it is.
	 *
	 * @param name The name to rename.
	 * @return The name to use.
	 */
	private String rename(String name) {
		String newName = mRenameMap.get(name);
		// A key mapped to null counts as not renamed.
		if (newName != null) {
			return newName;
		}
		return name;
	}
}
