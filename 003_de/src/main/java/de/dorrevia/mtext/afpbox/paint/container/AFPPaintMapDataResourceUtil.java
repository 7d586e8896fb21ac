/*
 * Applies a parsed Map Data Resource to a paint context by sending each repeating group down a
 * chain of handlers chosen by its references and object classification. Font groups add a font map
 * entry under a one-byte local ID, while color management groups are only checked for existence.
 * Missing resources are gathered across all groups and reported together in one exception at the
 * end. Malformed or unsupported groups throw at once instead.
 */
package de.dorrevia.mtext.afpbox.paint.container;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotFoundException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.ObjectClass;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds no state; every method is static and the only field is a constant.
 */
public class AFPPaintMapDataResourceUtil
{
    /**
     * Object ID for 'Color Management Resource'
     */
    private static final byte[] OBJECT_ID_CMR = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 39");

    private AFPPaintMapDataResourceUtil()
    {
        // prevent instantiation.
    }

    /**
     * Nothing is rolled back: font map entries put by earlier groups stay in the context even when
     * a later group throws or resources turn out missing.
     */
    public static void processMapDataResource(MapDataResource MDR, AFPPaintContext pContext) throws IOException
    {
        MDR.validate();

        // Insertion-ordered set, so messages appear in the order first met and a resource missing
        // in two groups is reported only once.
        Set<String> missingResourceMessages = new LinkedHashSet<>();

        for (MapDataResource.MDRRepeatingGroup repeatingGroup : MDR.mRepeatingGroups)
        {
            handleRepeatingGroup(repeatingGroup, pContext, missingResourceMessages);
        }

        // Thrown only after every group has run, so one exception names all missing resources
        // rather than just the first.
        if (!missingResourceMessages.isEmpty())
        {
            throw new AFPResourceNotFoundException("Missing resources: " + missingResourceMessages.toString());
        }
    }

    private static void handleRepeatingGroup(MapDataResource.MDRRepeatingGroup repeatingGroup, AFPPaintContext pContext, Set<String> outMissingResourceMessages) throws IOException
    {
        // The external reference takes precedence. Groups with only an other-object reference are
        // skipped silently, and groups with neither reference are rejected.
        FQNTriplet.FQNValue dataObjectExternalResourceReference = repeatingGroup.mDataObjectExternalResourceReference;
        if (dataObjectExternalResourceReference != null)
        {
            handleDataObject(dataObjectExternalResourceReference, repeatingGroup, pContext, outMissingResourceMessages);
        }
        else if (repeatingGroup.mOtherObjectDataReference != null)
        {
            // ignore
        }
        else
        {
            throw newUnsupportedRepeatingGroupException(repeatingGroup);
        }
    }

    private static void handleDataObject(FQNTriplet.FQNValue externalResourceReference, MapDataResource.MDRRepeatingGroup repeatingGroup, AFPPaintContext pContext, Set<String> outMissingResourceMessages) throws IOException
    {
        // Only the font and secondary resource classes are handled; any other class ends
        // processing with an exception.
        ObjectClass objectClass = repeatingGroup.mObjectClassificationTriplet.mObjectClass;
        if (objectClass == ObjectClass.DATA_OBJECT_FONT)
        {
            handleDataObjectFont(externalResourceReference, repeatingGroup, pContext, outMissingResourceMessages);
        }
        else if (objectClass == ObjectClass.SECONDARY_RESOURCE)
        {
            handleSecondaryResource(externalResourceReference, repeatingGroup, pContext, outMissingResourceMessages);
        }
        else
        {
            throw newUnsupportedRepeatingGroupException(repeatingGroup);
        }
    }

    private static void handleDataObjectFont(FQNTriplet.FQNValue externalResourceReference, MapDataResource.MDRRepeatingGroup repeatingGroup, AFPPaintContext pContext, Set<String> outMissingResourceMessages) throws IOException
    {
        byte[] internalResourceReference = repeatingGroup.mDataObjectInternalResourceReference;
        // A font group without an internal reference has no local ID to map, so it is skipped
        // without error.
        if (internalResourceReference == null)
        {
            return;
        }

        // The local ID must be exactly one byte; zero or several bytes are treated as malformed
        // data.
        if (internalResourceReference.length != 1)
        {
            throw new AFPDataException(String.format("Invalid data object font internal resource reference: [%s]", HexDataUtil.bytesToHex(internalResourceReference, 16)));
        }
        int localID = ByteArrayUtil.getByte(internalResourceReference, 0);

        String fontName = externalResourceReference.getName();
        if (fontName == null)
        {
            throw new AFPDataException(String.format("Invalid data object font external resource reference: %s", externalResourceReference));
        }

        // The font is looked up by its external name as an object container. A found object that
        // is not a compiled container would fail this cast with a ClassCastException.
        AFPContainerCompiler.AFPCompiledContainer compiledContainer = (AFPContainerCompiler.AFPCompiledContainer) pContext.mResourceContext.getCompiledResource(fontName,
                                ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER);
        if (compiledContainer == null)
        {
            // Recorded instead of thrown so the remaining groups are still processed and reported.
            outMissingResourceMessages.add("data object font " + FormatUtil.formatString(fontName));
            return;
        }

        // The compiled container derives the font map value from this group. It is then stored
        // under the local ID that text drawing uses to select the font.
        AFPPaintFontMapValue fontMapValue = compiledContainer.onMapDataObjectFont(repeatingGroup, pContext);
        pContext.mFontMap.put(localID, fontMapValue);
    }

    private static void handleSecondaryResource(FQNTriplet.FQNValue externalResourceReference, MapDataResource.MDRRepeatingGroup repeatingGroup, AFPPaintContext pContext, Set<String> outMissingResourceMessages) throws IOException
    {
        if (Arrays.equals(repeatingGroup.mObjectClassificationTriplet.mRegisteredObjectID, OBJECT_ID_CMR))
        {
            handleColorManagementResource(externalResourceReference, repeatingGroup, pContext, outMissingResourceMessages);
        }
        else
        {
            throw newUnsupportedRepeatingGroupException(repeatingGroup);
        }
    }

    private static void handleColorManagementResource(FQNTriplet.FQNValue externalResourceReference, MapDataResource.MDRRepeatingGroup repeatingGroup, AFPPaintContext pContext, Set<String> outMissingResourceMessages) throws IOException
    {
        // Only existence is checked here; nothing about the color management resource is stored in
        // the context.
        String cmrName = externalResourceReference.getName();
        if (!pContext.mResourceContext.resourceExists(cmrName, ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER))
        {
            outMissingResourceMessages.add("color management resource " + FormatUtil.formatString(cmrName));
            return;
        }
    }

    private static AFPException newUnsupportedRepeatingGroupException(MapDataResource.MDRRepeatingGroup repeatingGroup)
    {
        // Each known detail is appended as a ", key = 'value'" pair. For example, a group with
        // only an object type name XYZ yields "Unsupported repeating group in Map Data Resource,
        // object type name = 'XYZ'".
        String details = "";
        if (repeatingGroup.mOtherObjectDataReference != null)
        {
            details += String.format(", resource = '%s'", repeatingGroup.mOtherObjectDataReference);
        }
        ObjectClassificationTriplet objectClassificationTriplet = repeatingGroup.mObjectClassificationTriplet;
        // The triplet is checked for null here so the message can still be built for any group
        // that lacks a classification.
        if (objectClassificationTriplet != null && objectClassificationTriplet.mObjectTypeName != null)
        {
            details += String.format(", object type name = '%s'", objectClassificationTriplet.mObjectTypeName);
        }
        return new AFPAssortedException("Unsupported repeating group in Map Data Resource" + details);
    }
}
