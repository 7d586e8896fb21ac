/*
 * Turns raw triplets into typed parsed triplets by dispatching on the triplet ID, and feeds each
 * result back into a shared TripletContext. parseAll walks a collection in order and calls parse
 * for each element; parse calls doParse and then lets the new triplet update the context. Several
 * constructors receive that same context, so a triplet earlier in the list can change how a later
 * one is decoded, and one parser should see triplets in document order. The flags passed at
 * construction decide whether a decoding error aborts the run or becomes an InvalidTriplet.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TripletParser
{
    // Constants
    public static final int FLAGS_DEFAULT = 0x00;

    // If this flag is set, the parsing process globally allows invalid triplet.
    // If a triplet is invalid, the parser does not fail but creates a generic InvalidTriplet instance.
    public static final int FLAG_ALLOW_INVALID_TRIPLET = 0x01;

    // Members
    private final TripletContext mContext;
    /**
     * Bit set of the FLAG_ constants; only FLAG_ALLOW_INVALID_TRIPLET is tested, and FLAGS_DEFAULT
     * (0) lets decoding errors propagate.
     */
    private final int mFlags;

    // Constructors
    public TripletParser(TripletContext context, int flags)
    {
        mContext = context;
        mFlags = flags;
    }

    // Methods
    public List<AbstractParsedTriplet> parseAll(Collection<RawTriplet> rawTriplets) throws AFPException
    {
        // Results keep the input order; the list is new on each call and empty for an empty
        // collection.
        List<AbstractParsedTriplet> triplets = new ArrayList<>();
        for (RawTriplet rawTriplet : rawTriplets) {
            AbstractParsedTriplet triplet = parse(rawTriplet);
            if (triplet != null) {
                triplets.add(triplet);
            }
        }
        return triplets;
    }

    public AbstractParsedTriplet parse(RawTriplet rawTriplet) throws AFPException
    {
        AbstractParsedTriplet triplet = doParse( rawTriplet );
        if (triplet != null) {
            // The context is updated before returning, so the next raw triplet handed to this
            // parser is decoded against the new state.
            triplet.applyToTripletContext(mContext);
        }
        return triplet;
    }

    private AbstractParsedTriplet doParse( RawTriplet rawTriplet ) throws AFPException
    {
        try {
            // The one-byte triplet identifier picks the class; an ID with no case here yields an
            // UnknownTriplet instead of an error, so unfamiliar triplets still survive parsing.
            switch (rawTriplet.mTripletID) {
                case 0x01:
                    return new CGCSGIDTriplet( rawTriplet );
                case 0x20:
                    return new FontCGCSGIDTriplet( rawTriplet );
                case 0x02:
                    return new FQNTriplet( rawTriplet, mContext );
                case 0x04:
                    return new MappingOptionTriplet(rawTriplet);
                case 0x10:
                    return new ObjectClassificationTriplet( rawTriplet, mContext );
                case 0x43:
                    return new DescriptorPositionTriplet( rawTriplet );
                case 0x50:
                    return new EncodingSchemeIDTriplet( rawTriplet );
                case 0x6C:
                    return new ResourceObjectIncludeTriplet( rawTriplet, mContext );
                case 0x6D:
                    return new ExtensionFontTriplet( rawTriplet );
                case 0x25:
                    return new ResourceSectionNumberTriplet( rawTriplet );
                case 0x9A:
                    return new ImageResolutionTriplet( rawTriplet );
                case 0x79:
                    return new MetricAdjustmentTriplet( rawTriplet );
                case 0x36:
                    return new AttributeValueTriplet( rawTriplet, mContext );
                case 0x81:
                    return new PagePositionInformationTriplet( rawTriplet );
                case 0x18:
                    return new MODCAInterchangeSetTriplet( rawTriplet );
                case 0x1D:
                    return new TextOrientationTriplet( rawTriplet );
                case 0x68:
                    return new MediumOrientationTriplet( rawTriplet );
                case 0x4E:
                    return new ColorSpecificationTriplet( rawTriplet );
                case 0x9C:
                    return new ObjectContainerPresentationSpaceSizeTriplet( rawTriplet );
                case 0x24:
                    return new ResourceLocalIDTriplet( rawTriplet );
                case 0x4C:
                    return new ObjectAreaSizeTriplet( rawTriplet );
                case 0x8B:
                    return new DataObjectFontDescriptorTriplet( rawTriplet );
                case 0x85:
                    return new FinishingOperationTriplet( rawTriplet );
                case 0x1F:
                    return new FontDescriptorSpecificationTriplet( rawTriplet );
                case 0x22:
                    return new ExtendedResourceLocalIDTriplet( rawTriplet );
                case 0x5A:
                    return new ObjectOffsetTriplet( rawTriplet );
                case 0x21:
                    return new ResourceObjectTypeTriplet( rawTriplet );
                case 0x65:
                    return new CommentTriplet( rawTriplet, mContext );
                case 0x4B:
                    return new MeasurementUnitsTriplet( rawTriplet );
                case 0x26:
                    return new CharacterRotationTriplet( rawTriplet );
                case 0x5D:
                    return new FontHorizontalScaleFactorTriplet( rawTriplet );
                case 0x8C:
                    return new LocaleSelectorTriplet( rawTriplet );
                case 0x8E:
                    return new UP3IFinishingOperationTriplet( rawTriplet );
                default:
                    return new UnknownTriplet( rawTriplet );
            }
        }
        catch (AFPException e) {
            // With FLAG_ALLOW_INVALID_TRIPLET set, for example flags 0x01, a triplet whose
            // constructor throws is wrapped together with the exception; with flags 0x00 the
            // exception reaches the caller and parseAll stops at that triplet.
            if ( (mFlags & FLAG_ALLOW_INVALID_TRIPLET) != 0) {
                return new InvalidTriplet( rawTriplet, e );
            }
            throw e;
        }
    }
}
