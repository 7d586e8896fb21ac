/*
 * Holds the repeating groups of a map-coded-font structured field and validates them. Each
 * MCFRepeatingGroup carries optional family and typeface names, a font reference, and optional
 * triplets for the font CGCSGID, text orientation, font descriptor and horizontal scale.
 * validate() checks the groups in list order and stops at the first one that fails. The copy
 * constructor, equals and hashCode let groups be duplicated and compared by value. Neither
 * constructor shown fills the list; the accessor constructor only checks the type ID.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontHorizontalScaleFactorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public abstract class AbstractMapCodedFont extends AbstractParsedStructuredField {

    /**
     * Starts empty, and validate() on an empty list succeeds.
     */
    public List<MCFRepeatingGroup> mRepeatingGroups = new ArrayList<MCFRepeatingGroup>();

    public AbstractMapCodedFont(final int typeID) {
        super(typeID);
    }

    public AbstractMapCodedFont(final int expectedTypeID, final StructuredFieldAccessor accessor) throws IOException {
        super(expectedTypeID, accessor);
    }

    public void validate() throws AFPException {
        for (MCFRepeatingGroup repeatingGroup : mRepeatingGroups) {
            repeatingGroup.validate();
        }
    }

    /**
     * Shared by every reference-combination failure so they all report the same message.
     */
    private static AFPDataException newIllegalReferenceCombinationException() {
        return new AFPDataException("Illegal Map Coded Font: Illegal reference combination.");
    }

    public static final class MCFRepeatingGroup {

        public String mFontFamily;
        public String mFontTypeface;
        /**
         * Compared and hashed by content, and cloned on copy, unlike a plain reference.
         */
        public byte[] mResourceObjectReference;
        public String mCharacterSetNameReference;
        public String mCodePageNameReference;
        public String mCodedFontNameReference;
        public FontCGCSGIDTriplet mFontCGCSGIDTriplet;
        public AFPRotation mCharacterRotation;
        public TextOrientationTriplet mTextOrientationTriplet;
        /**
         * Boxed so that null can mean absent; the same holds for mCodedFontSectionNumber.
         */
        public Integer mResourceLocalID;
        public Integer mCodedFontSectionNumber;
        public FontDescriptorSpecificationTriplet mFontDescriptorSpecificationTriplet;
        public FontHorizontalScaleFactorTriplet mFontHorizontalScaleFactorTriplet;

        public MCFRepeatingGroup() {
        }

        /**
         * The byte array is cloned and every triplet is rebuilt with its copy constructor.
         * Strings, Integers and the rotation value are assigned directly.
         */
        public MCFRepeatingGroup(final MCFRepeatingGroup original) {
            mFontFamily = original.mFontFamily;
            mFontTypeface = original.mFontTypeface;
            mResourceObjectReference = original.mResourceObjectReference != null ? original.mResourceObjectReference.clone() : null;
            mCharacterSetNameReference = original.mCharacterSetNameReference;
            mCodePageNameReference = original.mCodePageNameReference;
            mCodedFontNameReference = original.mCodedFontNameReference;
            mFontCGCSGIDTriplet = original.mFontCGCSGIDTriplet != null ? new FontCGCSGIDTriplet(original.mFontCGCSGIDTriplet) : null;
            mCharacterRotation = original.mCharacterRotation;
            mTextOrientationTriplet = original.mTextOrientationTriplet != null ? new TextOrientationTriplet(original.mTextOrientationTriplet) : null;
            mResourceLocalID = original.mResourceLocalID;
            mCodedFontSectionNumber = original.mCodedFontSectionNumber;
            mFontDescriptorSpecificationTriplet = original.mFontDescriptorSpecificationTriplet != null ? new FontDescriptorSpecificationTriplet(original.mFontDescriptorSpecificationTriplet) : null;
            mFontHorizontalScaleFactorTriplet = original.mFontHorizontalScaleFactorTriplet != null ? new FontHorizontalScaleFactorTriplet(original.mFontHorizontalScaleFactorTriplet) : null;
        }

        /**
         * Exactly one reference kind must be set: the resource object reference, the code page and
         * character set pair together, or the coded font name. For example, setting both a
         * resource reference and a coded font name counts 2 and throws. Setting none counts 0 and
         * also throws.
         */
        public void validate() throws AFPException {
            int numReferencesFound = 0;
            if (mResourceObjectReference != null)
                numReferencesFound++;
            if (mCodePageNameReference != null || mCharacterSetNameReference != null) {
                numReferencesFound++;
                // A half-filled pair throws at once. For example, a code page name with no
                // character set name fails here, before the coded font name is checked.
                if (mCodePageNameReference == null || mCharacterSetNameReference == null)
                    throw newIllegalReferenceCombinationException();
            }
            if (mCodedFontNameReference != null)
                numReferencesFound++;
            if (numReferencesFound != 1)
                throw newIllegalReferenceCombinationException();
        }

        @Override
        public int hashCode() {
            // The array is hashed separately with Arrays.hashCode because Objects.hash would use
            // its identity hash. That would break consistency with equals, which compares the
            // array with Arrays.equals.
            return 31 * Arrays.hashCode(mResourceObjectReference) + Objects.hash(mFontFamily, mFontTypeface, mCharacterSetNameReference, mCodePageNameReference, mCodedFontNameReference, mFontCGCSGIDTriplet, mCharacterRotation, mTextOrientationTriplet, mResourceLocalID, mCodedFontSectionNumber, mFontDescriptorSpecificationTriplet, mFontHorizontalScaleFactorTriplet);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            // Exact class match is required, and null yields false.
            if (obj == null || getClass() != obj.getClass())
                return false;
            final MCFRepeatingGroup other = (MCFRepeatingGroup) obj;
            return Objects.equals(mFontFamily, other.mFontFamily) && Objects.equals(mFontTypeface, other.mFontTypeface) &&
                    Arrays.equals(mResourceObjectReference, other.mResourceObjectReference) && Objects.equals(mCharacterSetNameReference, other.mCharacterSetNameReference) &&
                    Objects.equals(mCodePageNameReference, other.mCodePageNameReference) && Objects.equals(mCodedFontNameReference, other.mCodedFontNameReference) &&
                    Objects.equals(mFontCGCSGIDTriplet, other.mFontCGCSGIDTriplet) && Objects.equals(mCharacterRotation, other.mCharacterRotation) &&
                    Objects.equals(mTextOrientationTriplet, other.mTextOrientationTriplet) && Objects.equals(mResourceLocalID, other.mResourceLocalID) &&
                    Objects.equals(mCodedFontSectionNumber, other.mCodedFontSectionNumber) && Objects.equals(mFontDescriptorSpecificationTriplet, other.mFontDescriptorSpecificationTriplet) &&
                    Objects.equals(mFontHorizontalScaleFactorTriplet, other.mFontHorizontalScaleFactorTriplet);
        }
    }

}
