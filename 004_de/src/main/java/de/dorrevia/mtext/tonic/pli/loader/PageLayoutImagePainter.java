/*
 * Renders a page layout image onto a Graphics2D as a diagnostic overlay. Dotted lines extend each
 * region's edges across the page, solid boxes outline the regions under their own rotation, and
 * dotted guidelines cross the page. Labelled boxes then show region names and the position of each
 * line in the configured unit. doPaint draws in a fixed order so that labels end up on top of
 * lines. Positions are in millipoints and are converted to device units through the inherited
 * scale methods. Line positions are collected without duplicates, sorted and spread apart, and the
 * labels for vertical lines go into the first free vertical band that is found.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.pli.Region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.fop.fonts.FontInfo;

public class PageLayoutImagePainter
    extends AbstractPageLayoutImagePainter
{
    /** For the labels, the unit can be set. */
    private UnitValue.Unit mLabelUnit;

    /**
     * Constructs an instance.
     *
     * @param fontInfo the font info is needed to build fonts
     * @param image the image to print
     */
    public PageLayoutImagePainter(final FontInfo fontInfo, final PageLayoutImage image)
    {
        super(fontInfo, image);
    }

    @Override
    void doPaint(final Graphics2D g2d)
        throws IOException
    {
        final PageLayoutImageConfiguration config = mImage.getConfiguration();
        // Kept in the field because valueToString reads it later during this paint; it is set
        // before the early return, so it reflects the current configuration on every call.
        mLabelUnit = config.getLabelUnit();

        // With both region and guideline output switched off nothing is drawn, not even labels.
        if (!config.isPrintRegions() && !config.isPrintGuidelines())
        {
            return;
        }

        final List<Region> regions = mImage.getRegions();

        // Region name labels use a 10pt plain font (10000 mpt); line labels switch to 9pt further
        // down.
        Font font = buildFont(config.getFontName(), new FontStyleValue(Font.PLAIN), UnitValue.fromMpt(10000));
        g2d.setFont(font);

        // The second argument of each convertColor call is the default colour: blue lines, with
        // white text on a blue background for region labels.
        final Color regionLineColor = convertColor(config.getRegionLineColor(), Color.BLUE);
        final Color regionLabelColor = convertColor(config.getRegionLabelColor(), Color.WHITE);
        final Color regionLabelBackground = convertColor(config.getRegionLabelBackground(), Color.BLUE);

        g2d.setColor(regionLineColor);

        // mpt pattern of dots: 1pt on, 4pt off
        final float[] dotsize = {scaleXf(1000), scaleXf(4000)};
        // The dash lengths are scaled horizontally while the line width is scaled vertically; this
        // dotted stroke is reused for the guidelines below.
        final Stroke dots = new BasicStroke(scaleYf(1000), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
            1.0f, dotsize, 0.0f);
        g2d.setStroke(dots);

        // Each region contributes four full-length lines: its min and max Y spanning the whole
        // width, and its min and max X spanning the whole height.
        if (config.isPrintRegions())
        {
            // Draw region lines (as dotted lines)
            for (final Region region : regions)
            {
                // Horizontal lines
                drawLine(g2d, 0, region.getMinY(), mImage.getWidth(), region.getMinY());
                drawLine(g2d, 0, region.getMaxY(), mImage.getWidth(), region.getMaxY());
                // Vertical lines
                drawLine(g2d, region.getMinX(), 0, region.getMinX(), mImage.getHeight());
                drawLine(g2d, region.getMaxX(), 0, region.getMaxX(), mImage.getHeight());
            }
        }

        final Stroke solid = new BasicStroke(scaleYf(1000));
        g2d.setStroke(solid);

        if (config.isPrintRegions())
        {
            // Draw region boundaries (as solid lines)
            for (final Region region : regions)
            {
                final Rectangle2D rect = new Rectangle2D.Double(
                    scaleXd(region.getLeft()), scaleYd(region.getTop()),
                    scaleXd(region.getWidth()), scaleYd(region.getHeight()));
                // The outline is built unrotated at the region's left/top, then drawn under a
                // rotation about that corner, and the rotation is undone so the next region starts
                // from the same transform.
                rotateCanvas(g2d, region, false);
                g2d.draw(rect);
                rotateCanvas(g2d, region, true);
            }
        }

        // Positions are gathered per axis; the string set rejects a position whose formatted text
        // already occurs, and the list keeps the values for sorting and placement.
        final Set<String> vlineLabels = new LinkedHashSet<>();
        final List<UnitValue> vlineLabelList = new ArrayList<>();
        final Set<String> hlineLabels = new LinkedHashSet<>();
        final List<UnitValue> hlineLabelList = new ArrayList<>();

        g2d.setColor(convertColor(config.getGuideLineColor(), Color.RED));
        g2d.setStroke(dots);
        if (config.isPrintGuidelines())
        {
            for (final Guideline gl : mImage.getGuidelines())
            {
                // A guideline that reports itself as horizontal is drawn at constant x across the
                // full height and is labelled among the vertical-line labels; the other kind is
                // drawn at constant y across the width.
                if (gl.isHorizontal())
                {
                    drawLine(g2d, gl.getPosition(), 0, gl.getPosition(), mImage.getHeight());
                    addLabelValue(vlineLabels, vlineLabelList, gl.getPosition());
                }
                else
                {
                    drawLine(g2d, 0, gl.getPosition(), mImage.getWidth(), gl.getPosition());
                    addLabelValue(hlineLabels, hlineLabelList, gl.getPosition());
                }
            }
        }

        // Bounds of the drawn region labels, in mpt, later treated as obstacles when choosing
        // where vertical-line labels go.
        final List<Rectangle2D> regionLabels = new ArrayList<>();
        // Anti-aliased font render context with fractional metrics
        final FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        if (config.isPrintRegions())
        {
            for (final Region region : regions)
            {
                rotateCanvas(g2d, region, false);
                // The name is drawn top-aligned at the region's left/top under the region's
                // rotation, with 1pt vertical padding, 1pt vertical margin and no horizontal
                // margin.
                final Shape shape = drawLabel(g2d, font, regionLabelColor, regionLabelBackground, frc,
                    10000, 1000, 0, 1000, region.getName(),
                    region.getLeft(), region.getTop(), false, true);
                // Convert the label bounds back to mpt and rotate them like the region
                final Rectangle2D b = shape.getBounds2D();
                final Rectangle2D bs = new Rectangle2D.Double(invScaleXd(b.getX()), invScaleYd(b.getY()),
                    invScaleXd(b.getWidth()), invScaleYd(b.getHeight()));
                // For quarter turns width and height swap, and the box is shifted by its extent so
                // it approximates where the rotated label lies around the region corner; for
                // CCW_180 both extents are subtracted.
                switch (region.getRotation())
                {
                    case NONE:
                        regionLabels.add(bs);
                        break;
                    case CCW_90:
                        regionLabels.add(new Rectangle2D.Double(bs.getX(), bs.getY() - bs.getWidth(),
                            bs.getHeight(), bs.getWidth()));
                        break;
                    case CCW_180:
                        regionLabels.add(new Rectangle2D.Double(bs.getX() - bs.getWidth(), bs.getY() - bs.getHeight(),
                            bs.getWidth(), bs.getHeight()));
                        break;
                    case CCW_270:
                        regionLabels.add(new Rectangle2D.Double(bs.getX() - bs.getHeight(), bs.getY(),
                            bs.getHeight(), bs.getWidth()));
                        break;
                }
                rotateCanvas(g2d, region, true);
                // Every region edge is labelled on its axis, after the guideline positions.
                addLabelValue(vlineLabels, vlineLabelList, region.getMinX());
                addLabelValue(vlineLabels, vlineLabelList, region.getMaxX());
                addLabelValue(hlineLabels, hlineLabelList, region.getMinY());
                addLabelValue(hlineLabels, hlineLabelList, region.getMaxY());
            }
        }

        font = buildFont(config.getFontName(), new FontStyleValue(Font.PLAIN), UnitValue.fromMpt(9000));
        g2d.setFont(font);

        // Print line labels
        final int hplace = mImage.getWidth();
        Collections.sort(hlineLabelList);
        // Sorting first is required because shiftLabelsToAvoidOverlap compares each position only
        // with its neighbours in list order.
        final List<Integer> vpos = shiftLabelsToAvoidOverlap(hlineLabelList, mImage.getHeight());
        int maxHLineLabelWidth = 0;
        for (int i = 0; i < hlineLabelList.size(); i++)
        {
            final UnitValue v = hlineLabelList.get(i);
            final String label = valueToString(v);
            final RoundRectangle2D r = drawLabel(g2d, font, Color.BLACK, Color.WHITE, frc, 2000, 1000, 2000, 2000,
                label, hplace, vpos.get(i), true, false);
            // The widest horizontal-line label, converted back to mpt, decides below whether the
            // two label rows could collide.
            maxHLineLabelWidth = Math.max((int)invScaleXd(r.getWidth()), maxHLineLabelWidth);
        }
        Collections.sort(vlineLabelList);
        final List<Integer> hpos = shiftLabelsToAvoidOverlap(vlineLabelList, mImage.getWidth());

        // After this quarter turn, drawing at (x, -h) lands at page position (h, x), so the first
        // coordinate passed below acts as the vertical placement and the negated hpos as the
        // horizontal one.
        g2d.rotate(Math.PI / 2);
        int maxVLineLabelWidth = 0;
        int maxVLineLabelHPos = 0;
        for (int i = 0; i < vlineLabelList.size(); i++)
        {
            final UnitValue v = vlineLabelList.get(i);
            final String label = valueToString(v);
            // The boxes are only measured here because the band they go into is not yet known;
            // under the rotation their width runs along the page's y axis, hence invScaleYd.
            final RoundRectangle2D r = computeLabelRectangle(g2d, font, Color.BLACK, Color.WHITE, frc, 2000, 1000, 2000, 2000,
                label, 10_000, -hpos.get(i), false, false);
            maxVLineLabelWidth = Math.max((int)invScaleYd(r.getWidth()), maxVLineLabelWidth);
            maxVLineLabelHPos = Math.max(maxVLineLabelHPos, hpos.get(i));
        }

        // If the rightmost vertical-line label plus the widest horizontal-line label plus 6pt
        // exceeds the page width, the horizontal-line positions become obstacles; e.g. 560000 +
        // 30000 + 6000 = 596000 > 595000 gives true.
        final boolean noSpaceAtPageTop = maxVLineLabelHPos + maxHLineLabelWidth + 6000 > mImage.getWidth();

        final int vplace = findSpaceForVLineLabels(
            noSpaceAtPageTop ? hlineLabelList : Collections.emptyList(),
            regionLabels,
            maxVLineLabelWidth);
        for (int i = 0; i < vlineLabelList.size(); i++)
        {
            final UnitValue v = vlineLabelList.get(i);
            final String label = valueToString(v);
            // All vertical-line labels share the one band found, each at its shifted horizontal
            // position.
            drawLabel(g2d, font, Color.BLACK, Color.WHITE, frc, 2000, 1000, 2000, 2000,
                label, vplace, -hpos.get(i),  false, false);
        }
    }

    /** Returns a list of mpt positions, parallel to the given hlineLabelList, in which labels closer
     * than 10pt to their predecessor are shifted apart and labels within 5pt of a page edge are
     * moved inward where the neighbouring label leaves room.
     *
     * @param hlineLabelList list with UnitValue objects sorted by the mpt value
     * @param pageEdge page edge position in millipoints
     * @return list with integer values mptPos
     */
    private List<Integer> shiftLabelsToAvoidOverlap(final List<UnitValue> hlineLabelList, final int pageEdge)
    {
        // Fill a list with the mpt values of the positions
        final List<Integer> vpos = new ArrayList<>(hlineLabelList.size());
        for (final UnitValue v : hlineLabelList)
        {
            vpos.add(v.getMpt());
        }

        // Avoid facing values (like 5500 and 5200)
        final int minEdgeDist = 5000;
        // Each position is first pushed to at least 10pt after its already adjusted predecessor;
        // if the next one is then within 10pt, the current one is pulled back 5pt when more than
        // 15pt lies behind it. For [20000, 25000, 60000] the first becomes 15000, and 25000 is
        // then exactly 10pt later and stays.
        for (int i = 0; i < vpos.size(); i++)
        {
            int cur = vpos.get(i);
            if (i > 0)
            {
                final int prev = vpos.get(i - 1);
                if (cur - prev < 10000)
                {
                    cur = prev + 10000;
                    vpos.set(i, cur);
                }
            }
            if (i+1 < vpos.size())
            {
                final int next = vpos.get(i + 1);
                if (next - cur < 10000)
                {
                    // The next label is close: move the current one back if there is room before it
                    final int prev = i == 0 ? 0 : vpos.get(i - 1);
                    if (cur - prev > 15000)
                    {
                        // The previous one is more than 15pt away, so the current is moved back by 5pt
                        cur -= minEdgeDist;
                        vpos.set(i, cur);
                    }
                }
            }
        }

        // Move the first and last label away from the page edges,
        // unless the neighbouring label is within 10pt
        if (vpos.size() > 0)
        {
            final int first = vpos.get(0);
            // The first label moves to 5pt only when it is closer than 5pt to the start and the
            // second lies beyond 10pt or does not exist, so the move cannot bring the two closer
            // than 5pt; e.g. [3000] becomes [5000].
            if (first < minEdgeDist && (vpos.size() == 1 || vpos.get(1) > 2*minEdgeDist))
            {
                vpos.set(0, minEdgeDist);
            }

            final int last = vpos.get(vpos.size() - 1);
            // This mirrors the start-edge rule at pageEdge: the last label moves to pageEdge minus
            // 5pt only if its predecessor lies more than 10pt before the edge.
            if (last > pageEdge - minEdgeDist &&
                (vpos.size() == 1 || vpos.get(vpos.size() - 2) < pageEdge - 2*minEdgeDist))
            {
                vpos.set(vpos.size() - 1, pageEdge - minEdgeDist);
            }
        }

        return vpos;
    }

    /**
     * Rotates about the region's scaled left/top corner by the region's angle. A false revert uses
     * the negative angle, which in the y-down device space turns counter-clockwise on screen, and
     * a true revert applies the opposite angle. Callers must pair a false call with a true call to
     * restore the transform. NONE leaves the transform unchanged.
     */
    private void rotateCanvas(final Graphics2D g2d, final Region region, final boolean revert)
    {
        final int inv = revert ? 1 : -1;
        switch (region.getRotation())
        {
            case NONE:
                break;
            case CCW_90:
                g2d.rotate(inv * Math.PI / 2,
                    scaleXd(region.getLeft()),
                    scaleYd(region.getTop()));
                break;
            case CCW_180:
                g2d.rotate(inv * Math.PI,
                    scaleXd(region.getLeft()),
                    scaleYd(region.getTop()));
                break;
            case CCW_270:
                g2d.rotate(inv * 3 * Math.PI / 2,
                    scaleXd(region.getLeft()),
                    scaleYd(region.getTop()));
                break;
        }
    }

    /**
     * Collects the mpt y positions the label band must avoid: the page bottom less 4pt, the given
     * horizontal-line positions, each region label sampled from top to bottom, and 4pt from the
     * top. It returns the start of the first sorted gap that is wider than maxWidth after keeping
     * 4pt clear at both ends. With height 800000 and no obstacles the list is [4000, 796000], the
     * gap 792000 - 8000 fits, and the result is 8000. If no gap fits, 0 is returned.
     */
    private int findSpaceForVLineLabels(
        final List<UnitValue> hlineLabelList,
        final List<Rectangle2D> regionLabels,
        final int maxWidth)
    {
        final ArrayList<Integer> hpositions = new ArrayList<>();
        final int addSpace = 4000;
        hpositions.add(mImage.getHeight() - addSpace);
        for (UnitValue h : hlineLabelList)
        {
            hpositions.add(h.getMpt());
        }
        for (final Rectangle2D region : regionLabels)
        {
            final double maxY = region.getMaxY();
            // Samples are spaced maxWidth apart and clipped to the label's bottom, so no gap
            // between samples is wide enough to place the band across the label.
            for (int y = (int)region.getMinY(); y < maxY + maxWidth; y += maxWidth)
            {
                hpositions.add(Math.min(y, (int)maxY));
            }
        }
        hpositions.add(0 + addSpace);
        Collections.sort(hpositions);
        int hplace = 0;
        for (int i = 0; i < hpositions.size() - 1; i++)
        {
            final int cur = hpositions.get(i) + addSpace;
            final int next = hpositions.get(i + 1) - addSpace;
            if (next - cur > maxWidth)
            {
                hplace = cur;
                break;
            }
        }
        return hplace;
    }

    /**
     * Deduplicates by formatted text rather than by raw value, so two positions that print the
     * same in the label unit yield one label, and the first one added is kept.
     */
    private void addLabelValue(final Set<String> hlineLabels, final List<UnitValue> hlineLabelList, final int valueInMpt)
    {
        final UnitValue val = UnitValue.fromMpt(valueInMpt);
        if (hlineLabels.add(valueToString(val)))
        {
            hlineLabelList.add(val);
        }
    }

    /**
     * Uses 1 decimal for PT and MM, none for MPT and 2 for any other unit. It depends on doPaint
     * having set mLabelUnit; a null unit makes the switch throw NullPointerException.
     */
    private String valueToString(final UnitValue v)
    {
        int prec = 2;
        switch (mLabelUnit)
        {
            case PT: prec = 1; break;
            case MM: prec = 1; break;
            case MPT: prec = 0; break;
        }
        return v.toString(mLabelUnit, prec);
    }

    /**
     * Fills a rounded box (2pt arcs) sized to the text plus twice the padding on each axis, draws
     * the text inside it and returns the box in device units, leaving the text colour set. The
     * box's left edge is at left+hMargin, and its top lies vPad plus the ascent above the baseline
     * at top+vMargin. rightAligned shifts everything left by the box width so the box ends at
     * left+hMargin. topAligned shifts down by the ascent, so the box top is at top-vPad+vMargin.
     */
    private RoundRectangle2D drawLabel(
        final Graphics2D g2d, final Font font, final Color color, final Color background, final FontRenderContext frc,
        final int hPad, final int vPad, final int hMargin, final int vMargin, String label,
        final int left, final int top,
        final boolean rightAligned, final boolean topAligned)
    {
        label = ensureNonNull(label);

        final Rectangle2D stringBounds = font.getStringBounds(label, frc);
        final LineMetrics lineMetrics = font.getLineMetrics(label, frc);
        float xOfs = 0;
        if (rightAligned)
        {
            // Add the inner padding, as it is done in the fill rectangle below
            xOfs = (float)stringBounds.getWidth() + scaleXf(2 * hPad);
        }
        float shiftDown = topAligned ? lineMetrics.getAscent() : 0;
        final RoundRectangle2D fillRect = new RoundRectangle2D.Double(
            scaleXd(left + hMargin)
                - xOfs,
            scaleYd(top - vPad + vMargin)
                - lineMetrics.getAscent()
                + shiftDown,
            scaleXd(2 * hPad)
                + stringBounds.getWidth(),
            scaleYd(2 * vPad)
                + stringBounds.getHeight(),
            scaleXd(2000), scaleXd(2000));

        g2d.setColor(background);
        g2d.fill(fillRect);

        g2d.setColor(color);
        g2d.drawString(label,
            scaleXf(left + hPad + hMargin)
                - xOfs,
            scaleYf(top + vMargin)
                + shiftDown);

        return fillRect;
    }

    /**
     * Yields the same rectangle as drawLabel for the same arguments without painting, so a label's
     * size is known before its position is chosen; the geometry in both methods must stay
     * identical.
     */
    private RoundRectangle2D computeLabelRectangle(
        final Graphics2D g2d, final Font font, final Color color, final Color background, final FontRenderContext frc,
        final int hPad, final int vPad, final int hMargin, final int vMargin, String label,
        final int left, final int top,
        final boolean rightAligned, final boolean topAligned)
    {
        label = ensureNonNull(label);

        final Rectangle2D stringBounds = font.getStringBounds(label, frc);
        final LineMetrics lineMetrics = font.getLineMetrics(label, frc);
        float xOfs = 0;
        if (rightAligned)
        {
            // Add the inner padding, as it is done in the fill rectangle below
            xOfs = (float)stringBounds.getWidth() + scaleXf(2 * hPad);
        }
        float shiftDown = topAligned ? lineMetrics.getAscent() : 0;
        final RoundRectangle2D fillRect = new RoundRectangle2D.Double(
            scaleXd(left + hMargin)
                - xOfs,
            scaleYd(top - vPad + vMargin)
                - lineMetrics.getAscent()
                + shiftDown,
            scaleXd(2 * hPad)
                + stringBounds.getWidth(),
            scaleYd(2 * vPad)
                + stringBounds.getHeight(),
            scaleXd(2000), scaleXd(2000));

        return fillRect;
    }

    /**
     * A null label becomes a single space, so measuring and Graphics2D.drawString, which rejects
     * null, still get a string and an empty padded box is drawn.
     */
    private String ensureNonNull(String label)
    {
        if (label == null)
        {
            label = " ";
        }
        return label;
    }

    /**
     * Endpoints are in mpt and are converted per axis to device coordinates; the current stroke
     * and colour apply.
     */
    private void drawLine(final Graphics2D g2d, final int x1, final int y1, final int x2, final int y2)
    {
        final Line2D line = new Line2D.Double(scaleXd(x1), scaleYd(y1), scaleXd(x2), scaleYd(y2));
        g2d.draw(line);
    }

}
