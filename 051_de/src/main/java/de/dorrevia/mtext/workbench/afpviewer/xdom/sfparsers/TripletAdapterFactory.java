/*
 * Chooses the viewer adapter for a parsed triplet by its numeric triplet ID, and hands along the
 * tree node that the new adapter gets as its parent. getAdapter returns null for a null triplet.
 * Otherwise it switches on mTripletID, casts the triplet to the class paired with that ID and
 * builds the matching AbstractTripletAdapter subclass. IDs without a case go to
 * UnknownTripletAdapter. Only these casts keep the pairing of ID and class, so a triplet whose ID
 * and runtime class disagree fails with ClassCastException instead of getting an adapter. No state
 * is kept between calls.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CharacterRotationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CommentTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.EncodingSchemeIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ExtendedResourceLocalIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ExtensionFontTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontHorizontalScaleFactorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MODCAInterchangeSetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MediumOrientationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectContainerPresentationSpaceSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.PagePositionInformationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceSectionNumberTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.UP3IFinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.UnknownTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom.FQNTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom.UnknownTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.AttributeValueTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.CGCSGIDTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.CharacterRotationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ColorSpecificationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.CommentTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.DataObjectFontDescriptorTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.DescriptorPositionTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.EncodingSchemeIDTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ExtendedResourceLocalIDTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ExtensionFontTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.FinishingOperationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.FontCGCSGIDTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.FontDescriptorSpecificationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.FontHorizontalScaleFactorTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ImageResolutionTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.LocaleSelectorTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.MODCAInterchangeSetTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.MappingOptionTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.MeasurementUnitsTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.MediumOrientationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.MetricAdjustmentTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ObjectAreaSizeTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ObjectClassificationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ObjectContainerPresentationSpaceSizeTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ObjectOffsetTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.PagePositionInformationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ResourceLocalIDTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ResourceObjectIncludeTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ResourceObjectTypeTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.ResourceSectionNumberTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.TextOrientationTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed.UP3IFinishingOperationTripletAdapter;

public class TripletAdapterFactory {
    /**
     * treeParent is passed unchanged to whichever adapter is built, null included; the factory
     * neither reads nor checks it. Each call builds a new adapter, so two calls for the same
     * triplet give two distinct adapter objects.
     */
    public static AbstractTripletAdapter getAdapter(final AbstractParsedTriplet triplet, final TreeItem treeParent) {
        // Returning here keeps mTripletID from being read on a null reference, which would throw
        // NullPointerException. Callers still have to handle the null result.
        if (triplet == null) {
            return null;
        }
        // Only the ID picks the branch, not the runtime class. The labels are listed in rising
        // order for reading only: Java matches a switch by value, and a repeated label does not
        // compile, so each ID maps to exactly one adapter.
        switch (triplet.mTripletID) {
            // Example: a triplet with mTripletID 1 is cast to CGCSGIDTriplet. If its runtime class
            // is not CGCSGIDTriplet or a subtype of it, the cast throws ClassCastException before
            // the adapter constructor is reached.
            case 1:
                return new CGCSGIDTripletAdapter((CGCSGIDTriplet) triplet, treeParent);
            case 2:
                // FQNTripletAdapter comes from the custom adapter package, while its neighbours
                // come from parsed. The factory treats both the same and passes the cast triplet
                // and the parent.
                return new FQNTripletAdapter((FQNTriplet) triplet, treeParent);
            case 4:
                return new MappingOptionTripletAdapter((MappingOptionTriplet) triplet, treeParent);
            case 16:
                return new ObjectClassificationTripletAdapter((ObjectClassificationTriplet) triplet, treeParent);
            case 24:
                return new MODCAInterchangeSetTripletAdapter((MODCAInterchangeSetTriplet) triplet, treeParent);
            case 29:
                return new TextOrientationTripletAdapter((TextOrientationTriplet) triplet, treeParent);
            case 31:
                return new FontDescriptorSpecificationTripletAdapter((FontDescriptorSpecificationTriplet) triplet, treeParent);
            case 32:
                return new FontCGCSGIDTripletAdapter((FontCGCSGIDTriplet) triplet, treeParent);
            case 33:
                return new ResourceObjectTypeTripletAdapter((ResourceObjectTypeTriplet) triplet, treeParent);
            case 34:
                return new ExtendedResourceLocalIDTripletAdapter((ExtendedResourceLocalIDTriplet) triplet, treeParent);
            case 36:
                return new ResourceLocalIDTripletAdapter((ResourceLocalIDTriplet) triplet, treeParent);
            case 37:
                return new ResourceSectionNumberTripletAdapter((ResourceSectionNumberTriplet) triplet, treeParent);
            case 38:
                return new CharacterRotationTripletAdapter((CharacterRotationTriplet) triplet, treeParent);
            case 54:
                return new AttributeValueTripletAdapter((AttributeValueTriplet) triplet, treeParent);
            case 67:
                return new DescriptorPositionTripletAdapter((DescriptorPositionTriplet) triplet, treeParent);
            // Example: ID 75 matches here and 76 matches on the next case. ID 77 has no case, so
            // it goes to default and is handled as an unknown triplet.
            case 75:
                return new MeasurementUnitsTripletAdapter((MeasurementUnitsTriplet) triplet, treeParent);
            case 76:
                return new ObjectAreaSizeTripletAdapter((ObjectAreaSizeTriplet) triplet, treeParent);
            case 78:
                return new ColorSpecificationTripletAdapter((ColorSpecificationTriplet) triplet, treeParent);
            case 80:
                return new EncodingSchemeIDTripletAdapter((EncodingSchemeIDTriplet) triplet, treeParent);
            case 90:
                return new ObjectOffsetTripletAdapter((ObjectOffsetTriplet) triplet, treeParent);
            case 93:
                return new FontHorizontalScaleFactorTripletAdapter((FontHorizontalScaleFactorTriplet) triplet, treeParent);
            case 101:
                return new CommentTripletAdapter((CommentTriplet) triplet, treeParent);
            case 104:
                return new MediumOrientationTripletAdapter((MediumOrientationTriplet) triplet, treeParent);
            case 108:
                return new ResourceObjectIncludeTripletAdapter((ResourceObjectIncludeTriplet) triplet, treeParent);
            case 109:
                return new ExtensionFontTripletAdapter((ExtensionFontTriplet) triplet, treeParent);
            case 121:
                return new MetricAdjustmentTripletAdapter((MetricAdjustmentTriplet) triplet, treeParent);
            case 129:
                return new PagePositionInformationTripletAdapter((PagePositionInformationTriplet) triplet, treeParent);
            case 133:
                return new FinishingOperationTripletAdapter((FinishingOperationTriplet) triplet, treeParent);
            case 139:
                return new DataObjectFontDescriptorTripletAdapter((DataObjectFontDescriptorTriplet) triplet, treeParent);
            case 140:
                return new LocaleSelectorTripletAdapter((LocaleSelectorTriplet) triplet, treeParent);
            case 142:
                return new UP3IFinishingOperationTripletAdapter((UP3IFinishingOperationTriplet) triplet, treeParent);
            case 154:
                return new ImageResolutionTripletAdapter((ImageResolutionTriplet) triplet, treeParent);
            case 156:
                return new ObjectContainerPresentationSpaceSizeTripletAdapter((ObjectContainerPresentationSpaceSizeTriplet) triplet, treeParent);
            // Every ID not listed above lands here, such as 3, which sits between 2 and 4, or any
            // value above 156. The cast assumes such a triplet is an UnknownTriplet. A triplet of
            // any other class carrying an unlisted ID throws ClassCastException here.
            default:
                // UnknownTripletAdapter also comes from the custom package. A new triplet class
                // needs its own case with its ID; until it has one, its instances reach this cast
                // and fail unless they are UnknownTriplet instances.
                return new UnknownTripletAdapter((UnknownTriplet) triplet, treeParent);
        }
    }
}
