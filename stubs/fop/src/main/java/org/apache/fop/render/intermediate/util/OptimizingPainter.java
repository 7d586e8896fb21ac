/*
 * Started groups wait in pendingGroups until a drawing, clipping, viewport, watermark or flush
 * call runs flushGroups, which starts them on the delegate outermost first. endGroup drops the
 * innermost pending group if there is one, and otherwise ends a group on the delegate. setFont,
 * setBackgroundHint, isIgnoreHyperlinks and setTextWidth pass through without flushing. Hiding,
 * hyperlink and anchor calls flush only when the delegate has the matching interface; otherwise
 * they are dropped with nothing flushed.
 */
package org.apache.fop.render.intermediate.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a painter that hands its calls on to another painter and leaves out groups that stay empty: a
 * group is started on the painter only when something is drawn in it (or flushGroups is called),
 * and a group that ends before that is dropped with its end. The optional painter interfaces are
 * handed on when the painter has them.
 */
public class OptimizingPainter implements IFContentHidingPainter, IFTextWidthAwarePainter,
        IFHyperlinkPainter {

    private final IFPainter delegate;

    /** groups started and not yet handed on, outermost first */
    private final List<AffineTransform[]> pendingGroups = new ArrayList<AffineTransform[]>();

    /** @param delegate the painter that paints */
    public OptimizingPainter(IFPainter delegate) {
        this.delegate = delegate;
    }

    /** @return the painter that paints */
    public IFPainter getDelegate() {
        return delegate;
    }

    /**
     * Starts the pending groups on the painter.
     * @throws IFException if the painter fails
     */
    public void flushGroups() throws IFException {
        for (AffineTransform[] transforms : pendingGroups) {
            delegate.startGroup(transforms);
        }
        pendingGroups.clear();
    }

    public void startGroup(AffineTransform[] transforms) throws IFException {
        pendingGroups.add(transforms);
    }

    public void startGroup(AffineTransform transform) throws IFException {
        startGroup(new AffineTransform[] {transform});
    }

    public void endGroup() throws IFException {
        if (pendingGroups.isEmpty()) {
            delegate.endGroup();
        } else {
            pendingGroups.remove(pendingGroups.size() - 1);
        }
    }

    public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect)
            throws IFException {
        flushGroups();
        delegate.startViewport(transform, size, clipRect);
    }

    public void startViewport(AffineTransform[] transforms, Dimension size, Rectangle clipRect)
            throws IFException {
        flushGroups();
        delegate.startViewport(transforms, size, clipRect);
    }

    public void endViewport() throws IFException {
        flushGroups();
        delegate.endViewport();
    }

    public void setFont(String family, String style, Integer weight, String variant, Integer size,
            Color color) throws IFException {
        delegate.setFont(family, style, weight, variant, size, color);
    }

    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
            throws IFException {
        flushGroups();
        delegate.drawText(x, y, letterSpacing, wordSpacing, dx, text);
    }

    public void clipRect(Rectangle rect) throws IFException {
        flushGroups();
        delegate.clipRect(rect);
    }

    public void fillRect(Rectangle rect, Paint fill) throws IFException {
        flushGroups();
        delegate.fillRect(rect, fill);
    }

    public void drawBorderRect(Rectangle rect, BorderProps top, BorderProps bottom,
            BorderProps left, BorderProps right) throws IFException {
        flushGroups();
        delegate.drawBorderRect(rect, top, bottom, left, right);
    }

    public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
            throws IFException {
        flushGroups();
        delegate.drawLine(start, end, width, color, style);
    }

    public void drawImage(String uri, Rectangle rect) throws IFException {
        flushGroups();
        delegate.drawImage(uri, rect);
    }

    public void drawImage(org.w3c.dom.Document doc, Rectangle rect) throws IFException {
        flushGroups();
        delegate.drawImage(doc, rect);
    }

    public void drawImage(Object obj, Rectangle rect) throws IFException {
        flushGroups();
        delegate.drawImage(obj, rect);
    }

    public void startWatermark(String id) throws IFException {
        flushGroups();
        delegate.startWatermark(id);
    }

    public void endWatermark() throws IFException {
        flushGroups();
        delegate.endWatermark();
    }

    public void flush() throws IFException {
        flushGroups();
        delegate.flush();
    }

    public void setBackgroundHint(Color color) throws IFException {
        delegate.setBackgroundHint(color);
    }

    public boolean isIgnoreHyperlinks() {
        return delegate.isIgnoreHyperlinks();
    }

    public void startHiddenContent() throws IFException {
        if (delegate instanceof IFContentHidingPainter) {
            flushGroups();
            ((IFContentHidingPainter) delegate).startHiddenContent();
        }
    }

    public void endHiddenContent() throws IFException {
        if (delegate instanceof IFContentHidingPainter) {
            flushGroups();
            ((IFContentHidingPainter) delegate).endHiddenContent();
        }
    }

    public void setTextWidth(int width, Anchor anchor, char decsep) {
        if (delegate instanceof IFTextWidthAwarePainter) {
            ((IFTextWidthAwarePainter) delegate).setTextWidth(width, anchor, decsep);
        }
    }

    public void startHyperlinkContent(Hyperlink hyperlink) throws IFException {
        if (delegate instanceof IFHyperlinkPainter) {
            flushGroups();
            ((IFHyperlinkPainter) delegate).startHyperlinkContent(hyperlink);
        }
    }

    public void endHyperlinkContent() throws IFException {
        if (delegate instanceof IFHyperlinkPainter) {
            flushGroups();
            ((IFHyperlinkPainter) delegate).endHyperlinkContent();
        }
    }

    public void renderNamedAnchor(String anchor) throws IFException {
        if (delegate instanceof IFHyperlinkPainter) {
            flushGroups();
            ((IFHyperlinkPainter) delegate).renderNamedAnchor(anchor);
        }
    }
}
