/*
 * Wraps a target IFPainter and adjusts intermediate-format drawing calls on their way to it.
 * Groups and viewports opened at the outermost level get a page position translation, chosen by
 * page parity, prepended to their transform, and border flushing undoes that translation again.
 * Text can be queued in a LineMetricsCorrector, which receives the width, anchor and font set
 * beforehand and is flushed before group changes or unqueued text; fillRect decorations may be
 * absorbed by it as well. Hidden content is dropped unless showing it is configured, and when
 * hyperlinks are ignored the link's font color and its first following line or rectangle are
 * suppressed.
 */
package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.extensions.graf.MGrafImageObj;
import de.dorrevia.mtext.format.render.resource.SubstituteImageResourceMapper;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.List;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.Font;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;
import org.apache.xmlgraphics.image.loader.ImageContext;

public class CommonPainter extends StateAwarePainter
        implements IFTextWidthAwarePainter, IFPainterFeatureInfo, IFContentHidingPainter, IFPainterProtectedBlank, IFPainterProtectedTab
{
    /**
     * Page position offsets from the configuration; the Odd pair is used for even page indexes (0,
     * 2, ...) and the Even pair for odd indexes, see getPagePosTranslateInstance.
     */
    private final int                           mPageOffsetXOdd;
    private final int                           mPageOffsetYOdd;
    private final int                           mPageOffsetXEven;
    private final int                           mPageOffsetYEven;
    /**
     * Only the parity of this index matters here.
     */
    private int                                 mPageIndex;
    /**
     * Width for the next drawText; -1 means none is pending, and drawText resets it to -1 after
     * queuing one text.
     */
    private int                                 mTextWidth  = -1;
    private IFTextWidthAwarePainter.Anchor               mTextAnchor = IFTextWidthAwarePainter.Anchor.LEFT;
    private IFPainterFeatureInfo                mPainterFeatrueInfo;
    /**
     * Null is treated the same as true by isTargetFormatProducer.
     */
    private Boolean                             mTargetFormatProducer;
    /**
     * When true, applyOffset adds no page offset and flushBorders does not compensate for one.
     */
    private boolean                             mPreviewProducer = false;
    private SubstituteImageResourceMapper       mSubstituteImageMapper = null;
    private boolean                             mShowHidden;
    /**
     * Set by startHiddenContent and cleared by endHiddenContent; it is a flag, not a depth count.
     */
    private boolean                             mInsideHidingElements;
    /**
     * Non-null exactly while metrics correction is on, and isApplyMetricsCorrection tests only
     * this field.
     */
    private LineMetricsCorrector                mMetricsCorrector;
    private char                                mTextDecSep;
    private boolean                             mIgnoreHyperlinks;
    private boolean                             mIgnoreCombiningCharacters;
    /**
     * Nesting depth of hyperlink content; above zero means drawing is inside a link.
     */
    private int                                 mInHyperlink;
    /**
     * Set by drawText inside a link so that the next drawLine or fillRect is treated as the link
     * underline and dropped when hyperlinks are ignored.
     */
    private boolean                             mFirstLineAfterText;
    /**
     * Last non-null color given to setFont.
     */
    private Color                               mLastFontColor = Color.BLACK;
    /**
     * Color in effect for the last text drawn outside a link; link text is redrawn in it when
     * hyperlinks are ignored.
     */
    private Color                               mLastUsedFontColor = Color.BLACK;

    public CommonPainter(CommonDocumentHandler parent, CommonPainterConfig config,
            IFPainter painter, int pageIndex)
    {
        super(parent, painter);
        mPageOffsetXOdd = config.getPagePosXOdd();
        mPageOffsetYOdd = config.getPagePosYOdd();
        mPageOffsetXEven = config.getPagePosXEven();
        mPageOffsetYEven = config.getPagePosYEven();
        mPageIndex = pageIndex;
        setApplyMetricsCorrection(config.isApplyMetricsCorrection());
        mTargetFormatProducer = config.getTargetFormatProducer();
        mPreviewProducer = config.isPreviewProducer();
        mShowHidden = config.isShowHidden();
        // Registers this wrapper as the parent of the wrapped painter.
        if (painter instanceof AbstractIFPainter)
        {
            ((AbstractIFPainter)painter).setParentPainter(this);
        }
        mIgnoreHyperlinks = painter.isIgnoreHyperlinks();
        // Evaluated once, while mPainterFeatrueInfo is still null, so the superclass answer is
        // used; a later setPainterFeatrueInfo does not change this value.
        mIgnoreCombiningCharacters = isUnsupportedFeature(Feature.COMBINING_CHARACTER_POSITIONING);
    }

    private void setApplyMetricsCorrection(boolean applyMetricsCorrection)
    {
        if (applyMetricsCorrection)
        {
            if (mMetricsCorrector == null)
            {
                mMetricsCorrector = new LineMetricsCorrector(this);
            }
        }
        else
        {
            mMetricsCorrector = null;
        }
    }

    private boolean isApplyMetricsCorrection()
    {
        if (mMetricsCorrector != null)
        {
            return true;
        }
        return false;
    }

    /**
     * An even page index (0, 2, ...) selects the Odd offsets and an odd index the Even ones; for
     * example index 0 with left-odd 10 and top-odd 20 gives translate(10, 20).
     */
    private AffineTransform getPagePosTranslateInstance()
    {
        AffineTransform transform = null;
        if (mPageIndex%2 == 0)
        {
            transform = AffineTransform.getTranslateInstance(
                    mPageOffsetXOdd, mPageOffsetYOdd);
        }
        else
        {
            transform = AffineTransform.getTranslateInstance(
                    mPageOffsetXEven, mPageOffsetYEven);
        }
        return transform;
    }

    /**
     * Only the outermost level outside preview mode gets the page offset, merged into the first
     * transform, while every call raises mLevel by one for the group or viewport being started.
     * Example: offset (10, 20) and transforms[0] = translate(5, 5) give translate(15, 25) as the
     * first element with the rest unchanged; an empty array becomes just the offset.
     */
    private AffineTransform[] applyOffset(AffineTransform ... transforms)
    {
        if (mLevel == 0 && !mPreviewProducer)
        {
            AffineTransform translate = getPagePosTranslateInstance();
            if (transforms.length > 0)
            {
                // concatenate applies transforms[0] first and the offset after it, so the offset
                // shifts the whole group in page space.
                translate.concatenate(transforms[0]);
                // A new array is built so the caller's array is left unchanged.
                AffineTransform[] result = new AffineTransform[transforms.length];
                result[0] = translate;
                for (int i = 1; i < transforms.length; i++)
                {
                    result[i] = transforms[i];
                }
                transforms = result;
            }
            else
            {
                transforms = new AffineTransform[] { translate };
            }
        }
        mLevel++;
        return transforms;
    }

    /**
     * With correction on and a positive width, the wrapped painter is not told yet; the values
     * wait for the next drawText, which hands them to the corrector.
     */
    public void setTextWidth(int width, Anchor anchor, char decsep)
    {
        mTextWidth = width;
        mTextAnchor = anchor;
        mTextDecSep = decsep;
        if (!isApplyMetricsCorrection() || mTextWidth <= 0)
        {
            delegateSetTextWidth(width, anchor, decsep);
        }
    }

    public void delegateSetTextWidth(int width, Anchor anchor, char decsep)
    {
        super.setTextWidth(width, anchor, decsep);
    }

    public void startGroup(AffineTransform[] transforms) throws IFException
    {
        // Queued text must be emitted before the transform changes, or it would end up inside the
        // new group.
        flushPendingRequests();
        transforms = applyOffset(transforms);
        super.startGroup(transforms);
    }

    public void startGroup(AffineTransform transform) throws IFException
    {
        flushPendingRequests();
        transform = applyOffset(transform)[0];
        super.startGroup(transform);
    }

    /**
     * After flushing, the corrector is replaced by a fresh one, so font info given to it by
     * setFont does not carry over.
     */
    protected void flushPendingRequests() throws IFException
    {
        if (mMetricsCorrector != null && mMetricsCorrector.hasPendingRequests())
        {
            mMetricsCorrector.flushPendingRequests();
            mMetricsCorrector = new LineMetricsCorrector(this);
        }
    }

    public void endGroup() throws IFException
    {
        // Queued text belongs to the group being closed, so it is emitted first.
        flushPendingRequests();
        super.endGroup();
    }

    public void startViewport(AffineTransform[] transforms, Dimension size, Rectangle clipRect)
            throws IFException
    {
        transforms = applyOffset(transforms);
        super.startViewport(transforms, size, clipRect);
    }

    public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect)
            throws IFException
    {
        transform = applyOffset(transform)[0];
        super.startViewport(transform, size, clipRect);
    }

    private boolean canShowHiddenElements()
    {
        if (!mShowHidden && mInsideHidingElements)
        {
            return false;
        }
        return true;
    }
    
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
            throws IFException
    {
        if (!canShowHiddenElements())
        {
            return;
        }
        
        // Checked after the hidden test, so hidden text is dropped whatever its size.
        if (mState.getFontSize() == 0)
        {
            // Text without a font size is not drawn.
            return;
        }
        // Inside a link with hyperlinks ignored, the text gets the color used before the link, and
        // the next line or rectangle is marked as its underline.
        if (mInHyperlink > 0)
        {
            if (isIgnoreHyperlinks())
            {
                setFont(null, null, null, null, null, mLastUsedFontColor);
            }
            mFirstLineAfterText = true;
        }
        else
        {
            // Outside links, remember the color in effect so link text can fall back to it.
            mLastUsedFontColor = mLastFontColor;
        }
        // A width of 0 still queues the text here, although setTextWidth already passed a width of
        // 0 straight on.
        boolean applyCorrection = isApplyMetricsCorrection() && mTextWidth >= 0;
        if (applyCorrection)
        {
            mMetricsCorrector.addDrawTextRequest(
                    text, x, y, letterSpacing, wordSpacing, dx, applyCorrection, mTextAnchor, mTextWidth, mTextDecSep, getHyperlink());
            // The width and anchor apply to one text only.
            mTextWidth = -1;
            mTextAnchor = Anchor.LEFT;
        }
        else
        {
            // Directly drawn text must follow any queued text, and a missing width (-1) also
            // switches correction off, so later text goes straight to the painter.
            if (isApplyMetricsCorrection())
            {
                mMetricsCorrector.flushPendingRequests();
                if (mTextWidth == -1)
                {
                    setApplyMetricsCorrection(false);
                }
            }
            delegateDrawText(x, y, letterSpacing, wordSpacing, dx, text);
        }
    }

    /**
     * Starts link content on each non-caching painter that supports links, without changing the
     * link depth counted by startHyperlinkContent.
     */
    public void delegateStartHyperlinkContent(Hyperlink hyperlink) throws IFException
    {
        for (IFPainter painter : getNoncachingPainters())
        {
            if (painter instanceof IFHyperlinkPainter)
            {
                ((IFHyperlinkPainter) painter).startHyperlinkContent(hyperlink);
            }
        }
    }

    public void delegateEndHyperlinkContent() throws IFException
    {
        for (IFPainter painter : getNoncachingPainters())
        {
            if (painter instanceof IFHyperlinkPainter)
            {
                ((IFHyperlinkPainter) painter).endHyperlinkContent();
            }
        }
    }

    /**
     * When combining characters are supported, the producer is the target format and a font is
     * set, ComposedGlyphHelper splits the text into chunks with their own positions and spacing,
     * and each chunk is drawn with its position rounded to whole units. If the helper returns
     * null, the text is drawn unchanged in one call.
     */
    public void delegateDrawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
            throws IFException
    {
        Font currentFont = getCurrentFontInstance();
        if (!mIgnoreCombiningCharacters && isTargetFormatProducer() && currentFont != null)
        {
            FOUserAgent agent = getUserAgent();
            boolean doCharsCheck = agent.isMissingCharsCheckEnabled();
            Character replacement = agent.getReplacementCharacter();
            ComposedGlyphHelper.StringTextChunk original = new ComposedGlyphHelper.StringTextChunk(
                    text, x, y, letterSpacing, wordSpacing, dx);
            List<ComposedGlyphHelper.TextChunk> chunks = ComposedGlyphHelper.drawText(
                    currentFont, original, replacement, doCharsCheck, new FontInfoContainer());
            if (chunks != null)
            {
                for (ComposedGlyphHelper.TextChunk chunk : chunks)
                {
                    // Each chunk is cast to StringTextChunk, so for string input the helper is
                    // expected to return only that kind.
                    ComposedGlyphHelper.StringTextChunk stringChunk = (ComposedGlyphHelper.StringTextChunk) chunk;
                    super.drawText(
                            Math.round(stringChunk.getPositionX()),
                            Math.round(stringChunk.getPositionY()),
                            stringChunk.getLetterSpacing(),
                            stringChunk.getWordSpacing(),
                            stringChunk.getDX(),
                            stringChunk.getText());
                }
                return;
            }
        }
        super.drawText(x, y, letterSpacing, wordSpacing, dx, text);
    }

    /**
     * A feature-info object set through setPainterFeatrueInfo takes precedence over the superclass
     * answer.
     */
    public boolean isUnsupportedFeature(Feature feature)
    {
        if (mPainterFeatrueInfo != null)
        {
            return mPainterFeatrueInfo.isUnsupportedFeature(feature);
        }
        return super.isUnsupportedFeature(feature);
    }

    public boolean isUnsupportedFeature(Feature feature, Object obj)
    {
        if (mPainterFeatrueInfo != null)
        {
            return mPainterFeatrueInfo.isUnsupportedFeature(feature, obj);
        }
        return super.isUnsupportedFeature(feature, obj);
    }

    public void setPainterFeatrueInfo(IFPainterFeatureInfo painterFeatrueInfo)
    {
        mPainterFeatrueInfo = painterFeatrueInfo;
    }

    public void setFont(String family, String style, Integer weight, String variant, Integer size,
            Color color) throws IFException
    {
        // Remembered for drawText's link handling; a null color keeps the previous one.
        if (color != null)
        {
            mLastFontColor = color;
        }
        // With correction on, the corrector gets the font info for queued text and doSetFont is
        // called instead of the plain pass-through.
        if (isApplyMetricsCorrection())
        {
            mMetricsCorrector.setDrawTextFontInfo(family, style, weight, variant, size, color);
            doSetFont(family, style, weight, variant, size, color);
        }
        else
        {
            delegateSetFont(family, style, weight, variant, size, color);
        }
    }

    public void delegateSetFont(String family, String style, Integer weight, String variant, Integer size,
            Color color) throws IFException
    {
        super.setFont(family, style, weight, variant, size, color);
    }

    public void drawImage(Object obj, Rectangle rectangle) throws IFException
    {
        // Works on a copy so that shifting for aligned images leaves the caller's rectangle
        // unchanged.
        Rectangle rect = new Rectangle(rectangle);
        if (canShowHiddenElements())
        {
            Point mgrafTopLeft = null;
            if (isTargetFormatProducer())
            {
                if (obj instanceof MGrafImageObj)
                {
                    MGrafImageObj mgraf = (MGrafImageObj)obj;
                                        
                    mgraf.setContext(mParent.getContext());
                    ImageContext context = getFactory().getImageManager().getImageContext();
                    if (context instanceof FOPFactoryHolder.FormatterImageContext)
                    {
                        mgraf.setFontManager(((FOPFactoryHolder.FormatterImageContext)context).getFontManager());
                    }

                    boolean needMGrafSizeCompatibility = ((CommonDocumentHandler)mParent).needMGrafSizeCompatibility();
                    mgraf.setNeedCompatibleSize(needMGrafSizeCompatibility);
                    mgraf.setBounds(rect);
                    // Applies when no transform has been pushed or size compatibility is off; the
                    // image is then drawn inside a group translated to its view position.
                    if (mLastPushedTransform == null || !needMGrafSizeCompatibility)
                    {
                        // Position the image at the top left corner of its view.
                        mgrafTopLeft = new Point(mgraf.getView().getPosX(), mgraf.getView().getPosY());
                    }
                }
                else if (obj instanceof AlignedImageObject)
                {
                    ImageContext context = getFactory().getImageManager().getImageContext();
                    // Assumes the image context is a FormatterImageContext whenever an
                    // AlignedImageObject is drawn.
                    FOPFactoryHolder.FormatterImageContext formatterImageContext = (FOPFactoryHolder.FormatterImageContext)context;
                    Rectangle shiftedRect = ((AlignedImageObject)obj).getBounds(
                            formatterImageContext.getFontManager(), formatterImageContext.getBitmapFontInfo());
                    // Only the offset of the computed bounds is used: a rect at (100, 200) with
                    // bounds at (5, -3) is drawn at (105, 197), size unchanged.
                    rect.x += shiftedRect.x;
                    rect.y += shiftedRect.y;
                }
            }
            if (mgrafTopLeft != null)
            {
                // Goes through this class's startGroup, so queued text is flushed and at the
                // outermost level the page offset is added.
                startGroup(AffineTransform.getTranslateInstance(mgrafTopLeft.getX(), mgrafTopLeft.getY()));
            }
            super.drawImage(obj, rect);
            if (mgrafTopLeft != null)
            {
                endGroup();
            }
        }
    }

    private FopFactory getFactory()
    {
        return getUserAgent().getFactory();
    }

    private FOUserAgent getUserAgent()
    {
        return mParent.getContext().getUserAgent();
    }

    public void drawImage(String uri, Rectangle rect) throws IFException
    {
        if (canShowHiddenElements())
        {
            // A mapper hit replaces the URI with the mapped name followed by its options part;
            // without a hit the original URI is kept.
            if (mSubstituteImageMapper != null)
            {
                String imageSubstituteName = createImageSubstituteName(uri);
                if (imageSubstituteName != null)
                {
                    uri = imageSubstituteName;
                }
            }
            super.drawImage(uri, rect);
        }
    }

    public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
            throws IFException
    {
        if (canShowHiddenElements())
        {
            // The first line after link text is dropped when hyperlinks are ignored.
            if (checkIgnoredHyperlinkUnderline())
            {
                return;
            }
            super.drawLine(start, end, width, color, style);
        }
    }

    public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after, BorderProps start,
            BorderProps end) throws IFException
    {
        if (canShowHiddenElements())
        {
            super.drawBorderRect(rect, before, after, start, end);
        }
    }

    private boolean isTargetFormatProducer()
    {
        boolean isTagetFormatProducer = mTargetFormatProducer == null || mTargetFormatProducer;
        return isTagetFormatProducer;
    }

    public void fillRect(Rectangle rect, Paint fill) throws IFException
    {
        if (canShowHiddenElements())
        {
            if (checkIgnoredHyperlinkUnderline())
            {
                return;
            }
            // The corrector may take the rectangle as decoration of queued text; only if it
            // declines is the rectangle filled now.
            if (mMetricsCorrector != null)
            {
                if (!mMetricsCorrector.appendTextDecoration(rect, fill))
                {
                    delegateFillRect(rect, fill);
                }
            }
            else
            {
                delegateFillRect(rect, fill);
            }
        }
    }

    /**
     * Returns true only for the first drawLine or fillRect after text inside a link while
     * hyperlinks are ignored; every call clears the marker, so later lines and rectangles are
     * drawn.
     */
    private boolean checkIgnoredHyperlinkUnderline()
    {
        if (mInHyperlink > 0 && mFirstLineAfterText)
        {
            mFirstLineAfterText = false;
            if (isIgnoreHyperlinks())
            {
                return true;
            }
        }
        mFirstLineAfterText = false;
        return false;
    }

    public void delegateFillRect(Rectangle rect, Paint fill) throws IFException
    {
        super.fillRect(rect, fill);
    }

    public void startHiddenContent() throws IFException
    {
        mInsideHidingElements = true;
        super.startHiddenContent();
    }

    public void endHiddenContent() throws IFException
    {
        mInsideHidingElements = false;
        super.endHiddenContent();
    }
    
    public void setSubstituteImageMapper(SubstituteImageResourceMapper substituteImageMapper)
    {
        mSubstituteImageMapper = substituteImageMapper;
    }

    private String createImageSubstituteName(String imageUri)
    {
        AbstractResourceMapper.ResourceSetupSearchResult resourceSetup = mSubstituteImageMapper.getResourceSetup(imageUri);
        // Null when the mapper has no setup for the URI.
        return resourceSetup == null ? null : (resourceSetup.getMappedName()+resourceSetup.getOptionsPart());
    }

    public String getStructurePointer()
    {
        return mParent.getContext().getStructurePointer();
    }

    public void setStructurePointer(String structurePointer)
    {
        mParent.getContext().setStructurePointer(structurePointer);
    }

    public boolean isIgnoreHyperlinks()
    {
        return mIgnoreHyperlinks;
    }

    public void startHyperlinkContent(Hyperlink hyperlink) throws IFException
    {
        // Counting depth keeps mInHyperlink above zero until the outermost link ends; the marker
        // is cleared so only text drawn inside this link sets it.
        mInHyperlink++;
        mFirstLineAfterText = false;
        super.startHyperlinkContent(hyperlink);
    }

    public void endHyperlinkContent() throws IFException
    {
        mInHyperlink--;
        super.endHyperlinkContent();
    }

    /**
     * Inside a group outside preview mode the borders are drawn in a group with the inverse page
     * offset, for example (-10, -20) for an offset of (10, 20), cancelling the translation added
     * by applyOffset.
     */
    public void flushBorders() throws IFException
    {
        if (mPreviewProducer || mLevel <= 0)
        {
            super.flushBorders();            
        }
        else
        {
            // Undo the page position offset while flushing the borders.
            AffineTransform tr = getPagePosTranslateInstance();
            try
            {
                // A pure translation always has an inverse, so the catch is not reached.
                tr = tr.createInverse();
            }
            catch (NoninvertibleTransformException e)
            {
                // can not happen
            }
            // Raised as in applyOffset, because super.startGroup is called directly here.
            mLevel++;
            super.startGroup(tr);
            try
            {
                super.flushBorders();
            }
            finally
            {
                // The group is closed even if flushing throws.
                super.endGroup();
            }
        }
    }
}
