/*
 * Reads and writes a structured field whose data is a list of repeating groups, each a set of
 * triplets that together describe one mapped resource. On parsing, each group's parsed triplets
 * are sorted by type into the fields of an MDRRepeatingGroup. Fully qualified name triplets are
 * split by their type into plain names, raw code bytes or a whole FQN value. Each group is
 * validated before it is kept. On writing, all groups are validated again, then serialized one by
 * one, each preceded by a two-byte length, with a generated CGCSGID triplet that fixes the charset
 * for the string triplets after it. MDRRepeatingGroup enforces that exactly one of three
 * references is set, plus further dependencies on the object classification.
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
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet.FQNFormat;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet.FQNValue;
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
 * Structured Field Map Data Resource.
 * 
 */
public final class MapDataResource extends AbstractParsedStructuredField {

	// OpenType font object id, BER encoding of "1.3.18.0.4.1.1.51"
	private static final byte[] OBJECT_ID_OPENTYPE_FONT = HexDataUtil.hexToBytes(
			"06 07 2b 12 00 04 01 01 33" );
	
	// TrueType or OpenType collection
	private static final byte[] OBJECT_ID_OPENTYPE_FONT_COLLECTION = HexDataUtil.hexToBytes(
			"06 07 2b 12 00 04 01 01 35" );

	/** All repeating groups. */
	public List<MDRRepeatingGroup> mRepeatingGroups;
	
	/**
	 * Constructor.
	 */
	public MapDataResource() {
		// Starts with no groups; until the caller adds some, writing produces a field with an
		// empty data payload. The same identifier is used by the parsing constructor and when
		// writing, so a parsed field is written back under the same type.
		super( 13872067 );
		
		mRepeatingGroups = new ArrayList<>();
	}
	
	/**
	 * Constructor for a parsed structured field.
	 */
	public MapDataResource( StructuredFieldAccessor sfAccessor ) throws IOException {
		super( 13872067, sfAccessor );

		mRepeatingGroups = new ArrayList<>();
		
		// The helper splits the field's triplet data into repeating groups, each carrying its
		// already parsed triplets in mTriplets.
		ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse( sfAccessor );

		List<ParsedRepeatingGroupInfo> repeatingGroups = parsedTripletInfo.mRepeatingGroups;
		for ( ParsedRepeatingGroupInfo repeatingGroup : repeatingGroups ) {
			
			MDRRepeatingGroup mdrRepeatingGroup = new MDRRepeatingGroup();
			
			// Triplets that match none of the checked types are dropped, so a group read and
			// written again keeps only these fields. If a type occurs twice in a group, the later
			// one overwrites the earlier.
			for ( AbstractParsedTriplet triplet : repeatingGroup.mTriplets ) {
				if ( triplet instanceof FQNTriplet ) {
					FQNTriplet fqnTriplet = (FQNTriplet) triplet;
					// FQN types not listed reach the default branch and are discarded.
					switch ( fqnTriplet.mFQNType ) {
						case RESOURCE_OBJECT_REFERENCE:
							mdrRepeatingGroup.mResourceObjectReference = fqnTriplet.mValue.getName();
							break;
						case CODE_PAGE_NAME_REFERENCE:
							mdrRepeatingGroup.mCodePageNameReference = fqnTriplet.mValue.getName();
							break;
						case DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE:
							// The internal reference keeps only its code bytes, while the external
							// reference keeps the whole FQNValue, so its format, character string
							// or object ID, survives for validate and for writing.
							mdrRepeatingGroup.mDataObjectInternalResourceReference = fqnTriplet.mValue.getCode();
							break;
						case OTHER_OBJECT_DATA_REFERENCE:
							mdrRepeatingGroup.mOtherObjectDataReference = fqnTriplet.mValue.getName();
							break;
						case DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE:
							mdrRepeatingGroup.mDataObjectExternalResourceReference = fqnTriplet.mValue;
							break;
						default:
							break;
					}
				}
				else if ( triplet instanceof ObjectClassificationTriplet ) {
					mdrRepeatingGroup.mObjectClassificationTriplet = (ObjectClassificationTriplet) triplet;
				}
				else if ( triplet instanceof FontCGCSGIDTriplet ) {
					mdrRepeatingGroup.mFontCGCSGIDTriplet = (FontCGCSGIDTriplet) triplet;
				}
				else if ( triplet instanceof EncodingSchemeIDTriplet ) {
					mdrRepeatingGroup.mEncodingSchemeIDTriplet = (EncodingSchemeIDTriplet) triplet;
				}
				else if ( triplet instanceof ObjectOffsetTriplet ) {
					mdrRepeatingGroup.mObjectOffsetTriplet = (ObjectOffsetTriplet) triplet;
				}
				else if ( triplet instanceof DataObjectFontDescriptorTriplet ) {
					mdrRepeatingGroup.mDataObjectFontDescriptorTriplet = (DataObjectFontDescriptorTriplet) triplet;
				}
				else if ( triplet instanceof LocaleSelectorTriplet ) {
					mdrRepeatingGroup.mLocaleSelectorTriplet = (LocaleSelectorTriplet) triplet;
				}
			}
			
			// A group that breaks the rules throws here, so parsing of the whole field stops and
			// none of its groups is kept.
			mdrRepeatingGroup.validate();
			
			mRepeatingGroups.add( mdrRepeatingGroup );
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField( TripletContext tripletContext ) throws AFPException {
		// Checking first means no bytes are produced at all when any group is invalid.
		validate();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			try ( DataOutputStream dos = new DataOutputStream( baos ) ) {
				for ( MDRRepeatingGroup mdrRepeatingGroup : mRepeatingGroups ) {
					// The prefix counts its own two bytes as well: a group of 30 triplet bytes is
					// written as the value 32 followed by those 30 bytes, 32 bytes in all.
					byte[] sfData = repeatingGroupToRawData( mdrRepeatingGroup, tripletContext );

					// Out length
					dos.writeShort( sfData.length + 2 );
					// Out data
					dos.write( sfData );
				}
			}
		}
		catch ( AFPException e ) {
			// An AFPException from a group is rethrown as it is; only the IOException clause below
			// wraps.
			throw e;
		}
		catch ( IOException e ) {
			// All output goes to in-memory streams, so an IOException is treated as a programming
			// error and turned into an unchecked exception.
			throw new IllegalStateException( "Corrupted code.", e );
		}

		// Sequence number 0 and no parameters; everything lives in the data bytes built above.
		return new StructuredField(
				13872067,
				0, // sequence
				null, // sfParameters
				baos.toByteArray() );
	}
	
	private byte[] repeatingGroupToRawData( 
			MDRRepeatingGroup mdrRepeatingGroup, 
			TripletContext parentTripletContext ) throws IOException, AFPException {
		
		// Each group works on its own context built from the parent, so the charset applied at the
		// CGCSGID step is set on this context object, not on the one passed in.
		TripletContext tripletContext = new TripletContext( parentTripletContext );

		// Without an Object Classification Triplet the group is never treated as a font, and the
		// charset from the context is used.
		boolean isDataObjectFont = mdrRepeatingGroup.mObjectClassificationTriplet != null &&
			isDataObjectFontObjectID( mdrRepeatingGroup.mObjectClassificationTriplet.mRegisteredObjectID );
		
		// Font groups always get UTF-16 big endian for their names; any other group keeps the
		// charset already in the context.
		Charset charset =
				isDataObjectFont 
					? AFPCharsets.UTF_16_BE
					: tripletContext.mCharset;
						
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Writing order is fixed and independent of the order read: classification and font
		// descriptor first, then the CGCSGID triplet, then the references, then the remaining
		// triplets.
		try ( RawTripletWriter out = new RawTripletWriter( baos ) ) {
			if ( mdrRepeatingGroup.mObjectClassificationTriplet != null ) {
				out.write( mdrRepeatingGroup.mObjectClassificationTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mDataObjectFontDescriptorTriplet != null ) {
				out.write( mdrRepeatingGroup.mDataObjectFontDescriptorTriplet.toRawTriplet( tripletContext ) );
			}
			// Charset for the following character string values
			CGCSGIDTriplet cgcSgidTriplet = new CGCSGIDTriplet( charset );
			// The CGCSGID triplet is written before it is applied, so it is itself encoded with
			// the inherited context, while every character string FQN below is encoded with the
			// charset it announces.
			out.write( cgcSgidTriplet.toRawTriplet( tripletContext ) );
			cgcSgidTriplet.applyToTripletContext( tripletContext );
			// Other triplets
			if ( mdrRepeatingGroup.mResourceObjectReference != null ) {
				// Names held as plain strings are wrapped again as character string values at
				// write time.
				FQNTriplet fqnTriplet = new FQNTriplet(
						FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE,
						FQNValue.newCharacterString( mdrRepeatingGroup.mResourceObjectReference ) );
				out.write( fqnTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mOtherObjectDataReference != null ) {
				FQNTriplet fqnTriplet = new FQNTriplet(
						FQNTriplet.FQNType.OTHER_OBJECT_DATA_REFERENCE,
						FQNValue.newCharacterString( mdrRepeatingGroup.mOtherObjectDataReference ) );
				out.write( fqnTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mDataObjectExternalResourceReference != null ) {
				// The stored FQNValue is written unchanged, so an object ID reference stays an
				// object ID.
				FQNTriplet fqnTriplet = new FQNTriplet(
						FQNTriplet.FQNType.DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE,
						mdrRepeatingGroup.mDataObjectExternalResourceReference );
				out.write( fqnTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mDataObjectInternalResourceReference != null ) {
				// The internal reference is rebuilt from its code bytes rather than from a string.
				FQNTriplet fqnTriplet = new FQNTriplet(
						FQNTriplet.FQNType.DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE,
						FQNValue.newCode( mdrRepeatingGroup.mDataObjectInternalResourceReference ) );
				out.write( fqnTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mCodePageNameReference != null ) {
				FQNTriplet fqnTriplet = new FQNTriplet(
						FQNTriplet.FQNType.CODE_PAGE_NAME_REFERENCE,
						FQNValue.newCharacterString( mdrRepeatingGroup.mCodePageNameReference ) );
				out.write( fqnTriplet.toRawTriplet( tripletContext ) );
			}
			// These triplets are written from the stored objects, each with the context that now
			// carries the group's charset.
			if ( mdrRepeatingGroup.mFontCGCSGIDTriplet != null ) {
				out.write( mdrRepeatingGroup.mFontCGCSGIDTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mEncodingSchemeIDTriplet != null ) {
				out.write( mdrRepeatingGroup.mEncodingSchemeIDTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mObjectOffsetTriplet != null ) {
				out.write( mdrRepeatingGroup.mObjectOffsetTriplet.toRawTriplet( tripletContext ) );
			}
			if ( mdrRepeatingGroup.mLocaleSelectorTriplet != null ) {
				out.write( mdrRepeatingGroup.mLocaleSelectorTriplet.toRawTriplet( tripletContext ) );
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Throws on the first invalid group; an empty list passes.
	 */
	public void validate() throws AFPException {
		// Validate parts
		for ( MDRRepeatingGroup repeatingGroup : mRepeatingGroups ) {
			repeatingGroup.validate();
		}
	}

	/**
	 * Compares the whole byte content against the two known font IDs; a null ID matches neither
	 * and yields false.
	 */
	private static boolean isDataObjectFontObjectID( byte[] objectID ) {
		if ( Arrays.equals( OBJECT_ID_OPENTYPE_FONT, objectID ) ||
			 Arrays.equals( OBJECT_ID_OPENTYPE_FONT_COLLECTION, objectID ) ) {
			return true;
		}
			
		return false;
	}

	/**
	 * Mutable holder for one repeating group; a null field means the triplet is absent. Only
	 * validate enforces which combinations are allowed.
	 */
	public static final class MDRRepeatingGroup {

		/** At most one Resource Object Reference Triplet. */
		public String mResourceObjectReference;
		
		/** At most one Other Object Data Reference Triplet. */
		public String mOtherObjectDataReference;
		
		/** At most one Data Object External Resource Reference Triplet. */
		public FQNValue mDataObjectExternalResourceReference;
		
		/** At most one Data Object Internal Resource Reference Triplet. */
		public byte[] mDataObjectInternalResourceReference;
		
		/** At most one Object Classification Triplet. */
		public ObjectClassificationTriplet mObjectClassificationTriplet;
		
		/** At most one Code Page Name Reference (FQN) Triplet. */
		public String mCodePageNameReference;
		
		/** At most one Font CGCSGID Triplet. */
		public FontCGCSGIDTriplet mFontCGCSGIDTriplet;
		
		/** At most one Encoding Scheme Triplet. */
		public EncodingSchemeIDTriplet mEncodingSchemeIDTriplet;
		
		/** At most one Object Offset Triplet. */
		public ObjectOffsetTriplet mObjectOffsetTriplet;
		
		/** At most one Data Object Font Descriptor Triplet. */
		public DataObjectFontDescriptorTriplet mDataObjectFontDescriptorTriplet;
		
		/** At most one Locale Selector Triplet. */
		public LocaleSelectorTriplet mLocaleSelectorTriplet;
		
		/**
		 * Constructor.
		 */
		public MDRRepeatingGroup() {
		}
		
		/**
		 * Copy constructor.
		 */
		public MDRRepeatingGroup( MDRRepeatingGroup src ) {
			// Strings are shared, since they are immutable; the FQN value, the code bytes and each
			// triplet are rebuilt through copy constructors or clone, so the copy has its own
			// instances.
			mResourceObjectReference = src.mResourceObjectReference;
			mOtherObjectDataReference = src.mOtherObjectDataReference;
			mDataObjectExternalResourceReference =
				src.mDataObjectExternalResourceReference != null
					? new FQNValue( src.mDataObjectExternalResourceReference )
					: null;
			mDataObjectInternalResourceReference = 
				src.mDataObjectInternalResourceReference != null
					? src.mDataObjectInternalResourceReference.clone()
					: null;
			mObjectClassificationTriplet =
				src.mObjectClassificationTriplet != null ? new ObjectClassificationTriplet( src.mObjectClassificationTriplet ) : null;
			mCodePageNameReference = src.mCodePageNameReference;
			mFontCGCSGIDTriplet =
				src.mFontCGCSGIDTriplet != null ? new FontCGCSGIDTriplet( src.mFontCGCSGIDTriplet ) : null;
			mEncodingSchemeIDTriplet =
				src.mEncodingSchemeIDTriplet != null ? new EncodingSchemeIDTriplet( src.mEncodingSchemeIDTriplet ) : null;
			mObjectOffsetTriplet =
				src.mObjectOffsetTriplet != null ? new ObjectOffsetTriplet( src.mObjectOffsetTriplet ) : null;
			mDataObjectFontDescriptorTriplet =
				src.mDataObjectFontDescriptorTriplet != null ? new DataObjectFontDescriptorTriplet( src.mDataObjectFontDescriptorTriplet ) : null;
			mLocaleSelectorTriplet =
				src.mLocaleSelectorTriplet != null ? new LocaleSelectorTriplet( src.mLocaleSelectorTriplet ) : null;
		}
		
		public void validate() throws AFPDataException {
			// The reference count is checked first, so a group with no or several references fails
			// with that message before any dependency check.
			validateReferenceCombination();
			
			// An Other Object Data Reference requires an Object Classification Triplet
			if ( mOtherObjectDataReference != null &&
				 mObjectClassificationTriplet == null ) {
				throw new AFPDataException( "Illegal Map Data Resource: Missing Object Classification Triplet." );
			}
			
			// Data object external resource reference
			if ( mDataObjectExternalResourceReference != null ) {
				// Only character string and object ID formats are accepted for the external
				// reference; any other format throws.
				if ( mDataObjectExternalResourceReference.getFQNFormat() != FQNFormat.CHARACTER_STRING &&
					 mDataObjectExternalResourceReference.getFQNFormat() != FQNFormat.OBJECT_ID ) {
					throw new AFPDataException( "Illegal Map Data Resource: Illegal data object external reference." );
				}
				if ( mObjectClassificationTriplet == null ) {
					throw new AFPDataException( "Illegal Map Data Resource: Missing Object Classification Triplet." );
				}
				
				// Example: an external reference whose classification carries one of the two font
				// IDs but has no Data Object Font Descriptor Triplet fails here; with any other ID
				// the descriptor is optional.
				byte[] objectID = mObjectClassificationTriplet.mRegisteredObjectID;
				if ( isDataObjectFontObjectID( objectID ) && 
					mDataObjectFontDescriptorTriplet == null) {
					throw new AFPDataException( "Illegal Map Data Resource: Missing Data Object Font Descriptor Triplet." );
				}
			}
		}

		/**
		 * Example: resource and other object data references both set gives a count of 2 and
		 * throws; none of the three set gives 0 and throws as well. The code page and internal
		 * references are not counted.
		 */
		private void validateReferenceCombination() throws AFPDataException {
			// Exactly one of resource object, other object data and
			// data object external resource reference must be set
			int numReferencesFound = 0;
			if ( mResourceObjectReference != null ) {
				++numReferencesFound;
			}
			if ( mOtherObjectDataReference != null ) {
				++numReferencesFound;
			}
			if ( mDataObjectExternalResourceReference != null ) {
				++numReferencesFound;
			}
			if ( numReferencesFound != 1 ) {
				throw new AFPDataException( "Illegal Map Data Resource: Illegal reference combination." );
			}
		}

		@Override
		public int hashCode() {
			// The byte array is hashed by content with Arrays.hashCode and mixed in separately,
			// matching equals, which compares it with Arrays.equals.
			return Objects.hash( mResourceObjectReference,
 					mOtherObjectDataReference,
 					mDataObjectExternalResourceReference,
 					mObjectClassificationTriplet,
 					mCodePageNameReference,
 					mFontCGCSGIDTriplet,
 					mEncodingSchemeIDTriplet,
 					mObjectOffsetTriplet,
 					mDataObjectFontDescriptorTriplet,
 					mLocaleSelectorTriplet ) * 31 +
 							Arrays.hashCode( mDataObjectInternalResourceReference ); 
		}

		@Override
		public boolean equals( Object obj ) {
			if ( this == obj ) {
				return true;
			}
			// The class is final, so comparing classes gives the same result as an instanceof
			// check.
			if ( obj == null || getClass() != obj.getClass() ) {
				return false;
			}
			MDRRepeatingGroup other = (MDRRepeatingGroup) obj;
			// All eleven fields must match; the internal reference array is compared by content,
			// the rest with Objects.equals.
			if ( !Objects.equals( mResourceObjectReference, other.mResourceObjectReference ) ||
				 !Objects.equals( mOtherObjectDataReference, other.mOtherObjectDataReference ) ||
				 !Objects.equals( mDataObjectExternalResourceReference, other.mDataObjectExternalResourceReference ) || 
				 !Arrays.equals( mDataObjectInternalResourceReference, other.mDataObjectInternalResourceReference ) ||
				 !Objects.equals( mObjectClassificationTriplet, other.mObjectClassificationTriplet ) ||
				 !Objects.equals( mCodePageNameReference, other.mCodePageNameReference ) ||
				 !Objects.equals( mFontCGCSGIDTriplet, other.mFontCGCSGIDTriplet ) ||
				 !Objects.equals( mEncodingSchemeIDTriplet, other.mEncodingSchemeIDTriplet ) ||
				 !Objects.equals( mObjectOffsetTriplet, other.mObjectOffsetTriplet ) ||
				 !Objects.equals( mDataObjectFontDescriptorTriplet, other.mDataObjectFontDescriptorTriplet ) ||
				 !Objects.equals( mLocaleSelectorTriplet, other.mLocaleSelectorTriplet ) ) {
				return false;
			}
			return true;
		}
	}
}
