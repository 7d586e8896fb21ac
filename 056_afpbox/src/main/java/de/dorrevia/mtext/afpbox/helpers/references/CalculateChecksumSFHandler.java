package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.internal.common.ChecksumUtil;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.DefaultSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A handler that calculates checksums of resources while respecting inner references to other resources. This handler
 * only works if the resources and their references in total form a directed acyclic graph and {@link ReferenceResolver
 * references can be resolved}. Is needed to calculate checksums for duplicate detection.
 * 
 * @see #getChecksum()
 * @see ResourceChecksumUtil#computeChecksums(ResourceDependencyAnalyzer)
 */
public final class CalculateChecksumSFHandler extends AbstractSFHandler {
	/**
	 * Every reference name is replaced by this constant, so two resources that differ only in the
	 * names they reference hash the same. What they reference enters the digest through
	 * digestReferences instead.
	 */
	static final String ANONYMIZED_NAME = "REF";
	static final byte[] ANONYMIZED_CODE = ANONYMIZED_NAME.getBytes(AFPCharsets.IBM_500);

	private final Map<String, byte[]> mResourceChecksums;
	private final ReferenceResolver mReferenceResolver;
	private MessageDigest mDigest;
	private byte[] mChecksum;

	/**
	 * Creates a new handler using given resource checksums. The checksums allow to substitute a reference with its
	 * corresponding checksum. The provided map will only be read by this handler so it should not be modified until
	 * the {@link #getChecksum()} checksum calculation result has been retrieved. Therefore neither a readonly map nor
	 * a deep copy has to be provided.
	 * 
	 * @param resourceChecksums resource checksums
	 * @param referenceResolver a reference resolver
	 */
	public CalculateChecksumSFHandler(Map<String, byte[]> resourceChecksums, ReferenceResolver referenceResolver) {
		mDigest = ChecksumUtil.getSHADigest();
		mChecksum = null;
		mResourceChecksums = resourceChecksums;
		mReferenceResolver = referenceResolver;
	}

	/** {@inheritDoc} */
	@Override
	public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
		// Structured fields with these two type ids add nothing to the digest.
		if (typeID == 13889262 || typeID == 13869200) {
			// these structured fields are not part of the checksum
			return;
		}

		// The digest is fed the rewritten, anonymized field, not the processor's raw bytes.
		StructuredField structuredField = processReferencesAndRemoveNames(typeID, processor);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (StructuredFieldWriter writer = new StructuredFieldWriter(baos)) {
			writer.write(structuredField);
		}
		baos.close();
		mDigest.update(baos.toByteArray());
	}

	private StructuredField processReferencesAndRemoveNames(int typeID, AFPProcessor processor) throws IOException {
		// first do a roundtrip of all triplets
		StructuredField roundTripResult = doPreliminaryRoundTrip(processor);

		// Now parse the round-tripped field data again and process its triplets and repeating groups
		TripletContext tripletContext = processor.getTripletContext();
		// This parses the round-tripped field, not the processor's data, so the triplets changed
		// below belong to the rebuilt field.
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor
				.fromAccessor(new DefaultSFAccessor(tripletContext, roundTripResult));

		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);
		// The top-level triplets are handled as a group, before the repeating groups. The digest
		// depends on order, so this sequence is part of the checksum.
		processRepeatingGroup(typeID, tripletInfo);
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			processRepeatingGroup(typeID, repeatingGroupInfo);
		}
		StructuredField structuredField = SFTripletUtil.replaceWithParsed(repeatableAccessor, tripletInfo, tripletContext);
		return structuredField;
	}

	private StructuredField doPreliminaryRoundTrip(StructuredFieldAccessor accessor) throws IOException {
		TripletContext tripletContext = accessor.getTripletContext();
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(accessor);
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);
		return SFTripletUtil.replaceWithParsed(repeatableAccessor, tripletInfo, tripletContext);
	}

	private void processRepeatingGroup(int typeID, ParsedRepeatingGroupInfo repeatingGroupInfo) throws IOException {
		// process triplets
		for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
			if (triplet instanceof FQNTriplet) {
				FQNTriplet fqnTriplet = (FQNTriplet) triplet;

				// process all triplets except those for which there is no resource mapping (e.g. Begin Document reference)
				if (!ReferenceHelperConstants.NON_REFERENCE_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
					String referenceAsString = fqnTriplet.mValue.toString();
					List<String> resourceNames = mReferenceResolver.resolveFQN(fqnTriplet);
					// This must run before anonymizeFQN, because anonymizing replaces mValue,
					// which holds the reference text.
					digestReferences(referenceAsString, resourceNames);

					// modify the FQN triplet
					anonymizeFQN(fqnTriplet);
				}
			}
		}

		// process token names
		if (ReferenceHelperConstants.REFERENCE_TOKEN_NAMES_TYPE_IDS.contains(typeID)) {
			ListIterator<String> it = repeatingGroupInfo.mTokenNames.listIterator();
			while (it.hasNext()) {
				String tokenName = it.next();
				List<String> resourceNames = mReferenceResolver.resolveTokenName(typeID, tokenName);
				digestReferences(tokenName, resourceNames);
			}
		}

		// all token names are anonymized
		ListIterator<String> it = repeatingGroupInfo.mTokenNames.listIterator();
		while (it.hasNext()) {
			it.next();
			it.set(ANONYMIZED_NAME);
		}
	}

	/**
	 * The FQN format is kept and only the value is replaced. A character string value without a
	 * name is written as a code. Any other format throws.
	 */
	static void anonymizeFQN(FQNTriplet fqnTriplet) {
		switch (fqnTriplet.mValue.getFQNFormat()) {
			case CHARACTER_STRING:
				if (fqnTriplet.mValue.getName() != null) {
					fqnTriplet.mValue = FQNTriplet.FQNValue.newCharacterString(ANONYMIZED_NAME);
				} else {
					fqnTriplet.mValue = FQNTriplet.FQNValue.newCode(ANONYMIZED_CODE);
				}
				break;
			case OBJECT_ID:
				fqnTriplet.mValue = FQNTriplet.FQNValue.newObjectID(ANONYMIZED_CODE);
				break;
			case URL:
				fqnTriplet.mValue = FQNTriplet.FQNValue.newURL(ANONYMIZED_NAME);
				break;
			default:
				throw new IllegalStateException("Corrupted code");
		}
	}

	/**
	 * An empty resolver result digests the raw reference text. Otherwise each resolved name adds
	 * its known checksum, or its UTF-8 name if none is known yet. Callers compute checksums in
	 * topological order so that the checksums are usually known.
	 */
	private void digestReferences(String referenceAsString, List<String> resourceNames) {
		if (!resourceNames.isEmpty()) {
			for (String resourceName : resourceNames) {
				byte[] resourceChecksum = mResourceChecksums.get(resourceName);
				if (resourceChecksum != null) {
					mDigest.update(resourceChecksum);
				} else {
					// no checksum known for this resource, so its name is used
					mDigest.update(resourceName.getBytes(AFPCharsets.UTF_8));
				}
			}
		} else {
			mDigest.update(referenceAsString.getBytes(AFPCharsets.UTF_8));
		}
	}

	/**
	 * Get the calculated checksum this handler determined. Once this is called it will be cached so this should be
	 * called only when all structured fields have been processed by this handler.
	 * 
	 * @return checksum
	 */
	public byte[] getChecksum() {
		// digest() is called only once. Because mDigest is nulled afterwards, any structured field
		// handled after this throws a NullPointerException.
		if (mChecksum == null) {
			mChecksum = mDigest.digest();
			mDigest = null;
		}
		return mChecksum;
	}
}
