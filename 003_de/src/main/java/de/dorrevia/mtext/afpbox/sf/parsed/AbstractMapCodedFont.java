/*
 * Base for Map Coded Font fields. It holds a list of repeating groups, each naming a font and
 * giving exactly one kind of font reference plus optional triplet values. validate checks the
 * groups in list order and stops at the first invalid one by throwing. Groups can be deep-copied
 * through their copy constructor. Their equals and hashCode compare every field by value, with the
 * byte array compared by content.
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
    //parsed
    public List<MCFRepeatingGroup> mRepeatingGroups = new ArrayList<>();

    public AbstractMapCodedFont(int typeID) {
        super(typeID);
    }

    public AbstractMapCodedFont(int typeID, StructuredFieldAccessor accessor) throws IOException {
        super(typeID, accessor);
    }


    public void validate() throws AFPException {
        for (MCFRepeatingGroup repeatingGroup : mRepeatingGroups) {
            repeatingGroup.validate();
        }
    }


    /**
     * One message is used for both failures in MCFRepeatingGroup.validate: an incomplete pair and
     * a wrong reference count.
     */
    private static AFPDataException newIllegalReferenceCombinationException() {
        return new AFPDataException("Illegal Map Coded Font: Illegal reference combination.");
    }



    //--- nested ---

    public static final class MCFRepeatingGroup {
        //parsed

        /**
         * Font family name specification.
         */
        public String mFontFamily;

        /**
         * Font typeface name.
         * See {@link #mFontFamily}
         */
        public String mFontTypeface;

        //-- references

        /**
         * Null if not available.
         */
        public byte[] mResourceObjectReference;

        /**
         * Null if not available.
         */
        public String mCharacterSetNameReference;

        /**
         * Null if not available.
         */
        public String mCodePageNameReference;

        /**
         * Null if not available.
         */
        public String mCodedFontNameReference;

        //-- other

        /**
         * Null if not available.
         */
        public FontCGCSGIDTriplet mFontCGCSGIDTriplet;

        /**
         * Character rotation, may be null.
         */
        public AFPRotation mCharacterRotation;

        /**
         * Null if not available.
         */
        public TextOrientationTriplet mTextOrientationTriplet;

        /**
         * Null if not available.
         */
        public Integer mResourceLocalID;

        /**
         * Null if not available.
         */
        public Integer mCodedFontSectionNumber;

        /**
         * Null if not available.
         */
        public FontDescriptorSpecificationTriplet mFontDescriptorSpecificationTriplet;

        /**
         * Null if not available.
         */
        public FontHorizontalScaleFactorTriplet mFontHorizontalScaleFactorTriplet;


        public MCFRepeatingGroup() {
        }

        /**
         * The byte array is cloned and each triplet is rebuilt with its copy constructor, so
         * changing them on the copy leaves the original alone. Strings, boxed integers and the
         * rotation are assigned directly.
         */
        public MCFRepeatingGroup(MCFRepeatingGroup other) {
            mFontFamily = other.mFontFamily;
            mFontTypeface = other.mFontTypeface;
            mResourceObjectReference = (other.mResourceObjectReference != null ? other.mResourceObjectReference.clone() : null);
            mCharacterSetNameReference = other.mCharacterSetNameReference;
            mCodePageNameReference = other.mCodePageNameReference;
            mCodedFontNameReference = other.mCodedFontNameReference;
            mFontCGCSGIDTriplet = (other.mFontCGCSGIDTriplet != null ? new FontCGCSGIDTriplet(other.mFontCGCSGIDTriplet) : null);
            mCharacterRotation = other.mCharacterRotation;
            mTextOrientationTriplet = (other.mTextOrientationTriplet != null ? new TextOrientationTriplet(other.mTextOrientationTriplet) : null);
            mResourceLocalID = other.mResourceLocalID;
            mCodedFontSectionNumber = other.mCodedFontSectionNumber;
            mFontDescriptorSpecificationTriplet = (other.mFontDescriptorSpecificationTriplet != null ? new FontDescriptorSpecificationTriplet(other.mFontDescriptorSpecificationTriplet) : null);
            mFontHorizontalScaleFactorTriplet = (other.mFontHorizontalScaleFactorTriplet != null ? new FontHorizontalScaleFactorTriplet(other.mFontHorizontalScaleFactorTriplet) : null);
        }


        /**
         * Counts the kinds of reference set. Code page and character set together count as one
         * kind and must both be present. Example: only mCodedFontNameReference gives count 1 and
         * passes. A character set without a code page throws inside the pair check. A coded font
         * name together with a resource object reference gives count 2 and throws. No reference at
         * all gives count 0 and throws.
         */
        public void validate() throws AFPException {
            int referenceCount = 0;

            if (mResourceObjectReference != null) {
                referenceCount++;
            }

            // A pair with either name set counts once here, and the inner check then demands the
            // other half.
            if (mCodePageNameReference != null
                    || mCharacterSetNameReference != null) {
                referenceCount++;
                if (mCodePageNameReference == null
                        || mCharacterSetNameReference == null) {
                    throw newIllegalReferenceCombinationException();
                }
            }

            if (mCodedFontNameReference != null) {
                referenceCount++;
            }

            if (referenceCount != 1) {
                throw newIllegalReferenceCombinationException();
            }
        }


        @Override
        public int hashCode() {
            final int prime = 31;
            // The array is hashed by content with Arrays.hashCode, because Objects.hash would use
            // the array's identity. The result is then combined as 31 times result plus the hash
            // of the other fields, which matches equals using Arrays.equals.
            int result = Arrays.hashCode(mResourceObjectReference);
            result = prime * result + Objects.hash(mFontFamily, mFontTypeface, mCharacterSetNameReference,
                    mCodePageNameReference, mCodedFontNameReference, mFontCGCSGIDTriplet, mCharacterRotation,
                    mTextOrientationTriplet, mResourceLocalID, mCodedFontSectionNumber,
                    mFontDescriptorSpecificationTriplet, mFontHorizontalScaleFactorTriplet);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The class is final, so this check only rejects objects of other classes.
            if (getClass() != obj.getClass())
                return false;
            MCFRepeatingGroup other = (MCFRepeatingGroup) obj;
            // Every field takes part, the same set that hashCode uses. Nested triplets count as
            // equal only as far as their own equals allows.
            return Objects.equals(mFontFamily, other.mFontFamily)
                    && Objects.equals(mFontTypeface, other.mFontTypeface)
                    && Arrays.equals(mResourceObjectReference, other.mResourceObjectReference)
                    && Objects.equals(mCharacterSetNameReference, other.mCharacterSetNameReference)
                    && Objects.equals(mCodePageNameReference, other.mCodePageNameReference)
                    && Objects.equals(mCodedFontNameReference, other.mCodedFontNameReference)
                    && Objects.equals(mFontCGCSGIDTriplet, other.mFontCGCSGIDTriplet)
                    && Objects.equals(mCharacterRotation, other.mCharacterRotation)
                    && Objects.equals(mTextOrientationTriplet, other.mTextOrientationTriplet)
                    && Objects.equals(mResourceLocalID, other.mResourceLocalID)
                    && Objects.equals(mCodedFontSectionNumber, other.mCodedFontSectionNumber)
                    && Objects.equals(mFontDescriptorSpecificationTriplet, other.mFontDescriptorSpecificationTriplet)
                    && Objects.equals(mFontHorizontalScaleFactorTriplet, other.mFontHorizontalScaleFactorTriplet);
        }

    }
}
