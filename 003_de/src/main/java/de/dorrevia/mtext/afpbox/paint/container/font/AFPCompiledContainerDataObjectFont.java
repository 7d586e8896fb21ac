/*
 * Lets a parsed paint font act as an object container that can be mapped as a data object font but
 * has no pages to include. onMapDataObjectFont reads the font descriptor triplet from a Map Data
 * Resource repeating group and picks a code page through makeCodePage. It then combines the font,
 * code page, vertical size and horizontal scale into a coded font, paired with the character
 * rotation as the font map value.
 */
package de.dorrevia.mtext.afpbox.paint.container.font;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotFoundException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCharsetCodePages;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Compiled data object font container.
 */
public final class AFPCompiledContainerDataObjectFont extends AFPContainerCompiler.AbstractAFPCompiledContainer
{
    /**
     * Shared by every mapping; each call to onMapDataObjectFont wraps this same font with its own
     * code page and size.
     */
    public final AFPPaintFont mAFPPaintFont;

    public AFPCompiledContainerDataObjectFont(AFPPaintFont AFPPaintFont)
    {
        mAFPPaintFont = AFPPaintFont;
    }

    @Override
    public int getNumPages(AFPPaintContext paintContext) throws IOException
    {
        // A font has no pages, so callers that loop over pages do nothing, and
        // makeDefaultIncludeObject below throws instead.
        return 0;
    }

    @Override
    public IncludeObject makeDefaultIncludeObject(String containerName, int pageIndex,
            AFPPaintContext paintContext)
    {
        throw new IllegalStateException("Data object font contains no pages.");
    }

    @Override
    public AFPPaintFontMapValue onMapDataObjectFont(
            MapDataResource.MDRRepeatingGroup mdrRepeatingGroup, AFPPaintContext paintContext)
            throws IOException
    {
        // The descriptor supplies size, scale and rotation, so mapping cannot go on without it.
        DataObjectFontDescriptorTriplet dataObjectFontDescriptorTriplet =
                mdrRepeatingGroup.mDataObjectFontDescriptorTriplet;

        if (dataObjectFontDescriptorTriplet == null)
        {
            throw new AFPDataException("Missing Data Object Font Descriptor Triplet.");
        }

        // The code page is resolved before the coded font is built, so a missing code page
        // resource aborts mapping with an exception.
        AFPCodePage codePage = makeCodePage(mdrRepeatingGroup, paintContext);

        Integer verticalFontSize = dataObjectFontDescriptorTriplet.mVerticalFontSize;
        Integer horizontalScaleFactor = dataObjectFontDescriptorTriplet.mHorizontalScaleFactor;

        // Size and scale are boxed Integers handed on unchanged with no default applied here; the
        // fourth argument is always null.
        AFPPaintCodedFont codedFont = new AFPPaintCodedFont(mAFPPaintFont, codePage,
                verticalFontSize, null, horizontalScaleFactor);

        AFPRotation characterRotation = dataObjectFontDescriptorTriplet.mCharacterRotation;

        return new AFPPaintFontMapValue(codedFont, characterRotation);
    }

    /**
     * Picks the code page by a fixed order, and the first source present wins. For example, a
     * group with both a CGCSGID triplet and a code page name reference uses the triplet's charset
     * and never looks up the name.
     */
    private AFPCodePage makeCodePage(
            MapDataResource.MDRRepeatingGroup mdrRepeatingGroup, AFPPaintContext paintContext)
            throws AFPException, IOException, AFPAssortedException
    {
        if (mdrRepeatingGroup.mFontCGCSGIDTriplet != null)
        {
            return AFPCharsetCodePages.forCharset(
                    mdrRepeatingGroup.mFontCGCSGIDTriplet.mCharset);
        }

        if (mdrRepeatingGroup.mCodePageNameReference != null)
        {
            // The name is resolved as a compiled CODE_PAGE resource from the paint context's
            // resource context, and the result is cast to AFPCodePage.
            AFPCodePage result = (AFPCodePage)paintContext.mResourceContext.getCompiledResource(
                    mdrRepeatingGroup.mCodePageNameReference,
                    ResourceObjectTypeTriplet.ResourceObjectType.CODE_PAGE);

            // A name that resolves to nothing is an error, not a reason to fall through to the
            // encoding scheme or the default.
            if (result == null)
            {
                throw new AFPResourceNotFoundException(
                        String.format("Missing code page: %s",
                                FormatUtil.formatString(mdrRepeatingGroup.mCodePageNameReference)));
            }

            return result;
        }

        // Only an encoding scheme that names user-data encoding counts; a triplet without it falls
        // through to the default.
        if (mdrRepeatingGroup.mEncodingSchemeIDTriplet != null &&
                (mdrRepeatingGroup.mEncodingSchemeIDTriplet.mEncodingSchemeForUserData != null))
        {
            Charset charset =
                    mdrRepeatingGroup.mEncodingSchemeIDTriplet.mEncodingSchemeForUserData.mCharset;

            return AFPCharsetCodePages.forCharset(charset);
        }

        // With none of the three sources present, text is decoded as UTF-16 big-endian.
        return AFPCharsetCodePages.forCharset(AFPCharsets.UTF_16_BE);
    }
}
