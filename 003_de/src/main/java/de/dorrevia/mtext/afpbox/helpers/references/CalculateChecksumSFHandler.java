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
 * Processes the structured fields of an AFP resource and calculates the checksum without taking the resource name or
 * the file name of copied resources into account.
 *
 */
public final class CalculateChecksumSFHandler extends AbstractSFHandler {
	/**
	 * The custom name to be used for all resources. This is just used for disambiguation as all resources are anonymized.
	 */
	static final String ANONYMIZED_NAME = "REF";
	/**
	 * The length in EBCDIC bytes can be larger or smaller than actual length of the name EBCDIC encoded to bytes.
	 * Therefore we pre-encoded it once for anonymizing.
	 */
	static final byte[] ANONYMIZED_CODE = ANONYMIZED_NAME.getBytes(AFPCharsets.IBM_500);

	/**
	 * We use a map with the checksum of each resource to calculate the checksum with handling of nested resources properly.
	 * The map has as key the name of the resource.
	 */
	private final Map<String, byte[]> mResourceChecksums;
	/**
	 * The resolver to find the resources referenced by the structured fields.
	 */
	private final ReferenceResolver mReferenceResolver;
	/**
	 * The digest used to calculate the checksum.
	 */
	private MessageDigest mDigest = ChecksumUtil.getSHADigest();
	/**
	 * The final value as result when all structured fields have been processed.
	 */
	private byte[] mChecksum = null;

	/**
	 * Creates the handler.
	 *
	 * @param resourceChecksums The map with the checksum of all resources referenced from the AFP resource we process, keys
	 *                          in this map are resource names.
	 * @param referenceResolver The resolver to find the referenced resources.
	 */
	public CalculateChecksumSFHandler(Map<String, byte[]> resourceChecksums,
			ReferenceResolver referenceResolver) {
		// The map is kept by reference, not copied. Entries the caller adds later are seen by
		// digestReferences.
		mResourceChecksums = resourceChecksums;
		mReferenceResolver = referenceResolver;
	}

	@Override
	public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
		// Only these two type IDs are left out completely. Every other field is digested, even one
		// with no references.
		if (typeID == 0xD3EEEE || typeID == 0xD3A090) {
			// These structured fields are not part of the checksum
			return;
		}

		// Round Trip to do the actual handling
		StructuredField newField = processReferencesAndRemoveNames(typeID, processor);

		// Write compact record to get the checksum
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The field is re-serialized rather than digested from its raw input, so the anonymized
		// names are what get hashed. The writer must be closed before toByteArray() so that all
		// its output is in the buffer.
		try (StructuredFieldWriter writer = new StructuredFieldWriter(baos)) {
			writer.write(newField);
		}
		// Closing a ByteArrayOutputStream has no effect, so reading the buffer afterwards is fine.
		baos.close();

		// Update checksum with temporary array
		mDigest.update(baos.toByteArray());
	}

	/**
	 * Remove the names of resources referenced from the structured field's repeating groups and also remove the resource
	 * names in structured fields where this is required.
	 *
	 * @param typeID    The types ID of the structured field we process.
	 * @param processor The processor to read and write the structured field.
	 * @return The created structured field, combination of raw segments and modified triplets..
	 * @throws IOException Thrown if the structured field cannot be processed due to syntax errors or the underlying file
	 *                     cannot be read or written.
	 */
	private StructuredField processReferencesAndRemoveNames(int typeID, AFPProcessor processor) throws IOException {
		// Preliminary round trip to avoid changing any byte when replacing parsed
		StructuredField roundTripResult = doPreliminaryRoundTrip(processor);

		// Parse and modify
		TripletContext tripletContext = processor.getTripletContext();
		// This parse works on the round-trip copy, not on the processor, so the anonymizing edits
		// below never touch the processor's raw data.
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(new DefaultSFAccessor(tripletContext, roundTripResult));
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);

		// In case the structured field contains references in its repeating groups we may have to process them separately
		processRepeatingGroup(typeID, tripletInfo);
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			processRepeatingGroup(typeID, repeatingGroupInfo);
		}

		// Persist all changes
		StructuredField structuredField = SFTripletUtil.replaceWithParsed(repeatableAccessor, tripletInfo, tripletContext);
		return structuredField;
	}

	/**
	 * Does a preliminary round trip to avoid that the triplet parser modifies the underlying raw AFP data which basically
	 * is not allowed while writing the data.
	 *
	 * @param accessor The accessor to use to perform the round trip.
	 * @return The result of the round trip.
	 * @throws IOException Thrown if the structured field cannot be written due to an IO error.
	 */
	private StructuredField doPreliminaryRoundTrip(StructuredFieldAccessor accessor) throws IOException {
		TripletContext tripletContext = accessor.getTripletContext();
		RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(accessor);

		// Parse and persist
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);
		return SFTripletUtil.replaceWithParsed(repeatableAccessor, tripletInfo, tripletContext);
	}

	/**
	 * Process a single repeating group of the given structured field, that is anonymize the name of resources referenced
	 * and calculate their checksums.
	 *
	 * @param typeID                The types ID of the structured field we process.
	 * @param repeatingGroupInfo The representation of the repeating group we process.
	 * @throws IOException Thrown if the structured field cannot be written due to an IO error.
	 */
	private void processRepeatingGroup(int typeID, ParsedRepeatingGroupInfo repeatingGroupInfo) throws IOException {
		// Handle the FQNs
		for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
			if (!(triplet instanceof FQNTriplet fqnTriplet)) {
				continue;
			}
			if (ReferenceHelperConstants.NON_REFERENCE_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
				// Not a reference to another AFP resource
				continue;
			}

			// Captured before anonymizeFQN replaces mValue. It is the fallback input when the
			// reference cannot be resolved.
			String referenceAsString = fqnTriplet.mValue.toString();

			// Add checksum of the referenced resources
			List<String> resourceNames = mReferenceResolver.resolveFQN(fqnTriplet);
			// Must run before anonymizeFQN, because the resolver reads the original name from the
			// triplet.
			digestReferences(referenceAsString, resourceNames);

			// Anonymize the resource name of the FQN by replacing it with FQNValue.
			anonymizeFQN(fqnTriplet);
		}

		// Handle records with token names
		if (ReferenceHelperConstants.REFERENCE_TOKEN_NAMES_TYPE_IDS.contains(typeID)) {
			// Token names are resolved and digested only for the listed type IDs. The anonymizing
			// loop below still applies to every type.
			ListIterator<String> it = repeatingGroupInfo.mTokenNames.listIterator();
			while (it.hasNext()) {
				String tokenName = it.next();

				// Add checksum of the referenced resources
				List<String> resourceNames = mReferenceResolver.resolveTokenName(typeID, tokenName);
				digestReferences(tokenName, resourceNames);
			}
		}

		// Anonymize all token names to avoid resource name to be part of the resulting checksum
		ListIterator<String> it = repeatingGroupInfo.mTokenNames.listIterator();
		while (it.hasNext()) {
			it.next();
			it.set(ANONYMIZED_NAME);
		}
	}

	/**
	 * Modifies the FQN triplet so that instead of the original name it references the anonymized name of {@link #ANONYMIZED_NAME}.
	 *
	 * @param fqnTriplet The FQN triplet to anonymize.
	 */
	static void anonymizeFQN(FQNTriplet fqnTriplet) {
		// The FQN format is kept, so the serialized layout stays comparable. A CHARACTER_STRING
		// without a name is written back as a code, using the pre-encoded IBM-500 bytes.
		switch (fqnTriplet.mValue.getFQNFormat()) {
		case CHARACTER_STRING:
			if (fqnTriplet.mValue.getName() != null) {
				fqnTriplet.mValue = FQNTriplet.FQNValue.newCharacterString(ANONYMIZED_NAME);
			} else {
				fqnTriplet.mValue = FQNTriplet.FQNValue.newCode(ANONYMIZED_CODE);
			}
			break;
		case URL:
			fqnTriplet.mValue = FQNTriplet.FQNValue.newURL(ANONYMIZED_NAME);
			break;
		case OBJECT_ID:
			fqnTriplet.mValue = FQNTriplet.FQNValue.newObjectID(ANONYMIZED_CODE);
			break;
		// Any format other than the three handled ones fails hard instead of hashing an
		// un-anonymized name.
		default:
			/*
			 * Should never happen
			 */
			throw new IllegalStateException("Corrupted code");
		}
	}

	/**
	 * Add the checksum of referenced resources to our digest we use to calculate the final checksum, respect that the
	 * list with the resource names may even be empty.
	 *
	 * @param referenceAsString The reference as disambiguating string we use in case the reference cannot be resolved,
	 *                          otherwise we just use the checksum for the referenced resources.
	 * @param resourceNames     The list with the resources referenced.
	 */
	private void digestReferences(String referenceAsString, List<String> resourceNames) {
		// With no resolved names, the reference text itself is hashed. Two resources with
		// different unresolved references therefore get different checksums.
		if (resourceNames.isEmpty()) {
			// As it cannot be resolved just use the reference as it is which will look awkward in the final checksum but
			// at least we get a checksum
			mDigest.update(referenceAsString.getBytes(AFPCharsets.UTF_8));
		} else {
			// Add checksum of the referenced resources
			for (String resourceName : resourceNames) {
				// This relies on the caller having stored the checksums of referenced resources in
				// the shared map first. A missing entry falls back to hashing the name.
				byte[] resourceChecksum = mResourceChecksums.get(resourceName);
				if (resourceChecksum != null) {
					// Checksums are fed in list order, so the same resources in a different order
					// give a different result.
					mDigest.update(resourceChecksum);
				} else {
					// Some broken scenario that resource name was detected but not its checksum.
					// Use its name instead.
					mDigest.update(resourceName.getBytes(AFPCharsets.UTF_8));
				}
			}
		}
	}

	/**
	 * Gets the checksum calculated from all structured field processed.
	 *
	 * @return Basically result from {@link MessageDigest#digest()} on the {@link #mDigest}.
	 */
	public byte[] getChecksum() {
		// First call, checksum does not exist yet
		if (mChecksum == null) {
			// digest() finalizes and resets the digest. Dropping it means a later
			// onStructuredField call fails with a NullPointerException instead of silently
			// starting a new hash.
			mChecksum = mDigest.digest();

			// The digest is no longer needed
			mDigest = null;
		}
		// Repeated calls return the same array instance.
		return mChecksum;
	}
}
