/*
 * Fans each painter call out to a fixed list of delegate painters, and keeps delegates that are
 * repeating a cached segment silent until that segment closes. Every forwarding method loops over
 * getNoncachingPainters(), which leaves out the delegates in the shared repeating set.
 * startCachedSegment adds to that set and pushes one frame onto each of two parallel stacks.
 * endCachedSegment pops both frames, lets the repeaters receive calls again and ends the segment
 * on the delegates that started it. Calls of optional interfaces reach only delegates that
 * implement them, and a separate stack tracks the open hyperlinks.
 */
package org.apache.fop.render.intermediate.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.fop.render.intermediate.IFCachingPainter;
import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFFlushBordersPainter;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;
import org.w3c.dom.Document;

/*
 * Stand-in for a class of a modified FOP build that no registry serves. It lives in the core, not
 * in stubs/, because it implements the painter interfaces that the program holds in
 * org.apache.fop.render.intermediate (007_dorrevia), which the stubs module can't see. Written from its callers and subclasses
 * (DelegatingIFPainter, StateAwarePainter, CommonPainter): it carries only the members they call.
 */
/**
 * Forwards every painter call to a list of delegate painters. A delegate that repeats an already
 * cached segment (its startCachedSegment returned false) gets none of that segment's calls until
 * the segment ends.
 */
public abstract class AbstractDelegatingIFPainter implements IFPainter, IFTextWidthAwarePainter,
        IFContentHidingPainter, IFCachingPainter, IFHyperlinkPainter, IFFlushBordersPainter {

    /**
     * Fixed at construction; its order is the order in which every forwarded call reaches the
     * delegates.
     */
    private final List<IFPainter> painters;

    /** Delegates that repeat a cached segment and skip its content, compared by identity. */
    private final Set<IFPainter> repeating = Collections.newSetFromMap(new IdentityHashMap<IFPainter, Boolean>());

    /** Per open cached segment: the delegates that started it. */
    private final Deque<List<IFPainter>> startedSegments = new ArrayDeque<List<IFPainter>>();

    /** Per open cached segment: the delegates that repeat it. */
    private final Deque<List<IFPainter>> repeatedSegments = new ArrayDeque<List<IFPainter>>();

    /** the hyperlinks whose content is being painted, innermost first */
    private final Deque<Hyperlink> hyperlinks = new ArrayDeque<Hyperlink>();

    /**
     * @param painters the delegates
     */
    public AbstractDelegatingIFPainter(IFPainter... painters) {
        // Arrays.asList only views the varargs array, but the other constructor copies it, so the
        // caller may reuse the array.
        this(Arrays.asList(painters));
    }

    /**
     * @param painters the delegates
     */
    public AbstractDelegatingIFPainter(Collection<IFPainter> painters) {
        // The copy means later changes to the caller's collection do not change the delegates, and
        // the wrapper lets getPainters() and getNoncachingPainters() hand the list out without it
        // being modified.
        this.painters = Collections.unmodifiableList(new ArrayList<IFPainter>(painters));
    }

    /** @return all delegates */
    protected List<IFPainter> getPainters() {
        return painters;
    }

    /** @return the delegates that receive the current content, i.e. all that repeat no cached segment */
    protected List<IFPainter> getNoncachingPainters() {
        // Shortcut for the usual case where no segment is being repeated: returns the shared
        // unmodifiable list instead of building a copy.
        if (repeating.isEmpty()) {
            return painters;
        }
        // Otherwise builds a fresh list in delegate order; callers loop over this snapshot, so
        // changes to repeating during a loop do not affect it.
        List<IFPainter> result = new ArrayList<IFPainter>();
        for (IFPainter painter : painters) {
            if (!repeating.contains(painter)) {
                result.add(painter);
            }
        }
        return result;
    }

    /**
     * Every forwarding method follows this pattern: delegates are called one after another in list
     * order, and an IFException from one ends the loop, so later delegates miss that call.
     */
    public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.startViewport(transform, size, clipRect);
        }
    }

    public void startViewport(AffineTransform[] transforms, Dimension size, Rectangle clipRect) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.startViewport(transforms, size, clipRect);
        }
    }

    public void endViewport() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.endViewport();
        }
    }

    public void startGroup(AffineTransform[] transforms) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.startGroup(transforms);
        }
    }

    public void startGroup(AffineTransform transform) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.startGroup(transform);
        }
    }

    public void endGroup() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.endGroup();
        }
    }

    public void setFont(String family, String style, Integer weight, String variant, Integer size, Color color)
            throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.setFont(family, style, weight, variant, size, color);
        }
    }

    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
            throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.drawText(x, y, letterSpacing, wordSpacing, dx, text);
        }
    }

    public void clipRect(Rectangle rect) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.clipRect(rect);
        }
    }

    public void fillRect(Rectangle rect, Paint fill) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.fillRect(rect, fill);
        }
    }

    public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after, BorderProps start,
            BorderProps end) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.drawBorderRect(rect, before, after, start, end);
        }
    }

    public void drawLine(Point start, Point end, int width, Color color, RuleStyle style) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.drawLine(start, end, width, color, style);
        }
    }

    public void drawImage(String uri, Rectangle rect) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.drawImage(uri, rect);
        }
    }

    public void drawImage(Document doc, Rectangle rect) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.drawImage(doc, rect);
        }
    }

    public void drawImage(Object obj, Rectangle rect) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.drawImage(obj, rect);
        }
    }

    public void startWatermark(String id) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.startWatermark(id);
        }
    }

    public void endWatermark() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.endWatermark();
        }
    }

    public void flush() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.flush();
        }
    }

    public void setBackgroundHint(Color color) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            painter.setBackgroundHint(color);
        }
    }

    /** Hyperlinks are ignored only if every delegate ignores them. */
    public boolean isIgnoreHyperlinks() {
        // Asks every delegate, including those currently repeating a segment; with no delegates
        // this returns true.
        for (IFPainter painter : getPainters()) {
            if (!painter.isIgnoreHyperlinks()) {
                return false;
            }
        }
        return true;
    }

    /** @return the innermost hyperlink whose content is being painted, or null */
    public Hyperlink getHyperlink() {
        // peek reads the head, which push filled most recently, so nested links yield the
        // innermost one.
        return hyperlinks.isEmpty() ? null : hyperlinks.peek();
    }

    /**
     * Calls of the optional interfaces reach only the receiving delegates that implement them; the
     * others are skipped without error.
     */
    public void setTextWidth(int width, Anchor anchor, char decsep) {
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFTextWidthAwarePainter) {
                ((IFTextWidthAwarePainter) painter).setTextWidth(width, anchor, decsep);
            }
        }
    }

    public void startHiddenContent() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFContentHidingPainter) {
                ((IFContentHidingPainter) painter).startHiddenContent();
            }
        }
    }

    public void endHiddenContent() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFContentHidingPainter) {
                ((IFContentHidingPainter) painter).endHiddenContent();
            }
        }
    }

    public void startHyperlinkContent(Hyperlink hyperlink) throws IFException {
        // Pushed before the delegates are called, so getHyperlink already returns this link while
        // they handle the call; the stack is kept whichever delegates receive the call.
        hyperlinks.push(hyperlink);
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFHyperlinkPainter) {
                ((IFHyperlinkPainter) painter).startHyperlinkContent(hyperlink);
            }
        }
    }

    public void endHyperlinkContent() throws IFException {
        // An end without a matching start leaves the empty stack alone instead of throwing, and is
        // still forwarded.
        if (!hyperlinks.isEmpty()) {
            hyperlinks.pop();
        }
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFHyperlinkPainter) {
                ((IFHyperlinkPainter) painter).endHyperlinkContent();
            }
        }
    }

    public void renderNamedAnchor(String anchor) throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFHyperlinkPainter) {
                ((IFHyperlinkPainter) painter).renderNamedAnchor(anchor);
            }
        }
    }

    public void flushBorders() throws IFException {
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFFlushBordersPainter) {
                ((IFFlushBordersPainter) painter).flushBorders();
            }
        }
    }

    /**
     * Starts the segment on every caching delegate. Returns false, like a single caching painter,
     * when every delegate repeats it, so the caller draws nothing and calls no endCachedSegment.
     */
    public boolean startCachedSegment(Point location, String key) throws IFException {
        // started collects delegates that paint the segment now and later need endCachedSegment;
        // repeated collects those that already have it cached and must be silenced.
        List<IFPainter> started = new ArrayList<IFPainter>();
        List<IFPainter> repeated = new ArrayList<IFPainter>();
        // Only receiving delegates are asked, so one that repeats an enclosing segment is not
        // asked about a nested one and stays silent; delegates that do not cache keep receiving
        // without joining either list.
        for (IFPainter painter : getNoncachingPainters()) {
            if (painter instanceof IFCachingPainter) {
                if (((IFCachingPainter) painter).startCachedSegment(location, key)) {
                    started.add(painter);
                } else {
                    repeated.add(painter);
                }
            }
        }
        repeating.addAll(repeated);
        // After the repeaters are added, an empty receiving list means nobody would get the
        // segment's content, so the call is undone: the new repeaters are removed again and no
        // frame is pushed, and the caller must skip both the content and endCachedSegment. started
        // is necessarily empty here, as any started delegate would still be receiving. Example:
        // caching delegates A and B both returning false yield false; if A returned true instead,
        // repeating holds B, A receives, and true is returned. With no delegates at all this also
        // returns false.
        if (getNoncachingPainters().isEmpty()) {
            for (IFPainter painter : repeated) {
                repeating.remove(painter);
            }
            return false;
        }
        // The two stacks are pushed and popped together, one frame per segment that returned true,
        // which pairs each nested segment with its own delegates; a frame holds empty lists when
        // no delegate caches.
        startedSegments.push(started);
        repeatedSegments.push(repeated);
        return true;
    }

    public void endCachedSegment() throws IFException {
        // Requires a preceding startCachedSegment that returned true, otherwise pop on the empty
        // ArrayDeque throws NoSuchElementException. Repeaters of this segment receive calls again
        // and, like a single painter whose start returned false, get no endCachedSegment.
        for (IFPainter painter : repeatedSegments.pop()) {
            repeating.remove(painter);
        }
        // Only the delegates that started this segment end it; the cast holds because only
        // IFCachingPainter instances enter this list.
        for (IFPainter painter : startedSegments.pop()) {
            ((IFCachingPainter) painter).endCachedSegment();
        }
    }
}
