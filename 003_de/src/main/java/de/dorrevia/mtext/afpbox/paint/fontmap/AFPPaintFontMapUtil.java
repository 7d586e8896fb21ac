/*
 * Turns a parsed Map Coded Font structured field into a map from each repeating group's resource
 * local ID to the coded font and character rotation used for painting. processMapCodedFont
 * validates the field first. It then sends each group down one of three paths: a coded font name
 * reference resolved through a DefaultReferenceResolver and looked up in the
 * AFPPaintResourceContext, a GRID reference that is logged and skipped, or a character set and
 * code page pair looked up separately. The helpers write the names they cannot find into a shared
 * set instead of throwing. The remaining groups are therefore still tried, and the names collected
 * this way are reported together in one exception at the end.
 */
package de.dorrevia.mtext.afpbox.paint.fontmap;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotFoundException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver.ResourceExistenceCallback;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont.AFPPaintCodedFontSection;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet.FQNType;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet.FQNValue;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontHorizontalScaleFactorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AFPPaintFontMapUtil {
    private static final Log log = LogFactory.getLog(AFPPaintFontMapUtil.class);

    private AFPPaintFontMapUtil() {
        // no instances of this class
    }

    /**
     * Entries come out in input order because of the LinkedHashMap, and groups without a resource
     * local ID are ignored. A group whose font cannot be built is left out of the map, but if any
     * resource was reported missing the method throws AFPResourceNotFoundException after the loop
     * instead of returning a partial map.
     */
    public static Map<Integer, AFPPaintFontMapValue>  processMapCodedFont(final AbstractMapCodedFont mapCodedFont, final AFPPaintResourceContext context) throws IOException {
        mapCodedFont.validate();
        final Map<Integer, AFPPaintFontMapValue> result = new LinkedHashMap<>();
        // Insertion-ordered set, so a missing name reported by several groups appears once, in
        // first-seen order.
        final Set<String> missingResourceMessages = new LinkedHashSet<>();
        for (final MCFRepeatingGroup repeatingGroup : mapCodedFont.mRepeatingGroups) {
            if (repeatingGroup.mResourceLocalID != null) {
                AFPPaintCodedFont codedFont = null;
                if (repeatingGroup.mCodedFontNameReference != null) {
                    codedFont = processRepeatingGroupCodedFontReference(context, repeatingGroup, missingResourceMessages);
                }
                else if (repeatingGroup.mResourceObjectReference != null) {
                    // The GRID path adds no missing-resource message, so such a group is dropped
                    // from the map without causing the final exception.
                    log.warn("GRID font references are not supported.", new AFPAssortedException("GRID font references are not supported."));
                    continue;
                }
                else {
                    codedFont = processRepeatingGroupCharacterSetAndCodePage(repeatingGroup, context, missingResourceMessages);
                }
                // A null result means the helper has already recorded the missing names, so no
                // entry without a font is added.
                if (codedFont == null) {
                    continue;
                }
                final AFPRotation characterRotation = repeatingGroup.mCharacterRotation != null ? repeatingGroup.mCharacterRotation : AFPRotation.ROTATION_0;
                final AFPPaintFontMapValue fontMapItem = new AFPPaintFontMapValue(codedFont, characterRotation );
                // If two groups share a local ID, the later value replaces the earlier one, and
                // the key keeps its first position in the map's order.
                result.put(Integer.valueOf(repeatingGroup.mResourceLocalID), fontMapItem);
            }
        }
        if (!missingResourceMessages.isEmpty()) {
            throw new AFPResourceNotFoundException("Missing resources: " + missingResourceMessages.toString());
        }
        return result;
    }

    /**
     * There are two failure modes. If no candidate name exists, the reference is recorded as
     * missing and null is returned. If a candidate exists but the context returns no compiled
     * coded font for it, AFPResourceNotFoundException is thrown at once.
     */
    private static AFPPaintCodedFont processRepeatingGroupCodedFontReference(final AFPPaintResourceContext context, final MCFRepeatingGroup repeatingGroup,
            final Set<String> outMissingResourceMessages) throws IOException {
        final List<String> resolvedCodedFontReferences = resolveUndocumentedCodedFontSubstitution(context, repeatingGroup);
        if (resolvedCodedFontReferences.isEmpty()) {
            outMissingResourceMessages.add("coded font " + FormatUtil.formatString(repeatingGroup.mCodedFontNameReference));
            return null;
        }
        // When several candidates exist, the first one wins, so the resolver's order decides
        // precedence.
        final String selectedReference = resolvedCodedFontReferences.get(0);
        AFPPaintCodedFont codedFont = (AFPPaintCodedFont) context.getCompiledResource(selectedReference, ResourceObjectType.CODED_FONT);
        if (codedFont == null) {
            throw new AFPResourceNotFoundException(String.format("Missing coded font: %s", FormatUtil.formatString(repeatingGroup.mCodedFontNameReference)));
        }
        final FontDescriptorSpecificationTriplet fontDescriptorSpecificationTriplet = repeatingGroup.mFontDescriptorSpecificationTriplet;
        final FontHorizontalScaleFactorTriplet fontHorizontalScaleFactorTriplet = repeatingGroup.mFontHorizontalScaleFactorTriplet;
        // A new AFPPaintCodedFont is only constructed from the compiled one when a triplet is
        // present. Without either triplet, the context's object is returned unchanged.
        if (fontDescriptorSpecificationTriplet != null || fontHorizontalScaleFactorTriplet != null) {
            codedFont = new AFPPaintCodedFont(codedFont);
            for (final AFPPaintCodedFontSection section : codedFont.mSections.values()) {
                if (fontDescriptorSpecificationTriplet != null) {
                    section.mVerticalSize = fontDescriptorSpecificationTriplet.mHeight;
                    section.mHorizontalSize = fontDescriptorSpecificationTriplet.mWidth;
                    section.mHorizontalScale = null; // Font_Scale
                                                     // and Font_H_Size are
                                                     // mutually exclusive
                }
                // The order matters here. The scale triplet is applied after the descriptor
                // cleared the scale, so with both triplets (say height 120, width 80) the sections
                // end with sizes 120 and 80 and the triplet's scale. With only the descriptor, the
                // scale stays null.
                if (fontHorizontalScaleFactorTriplet != null) {
                    section.mHorizontalScale = fontHorizontalScaleFactorTriplet.mHorizontalScale;
                }
            }
            return codedFont;
        }
        return codedFont;
    }

    /*
     * Resolves the coded font name reference to the candidate names that exist as coded font resources.
     */
    private static List<String> resolveUndocumentedCodedFontSubstitution(final AFPPaintResourceContext context, final MCFRepeatingGroup repeatingGroup) throws IOException {
        // The callback is how the resolver tests each candidate: a name counts only if the context
        // reports it as an existing CODED_FONT resource.
        final DefaultReferenceResolver referenceResolver = new DefaultReferenceResolver(new ResourceExistenceCallback() {

            @Override
            public boolean resourceExists(final String name) throws IOException {
                return context.resourceExists(name, ResourceObjectType.CODED_FONT);
            }
        });
        // The raw name reference is wrapped in an FQN triplet of type coded font name reference,
        // because resolveFQN takes a triplet.
        final List<String> resolvedReferences = referenceResolver
                .resolveFQN(new FQNTriplet(FQNType.CODED_FONT_NAME_REFERENCE, FQNValue.newCharacterString(repeatingGroup.mCodedFontNameReference)));
        return resolvedReferences;
    }

    /**
     * Builds a coded font from a separately named character set and code page. A section number of
     * null or 0 is accepted; any other value throws AFPAssortedException at once instead of being
     * collected.
     */
    private static AFPPaintCodedFont processRepeatingGroupCharacterSetAndCodePage(final MCFRepeatingGroup repeatingGroup, final AFPPaintResourceContext context,
            final Set<String> outMissingResourceMessages) throws IOException {
        // A local list lets both lookups run first, so when the font and the code page are both
        // missing, both messages are added before null is returned.
        final List<String> missingResourceMessages = new ArrayList<>();
        if (repeatingGroup.mCodedFontSectionNumber != null && repeatingGroup.mCodedFontSectionNumber.intValue() != 0) {
            throw new AFPAssortedException("Error validating MCF repeating group: Only zero coded font section are supported for now.");
        }
        final String characterSetNameReference = repeatingGroup.mCharacterSetNameReference;
        final AFPPaintFont font = (AFPPaintFont) context.getCompiledResource(characterSetNameReference, ResourceObjectType.CHARACTER_SET);
        if (font == null) {
            missingResourceMessages.add("font " + FormatUtil.formatString(characterSetNameReference));
        }
        final String codePageNameReference = repeatingGroup.mCodePageNameReference;
        final AFPCodePage codePage = (AFPCodePage) context.getCompiledResource(codePageNameReference, ResourceObjectType.CODE_PAGE);
        if (codePage == null) {
            missingResourceMessages.add("code page " + FormatUtil.formatString(codePageNameReference));
        }
        if (!missingResourceMessages.isEmpty()) {
            outMissingResourceMessages.addAll(missingResourceMessages);
            return null;
        }
        // Each value stays null when its triplet is absent. Unlike the coded-font path, a
        // descriptor triplet does not clear the scale here, and all three values go to the
        // constructor.
        Integer verticalSize = null;
        Integer horizontalSize = null;
        Integer horizontalScale = null;
        final FontDescriptorSpecificationTriplet fontDescriptorSpecificationTriplet = repeatingGroup.mFontDescriptorSpecificationTriplet;
        if (fontDescriptorSpecificationTriplet != null) {
            verticalSize = fontDescriptorSpecificationTriplet.mHeight;
            horizontalSize = fontDescriptorSpecificationTriplet.mWidth;
        }
        final FontHorizontalScaleFactorTriplet fontHorizontalScaleFactorTriplet = repeatingGroup.mFontHorizontalScaleFactorTriplet;
        if (fontHorizontalScaleFactorTriplet != null) {
            horizontalScale = fontHorizontalScaleFactorTriplet.mHorizontalScale;
        }
        return new AFPPaintCodedFont(font, codePage, verticalSize, horizontalSize, horizontalScale);
    }
}
