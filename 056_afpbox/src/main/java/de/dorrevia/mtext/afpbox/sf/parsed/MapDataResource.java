/*
 * Converts the MDR structured field between raw bytes and a parsed form that holds one
 * MDRRepeatingGroup per repeating group. The accessor constructor reads the triplets through
 * SFTripletUtil, sorts each group's triplets into typed fields, and validates each group before
 * keeping it. On output, internalToRawStructuredField validates again, serializes every group with
 * repeatingGroupToRawData, and puts a two-byte length before each group. Each group is written
 * with its own copy of the triplet context. A newly built CGCSGID triplet is applied to that copy,
 * so the charset chosen for one group never reaches the caller or the next group.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.EncodingSchemeIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Parsed MDR structured field (D3ABC3).
 */
public final class MapDataResource extends AbstractParsedStructuredField {
    /**
     * Registered object ID of OpenType Font Object.
     */
    private static final byte[] OBJECT_ID_OPENTYPE_FONT = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 33");

    /**
     * Like OBJECT_ID_OPENTYPE_FONT, this is compared byte for byte in isDataObjectFontObjectID. A
     * match switches the group's name strings to UTF-16BE, and it makes a font descriptor triplet
     * required when an external reference is set.
     */
    private static final byte[] OBJECT_ID_OPENTYPE_FONT_COLLECTION = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 35");

    /**
     * Groups are kept in field order and written back in list order. The list is public and
     * mutable, so callers can add groups without any check; internalToRawStructuredField validates
     * them before it writes anything.
     */
    public List<MDRRepeatingGroup> mRepeatingGroups = new ArrayList<>();

    /**
     * Standard constructor.
     */
    public MapDataResource() {
        // 13872067 is the decimal form of the D3ABC3 identifier named in the class comment: 0xD3 *
        // 65536 + 0xAB * 256 + 0xC3 = 13828096 + 43776 + 195. The group list starts empty.
        super(13872067);
    }

    /**
     * Maps each known triplet type in every repeating group onto a field of a new
     * MDRRepeatingGroup. Triplets of any other type are not kept, including a CGCSGID triplet,
     * because the write path builds its own. If a type occurs twice in one group, the later
     * triplet overwrites the earlier one.
     */
    public MapDataResource(final StructuredFieldAccessor accessor) throws IOException {
        super(13872067, accessor);

        final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor);
        for (final ParsedRepeatingGroupInfo repeatingGroup : parsedTripletInfo.mRepeatingGroups) {
            final MDRRepeatingGroup mdrRepeatingGroup = new MDRRepeatingGroup();
            for (final AbstractParsedTriplet triplet : repeatingGroup.mTriplets) {
                if (triplet instanceof FQNTriplet) {
                    final FQNTriplet fqnTriplet = (FQNTriplet) triplet;
                    // Each FQN type fills its own field, and FQN types not listed here are
                    // dropped. The name-based references keep only the name string and the
                    // internal reference keeps only the code bytes. The external reference keeps
                    // the whole value, so that validate can check its format and it can be written
                    // back unchanged.
                    switch (fqnTriplet.mFQNType) {
                        case RESOURCE_OBJECT_REFERENCE:
                            mdrRepeatingGroup.mResourceObjectReference = fqnTriplet.mValue.getName();
                            break;
                        case OTHER_OBJECT_DATA_REFERENCE:
                            mdrRepeatingGroup.mOtherObjectDataReference = fqnTriplet.mValue.getName();
                            break;
                        case DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE:
                            mdrRepeatingGroup.mDataObjectExternalResourceReference = fqnTriplet.mValue;
                            break;
                        case DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE:
                            mdrRepeatingGroup.mDataObjectInternalResourceReference = fqnTriplet.mValue.getCode();
                            break;
                        case CODE_PAGE_NAME_REFERENCE:
                            mdrRepeatingGroup.mCodePageNameReference = fqnTriplet.mValue.getName();
                            break;
                    }
                } else if (triplet instanceof ObjectClassificationTriplet) {
                    mdrRepeatingGroup.mObjectClassificationTriplet = (ObjectClassificationTriplet)triplet;
                } else if (triplet instanceof FontCGCSGIDTriplet) {
                    mdrRepeatingGroup.mFontCGCSGIDTriplet = (FontCGCSGIDTriplet)triplet;
                } else if (triplet instanceof EncodingSchemeIDTriplet) {
                    mdrRepeatingGroup.mEncodingSchemeIDTriplet = (EncodingSchemeIDTriplet)triplet;
                } else if (triplet instanceof ObjectOffsetTriplet) {
                    mdrRepeatingGroup.mObjectOffsetTriplet = (ObjectOffsetTriplet)triplet;
                } else if (triplet instanceof DataObjectFontDescriptorTriplet) {
                    mdrRepeatingGroup.mDataObjectFontDescriptorTriplet = (DataObjectFontDescriptorTriplet)triplet;
                } else if (triplet instanceof LocaleSelectorTriplet) {
                    mdrRepeatingGroup.mLocaleSelectorTriplet = (LocaleSelectorTriplet)triplet;
                }
            }
            // A group that breaks the rules in validate stops parsing with an AFPDataException, so
            // a parsed object holds only groups that passed validation when they were read.
            mdrRepeatingGroup.validate();
            this.mRepeatingGroups.add(mdrRepeatingGroup);
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
        // Every group is checked before any byte is produced, so an invalid group fails without
        // leaving partial output.
        this.validate();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (final DataOutputStream dataOut = new DataOutputStream(baos)) {
            for (final MDRRepeatingGroup mdrRepeatingGroup : this.mRepeatingGroups) {
                final byte[] repeatingGroupData = repeatingGroupToRawData(mdrRepeatingGroup, context);
                // group length includes the two length bytes
                dataOut.writeShort(repeatingGroupData.length + 2);
                dataOut.write(repeatingGroupData);
            }
        } catch (final AFPException e) {
            throw e;
        } catch (final IOException e) {
            // ByteArrayOutputStream should never throw
            throw new IllegalStateException("Corrupted code.", e);
        }

        return new StructuredField(13872067, 0, null, baos.toByteArray());
    }

    /**
     * Serializes one group's triplets in a fixed order: the classification and font descriptor
     * triplets, then a CGCSGID triplet for the group's charset, then the references, then the font
     * CGCSGID, encoding scheme, object offset and locale triplets. Null triplets are skipped, but
     * the CGCSGID triplet is written for every group. The returned bytes have no length prefix;
     * the caller adds it.
     */
    private byte[] repeatingGroupToRawData(final MDRRepeatingGroup mdrRepeatingGroup, TripletContext context)
            throws IOException, AFPException {
        // copy context to avoid modifications
        context = new TripletContext(context);

        // If there is no classification triplet, or its object ID is neither of the two font IDs,
        // the group keeps the caller's charset. Either font ID selects UTF-16BE.
        final boolean isDataObjectFont = mdrRepeatingGroup.mObjectClassificationTriplet == null ?
                false : isDataObjectFontObjectID(mdrRepeatingGroup.mObjectClassificationTriplet.mRegisteredObjectID);
        final Charset charset = isDataObjectFont ? AFPCharsets.UTF_16_BE : context.mCharset;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
            // object type object related triplets
            if (mdrRepeatingGroup.mObjectClassificationTriplet != null) {
                // These two triplets are written before the CGCSGID triplet is applied, so they
                // are converted with the caller's unchanged context.
                tripletWriter.write(mdrRepeatingGroup.mObjectClassificationTriplet.toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mDataObjectFontDescriptorTriplet != null) {
                tripletWriter.write(mdrRepeatingGroup.mDataObjectFontDescriptorTriplet.toRawTriplet(context));
            }

            // write charset to stream...
            final CGCSGIDTriplet cgcsgidTriplet = new CGCSGIDTriplet(charset);
            tripletWriter.write(cgcsgidTriplet.toRawTriplet(context));
            // ... and use it for subsequent triplets
            cgcsgidTriplet.applyToTripletContext(context);

            // references
            if (mdrRepeatingGroup.mResourceObjectReference != null) {
                // From here on the context carries the group charset, so each name passed to
                // newCharacterString is converted with UTF-16BE for font objects and with the
                // caller's charset otherwise.
                tripletWriter.write(new FQNTriplet(FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE,
                        FQNTriplet.FQNValue.newCharacterString(mdrRepeatingGroup.mResourceObjectReference))
                        .toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mOtherObjectDataReference != null) {
                tripletWriter.write(new FQNTriplet(FQNTriplet.FQNType.OTHER_OBJECT_DATA_REFERENCE,
                        FQNTriplet.FQNValue.newCharacterString(mdrRepeatingGroup.mOtherObjectDataReference))
                        .toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mDataObjectExternalResourceReference != null) {
                // The stored FQNValue is written as it is, so it keeps whichever format validate
                // accepted: character string or object ID.
                tripletWriter.write(new FQNTriplet(FQNTriplet.FQNType.DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE,
                        mdrRepeatingGroup.mDataObjectExternalResourceReference)
                        .toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mDataObjectInternalResourceReference != null) {
                // Unlike the named references, this one is rebuilt from its stored code bytes with
                // newCode.
                tripletWriter.write(new FQNTriplet(FQNTriplet.FQNType.DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE,
                        FQNTriplet.FQNValue.newCode(mdrRepeatingGroup.mDataObjectInternalResourceReference))
                        .toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mCodePageNameReference != null) {
                tripletWriter.write(new FQNTriplet(FQNTriplet.FQNType.CODE_PAGE_NAME_REFERENCE,
                        FQNTriplet.FQNValue.newCharacterString(mdrRepeatingGroup.mCodePageNameReference))
                        .toRawTriplet(context));
            }

            // font triplet, written after the references
            if (mdrRepeatingGroup.mFontCGCSGIDTriplet != null) {
                tripletWriter.write(mdrRepeatingGroup.mFontCGCSGIDTriplet.toRawTriplet(context));
            }

            if (mdrRepeatingGroup.mEncodingSchemeIDTriplet != null) {
                tripletWriter.write(mdrRepeatingGroup.mEncodingSchemeIDTriplet.toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mObjectOffsetTriplet != null) {
                tripletWriter.write(mdrRepeatingGroup.mObjectOffsetTriplet.toRawTriplet(context));
            }
            if (mdrRepeatingGroup.mLocaleSelectorTriplet != null) {
                tripletWriter.write(mdrRepeatingGroup.mLocaleSelectorTriplet.toRawTriplet(context));
            }
        }
        // The try block has closed the writer before the buffer's contents are taken.
        final byte[] repeatingGroupData = baos.toByteArray();
        return repeatingGroupData;
    }

    /**
     * Validates that the contained repeating groups are syntactically correct.
     *
     * @throws AFPException thrown in case of detected errors
     */
    public void validate() throws AFPException {
        // Stops at the first invalid group. An empty list passes.
        for (final MDRRepeatingGroup repeatingGroup : this.mRepeatingGroups) {
            repeatingGroup.validate();
        }
    }

    /**
     * Returns true if the given object ID is the object ID of a DataObjectFont.
     *
     * @param objectID object ID
     * @return true if it is the object ID of a DataObjectFont
     */
    private static boolean isDataObjectFontObjectID(final byte[] objectID) {
        // Arrays.equals returns false for a null ID, because neither constant is null.
        return Arrays.equals(OBJECT_ID_OPENTYPE_FONT, objectID) ||
                Arrays.equals(OBJECT_ID_OPENTYPE_FONT_COLLECTION, objectID);
    }

    /**
     * Container for repeating group data of MDR structured field.
     */
    public static final class MDRRepeatingGroup {
        /**
         * FQN of the resource object.
         */
        public String mResourceObjectReference;

        /**
         * FQN of the other object.
         * If set, {@link #mObjectClassificationTriplet} must be set as well.
         */
        public String mOtherObjectDataReference;

        /**
         * External data object.
         * If set, the field {@link #mObjectClassificationTriplet} must be set (not null).
         */
        public FQNTriplet.FQNValue mDataObjectExternalResourceReference;

        /**
         * Code of the internal data object resource.
         */
        public byte[] mDataObjectInternalResourceReference;

        /**
         * Object classification triplet.
         */
        public ObjectClassificationTriplet mObjectClassificationTriplet;

        /**
         * The code page name reference is not counted by validateReferenceCombination, and
         * validate does not tie it to any other field.
         */
        public String mCodePageNameReference;
        /**
         * These triplets are optional; each is written only when it is non-null, at the place
         * fixed by repeatingGroupToRawData. Of these, validate requires only the font descriptor,
         * and only for an external reference whose classification object ID is a font ID.
         */
        public FontCGCSGIDTriplet mFontCGCSGIDTriplet;
        public EncodingSchemeIDTriplet mEncodingSchemeIDTriplet;
        public ObjectOffsetTriplet mObjectOffsetTriplet;
        public DataObjectFontDescriptorTriplet mDataObjectFontDescriptorTriplet;
        public LocaleSelectorTriplet mLocaleSelectorTriplet;

        /**
         * Standard constructor.
         */
        public MDRRepeatingGroup() {
            // empty
        }

        /**
         * Copy constructor.
         *
         * @param source source data
         */
        public MDRRepeatingGroup(final MDRRepeatingGroup source) {
            // Strings are shared because they are immutable. The FQN value, the byte array and
            // every triplet get new instances, through their copy constructors or clone, and null
            // fields stay null.
            this.mResourceObjectReference = source.mResourceObjectReference;
            this.mOtherObjectDataReference = source.mOtherObjectDataReference;
            this.mDataObjectExternalResourceReference = source.mDataObjectExternalResourceReference != null ?
                    new FQNTriplet.FQNValue(source.mDataObjectExternalResourceReference) : null;
            this.mDataObjectInternalResourceReference = source.mDataObjectInternalResourceReference != null ?
                    source.mDataObjectInternalResourceReference.clone() : null;
            this.mObjectClassificationTriplet = source.mObjectClassificationTriplet != null ?
                        new ObjectClassificationTriplet(source.mObjectClassificationTriplet) : null;
            this.mCodePageNameReference = source.mCodePageNameReference;
            this.mFontCGCSGIDTriplet = source.mFontCGCSGIDTriplet != null ?
                    new FontCGCSGIDTriplet(source.mFontCGCSGIDTriplet) : null;
            this.mEncodingSchemeIDTriplet = source.mEncodingSchemeIDTriplet != null ?
                    new EncodingSchemeIDTriplet(source.mEncodingSchemeIDTriplet) : null;
            this.mObjectOffsetTriplet = source.mObjectOffsetTriplet != null ?
                    new ObjectOffsetTriplet(source.mObjectOffsetTriplet) : null;
            this.mDataObjectFontDescriptorTriplet = source.mDataObjectFontDescriptorTriplet != null ?
                    new DataObjectFontDescriptorTriplet(source.mDataObjectFontDescriptorTriplet) : null;
            this.mLocaleSelectorTriplet = source.mLocaleSelectorTriplet != null ?
                    new LocaleSelectorTriplet(source.mLocaleSelectorTriplet) : null;
        }

        /**
         * Checks whether the current settings are valid.
         * Invalid results can occur when combining certain values.
         *
         * @throws AFPDataException thrown in case of invalid settings
         */
        public void validate() throws AFPDataException {
            // Example: a group with only a resource reference passes the count check and needs
            // nothing more. A group with an external character-string reference needs a
            // classification triplet, and if that triplet's ID is a font ID it also needs a font
            // descriptor triplet.
            validateReferenceCombination();

            if (this.mOtherObjectDataReference != null && this.mObjectClassificationTriplet == null) {
                throw new AFPDataException("Illegal Map Data Resource: Missing Object Classification Triplet.");
            }
            // The checks run in a set order: format first, then the presence of the classification
            // triplet, then the font descriptor rule. The first rule that fails decides the
            // message.
            if (this.mDataObjectExternalResourceReference != null) {
                // character string and object ID formats are accepted
                if (this.mDataObjectExternalResourceReference.getFQNFormat() != FQNTriplet.FQNFormat.CHARACTER_STRING &&
                        this.mDataObjectExternalResourceReference.getFQNFormat() != FQNTriplet.FQNFormat.OBJECT_ID) {
                    throw new AFPDataException("Illegal Map Data Resource: Illegal data object external reference.");
                }
                if (this.mObjectClassificationTriplet == null) {
                    throw new AFPDataException("Illegal Map Data Resource: Missing Object Classification Triplet.");
                }
                final byte[] objectID = this.mObjectClassificationTriplet.mRegisteredObjectID;
                if (MapDataResource.isDataObjectFontObjectID(objectID) && this.mDataObjectFontDescriptorTriplet == null) {
                    throw new AFPDataException("Illegal Map Data Resource: Missing Data Object Font Descriptor Triplet.");
                }
            }
        }

        /**
         * Checks whether the combination of references is valid.
         *
         * @throws AFPDataException thrown in case of illegal combination
         */
        private void validateReferenceCombination() throws AFPDataException {
            // Exactly one of the three reference kinds must be set. Zero references fail just as
            // two or three do, while the internal and code page references are not counted.
            int numReferencesFound = 0;
            if (this.mResourceObjectReference != null) {
                numReferencesFound++;
            }
            if (this.mOtherObjectDataReference != null) {
                numReferencesFound++;
            }
            if (this.mDataObjectExternalResourceReference != null) {
                numReferencesFound++;
            }

            if (numReferencesFound != 1) {
                throw new AFPDataException("Illegal Map Data Resource: Illegal reference combination.");
            }
        }

        /**
         * Uses the same fields that equals compares, so equal groups get equal hashes.
         * Arrays.hashCode is used because Objects.hash would hash the array by identity.
         */
        @Override
        public int hashCode() {
            // the byte array is hashed by content
            return 31 * Objects.hash(this.mResourceObjectReference, this.mOtherObjectDataReference,
                    this.mDataObjectExternalResourceReference,
                    this.mObjectClassificationTriplet, this.mCodePageNameReference, this.mFontCGCSGIDTriplet,
                    this.mEncodingSchemeIDTriplet, this.mObjectOffsetTriplet,
                    this.mDataObjectFontDescriptorTriplet, this.mLocaleSelectorTriplet)
                    + Arrays.hashCode(this.mDataObjectInternalResourceReference);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            // The class is final, so this getClass test accepts the same objects an instanceof
            // test would.
            if (obj == null || getClass() != obj.getClass()) return false;

            final MDRRepeatingGroup other = (MDRRepeatingGroup)obj;
            // The byte array is compared by content; every other field relies on the equals method
            // of its own type.
            return Objects.equals(this.mResourceObjectReference, other.mResourceObjectReference) &&
                    Objects.equals(this.mOtherObjectDataReference, other.mOtherObjectDataReference) &&
                    Objects.equals(this.mDataObjectExternalResourceReference,
                            other.mDataObjectExternalResourceReference) &&
                    Arrays.equals(this.mDataObjectInternalResourceReference, other.mDataObjectInternalResourceReference) &&
                    Objects.equals(this.mObjectClassificationTriplet, other.mObjectClassificationTriplet) &&
                    Objects.equals(this.mCodePageNameReference, other.mCodePageNameReference) &&
                    Objects.equals(this.mFontCGCSGIDTriplet, other.mFontCGCSGIDTriplet) &&
                    Objects.equals(this.mEncodingSchemeIDTriplet, other.mEncodingSchemeIDTriplet) &&
                    Objects.equals(this.mObjectOffsetTriplet, other.mObjectOffsetTriplet) &&
                    Objects.equals(this.mDataObjectFontDescriptorTriplet, other.mDataObjectFontDescriptorTriplet) &&
                    Objects.equals(this.mLocaleSelectorTriplet, other.mLocaleSelectorTriplet);
        }
    }
}
