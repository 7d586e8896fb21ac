/*
 * Records painter calls instead of drawing them, so that a sequence of drawing operations can be
 * captured now and replayed later onto a real painter. Each IFPainter, content-hiding and
 * text-width method wraps its arguments in a PainterCall subclass and appends it to mList in call
 * order. execute then walks the list, and each entry invokes the matching method on the target
 * painter. Every entry remembers which interface it needs, and replay skips an entry when the
 * target painter's class does not implement that interface. The recorded list stays in place
 * across replays until clear is called.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.format.render.IFPainterProtectedBlank;
import de.dorrevia.mtext.format.render.IFPainterProtectedTab;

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
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;

public class PainterCallList implements IFPainter, IFContentHidingPainter, 
        IFTextWidthAwarePainter, IFPainterProtectedBlank, IFPainterProtectedTab {

    /**
     * Replayed only on painters that implement IFContentHidingPainter. On any other painter the
     * start marker is dropped, but the drawing calls recorded between the two markers are still
     * replayed, because those need only IFPainter.
     */
    protected static class StartHiddenContentPainterCall extends PainterCall<IFContentHidingPainter> {

        protected StartHiddenContentPainterCall() {
            // no params
            super(IFContentHidingPainter.class);
        }

        @Override
        void execute(IFContentHidingPainter instance) throws IFException {
            instance.startHiddenContent();
        }
    }

    /**
     * Skipped at replay unless the painter implements IFTextWidthAwarePainter, so plain painters
     * never see the width, anchor or character.
     */
    protected static class SetTextWidthPainterCall extends PainterCall<IFTextWidthAwarePainter> {

        /**
         * The mArgN fields hold the recorded arguments in the order the painter method takes them,
         * and execute passes them back unchanged.
         */
        public final int mArg0;
        public final Anchor mArg1;
        public final char mArg2;

        protected SetTextWidthPainterCall(int width, Anchor anchor, char character) {
            super(IFTextWidthAwarePainter.class);

            mArg0 = width;
            mArg1 = anchor;
            mArg2 = character;
        }

        @Override
        void execute(IFTextWidthAwarePainter instance) throws IFException {
            instance.setTextWidth(mArg0, mArg1, mArg2);
        }
    }

    /**
     * Uses the same interface check as StartHiddenContentPainterCall, so a given painter receives
     * either both hidden-content markers or neither.
     */
    protected static class EndHiddenContentPainterCall extends PainterCall<IFContentHidingPainter> {

        protected EndHiddenContentPainterCall() {
            // no params
            super(IFContentHidingPainter.class);
        }

        @Override
        void execute(IFContentHidingPainter instance) throws IFException {
            instance.endHiddenContent();
        }
    }

    /**
     * Calls in the order the painter methods were invoked. Replay keeps this order, which matters
     * because group, viewport, watermark and hidden-content start/end calls must nest exactly as
     * they were recorded.
     */
    protected final List<PainterCall<? extends IFPainter>> mList = new ArrayList<PainterCall<? extends IFPainter>>();

    /**
     * Base of every recorded call. It holds the interface a painter must implement for the call to
     * run, and each subclass supplies the actual method invocation in execute.
     */
    public static abstract class PainterCall<T extends IFPainter> {

        private final Class<T> mTargetClass;

        protected PainterCall(Class<T> targetClass) {
            mTargetClass = targetClass;
        }

        /**
         * Invokes the one recorded painter method on instance with the stored arguments.
         * executeWithPainter calls it only after the type check, and that check is what makes its
         * unchecked cast to T hold.
         */
        abstract void execute(T instance) throws IFException;

        // the call is only replayed on painters supporting the target interface
        @SuppressWarnings("unchecked")
        void executeWithPainter(IFPainter painter) throws IFException {
            // isAssignableFrom tests the runtime class, so a painter qualifies if it implements
            // the target interface through any superclass. For example, with target
            // IFContentHidingPainter, a painter implementing only IFPainter fails the test, and
            // the call is skipped with no exception.
            if (mTargetClass.isAssignableFrom(painter.getClass()))
                execute((T) painter);
        }
    }

    /**
     * Drops all recorded calls, so the next execute replays nothing until new calls are recorded.
     * execute itself never empties the list.
     */
    public void clear() {
        mList.clear();
    }

    /**
     * Replays every recorded call on instance in recording order. Example: with clipRect,
     * startHiddenContent, drawText and endHiddenContent recorded, a painter implementing only
     * IFPainter receives clipRect and drawText. An IFException from any call ends the loop, and
     * the remaining calls are not replayed. The list stays intact, so the same calls can be
     * replayed onto several painters in turn.
     */
    public void execute(IFPainter instance) throws IFException {
        for (PainterCall<?> painterCall : mList) {
            painterCall.executeWithPainter(instance);
        }
    }

    protected static class ClipRectPainterCall extends PainterCall<IFPainter> {

        public final Rectangle mArg0;

        protected ClipRectPainterCall(Rectangle rect) {
            super(IFPainter.class);

            mArg0 = rect;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.clipRect(mArg0);
        }
    }

    @Override
    public void clipRect(Rectangle rect) throws IFException {
        // Nothing reaches a painter until execute. Like every recording method here, this keeps
        // the caller's objects by reference. A Rectangle, Point, array or transform that is
        // changed after the call is therefore replayed in its changed state.
        mList.add(new ClipRectPainterCall(rect));
    }

    protected static class DrawBorderRectPainterCall extends PainterCall<IFPainter> {

        public final Rectangle mArg0;
        public final BorderProps mArg1;
        public final BorderProps mArg2;
        public final BorderProps mArg3;
        public final BorderProps mArg4;

        protected DrawBorderRectPainterCall(Rectangle rect, BorderProps before,
                BorderProps after, BorderProps start, BorderProps end) {
            super(IFPainter.class);

            mArg0 = rect;
            mArg1 = before;
            mArg2 = after;
            mArg3 = start;
            mArg4 = end;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.drawBorderRect(mArg0, mArg1, mArg2, mArg3, mArg4);
        }
    }

    @Override
    public void drawBorderRect(Rectangle rect, BorderProps before,
            BorderProps after, BorderProps start, BorderProps end) throws IFException {
        mList.add(new DrawBorderRectPainterCall(rect, before, after, start, end));
    }

    /**
     * The two drawImage overloads get separate call classes. Because mArg0 keeps the declared
     * parameter type, replay picks the same overload, Object or String, that was called when the
     * call was recorded.
     */
    protected static class DrawImagePainterCall_1 extends PainterCall<IFPainter> {

        public final Object mArg0;
        public final Rectangle mArg1;

        protected DrawImagePainterCall_1(Object image, Rectangle rect) {
            super(IFPainter.class);

            mArg0 = image;
            mArg1 = rect;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.drawImage(mArg0, mArg1);
        }
    }

    @Override
    public void drawImage(Object image, Rectangle rect) throws IFException {
        mList.add(new DrawImagePainterCall_1(image, rect));
    }

    protected static class DrawImagePainterCall_2 extends PainterCall<IFPainter> {

        public final String mArg0;
        public final Rectangle mArg1;

        protected DrawImagePainterCall_2(String uri, Rectangle rect) {
            super(IFPainter.class);

            mArg0 = uri;
            mArg1 = rect;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.drawImage(mArg0, mArg1);
        }
    }

    @Override
    public void drawImage(String uri, Rectangle rect) throws IFException {
        mList.add(new DrawImagePainterCall_2(uri, rect));
    }

    protected static class DrawLinePainterCall extends PainterCall<IFPainter> {

        public final Point mArg0;
        public final Point mArg1;
        public final int mArg2;
        public final Color mArg3;
        public final RuleStyle mArg4;

        protected DrawLinePainterCall(Point start, Point end, int width,
                Color color, RuleStyle style) {
            super(IFPainter.class);

            mArg0 = start;
            mArg1 = end;
            mArg2 = width;
            mArg3 = color;
            mArg4 = style;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.drawLine(mArg0, mArg1, mArg2, mArg3, mArg4);
        }
    }

    @Override
    public void drawLine(Point start, Point end, int width, Color color,
            RuleStyle style) throws IFException {
        mList.add(new DrawLinePainterCall(start, end, width, color, style));
    }

    /**
     * Public, unlike most call classes here, so the recorded text and its position can be read
     * through the public final fields from other packages. The protected constructor still limits
     * creation to this package and subclasses.
     */
    public static class DrawTextPainterCall extends PainterCall<IFPainter> {

        public final int mArg0;
        public final int mArg1;
        public final int mArg2;
        public final int mArg3;
        /**
         * The letterAdjust array is stored as the same instance, so later writes to it change the
         * adjustments that are replayed.
         */
        public final int[] mArg4;
        public final String mArg5;

        protected DrawTextPainterCall(int x, int y, int letterSpacing,
                int wordSpacing, int[] letterAdjust, String text) {
            super(IFPainter.class);

            mArg0 = x;
            mArg1 = y;
            mArg2 = letterSpacing;
            mArg3 = wordSpacing;
            mArg4 = letterAdjust;
            mArg5 = text;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.drawText(mArg0, mArg1, mArg2, mArg3, mArg4, mArg5);
        }
    }

    @Override
    public void drawText(int x, int y, int letterSpacing, int wordSpacing,
            int[] letterAdjust, String text) throws IFException {
        mList.add(new DrawTextPainterCall(x, y, letterSpacing, wordSpacing, letterAdjust, text));
    }

    /**
     * Nothing checks that start and end calls pair up. A replayed list is balanced only if the
     * recorded group and viewport calls were balanced.
     */
    public static class EndGroupPainterCall extends PainterCall<IFPainter> {

        protected EndGroupPainterCall() {
            super(IFPainter.class);
            // no params
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.endGroup();
        }

    }

    @Override
    public void endGroup() throws IFException {
        mList.add(new EndGroupPainterCall());
    }

    public static class EndViewportPainterCall extends PainterCall<IFPainter> {

        protected EndViewportPainterCall() {
            super(IFPainter.class);
            // no params
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.endViewport();
        }

    }

    @Override
    public void endViewport() throws IFException {
        mList.add(new EndViewportPainterCall());
    }

    protected static class EndWatermarkPainterCall extends PainterCall<IFPainter> {

        protected EndWatermarkPainterCall() {
            super(IFPainter.class);
            // no params
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.endWatermark();
        }

    }

    @Override
    public void endWatermark() throws IFException {
        mList.add(new EndWatermarkPainterCall());
    }

    protected static class FillRectPainterCall extends PainterCall<IFPainter> {

        public final Rectangle mArg0;
        public final Paint mArg1;

        protected FillRectPainterCall(Rectangle rect, Paint paint) {
            super(IFPainter.class);

            mArg0 = rect;
            mArg1 = paint;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.fillRect(mArg0, mArg1);
        }
    }

    @Override
    public void fillRect(Rectangle rect, Paint paint) throws IFException {
        mList.add(new FillRectPainterCall(rect, paint));
    }

    protected static class FlushPainterCall extends PainterCall<IFPainter> {

        protected FlushPainterCall() {
            super(IFPainter.class);
            // no params
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.flush();
        }
    }

    /**
     * flush is recorded like any other call. It reaches the painter only at replay, at its
     * recorded position, not when this method is called.
     */
    @Override
    public void flush() throws IFException {
        mList.add(new FlushPainterCall());
    }

    protected static class SetBackgroundHintPainterCall extends PainterCall<IFPainter> {

        public final Color mArg0;

        protected SetBackgroundHintPainterCall(Color color) {
            super(IFPainter.class);

            mArg0 = color;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.setBackgroundHint(mArg0);
        }
    }

    @Override
    public void setBackgroundHint(Color color) throws IFException {
        mList.add(new SetBackgroundHintPainterCall(color));
    }

    /**
     * Weight and size are Integer objects, so null values are recorded and replayed exactly as
     * they were given.
     */
    public static class SetFontPainterCall extends PainterCall<IFPainter> {

        public final String mArg0;
        public final String mArg1;
        public final Integer mArg2;
        public final String mArg3;
        public final Integer mArg4;
        public final Color mArg5;

        protected SetFontPainterCall(String family, String style, Integer weight,
                String variant, Integer size, Color color) {
            super(IFPainter.class);

            mArg0 = family;
            mArg1 = style;
            mArg2 = weight;
            mArg3 = variant;
            mArg4 = size;
            mArg5 = color;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.setFont(mArg0, mArg1, mArg2, mArg3, mArg4, mArg5);
        }
    }

    @Override
    public void setFont(String family, String style, Integer weight,
            String variant, Integer size, Color color) throws IFException {
        mList.add(new SetFontPainterCall(family, style, weight, variant, size, color));
    }

    /**
     * StartGroupPainterCall_1 and StartGroupPainterCall_2 match the single-transform and
     * transform-array startGroup overloads. The field type decides which overload runs at replay.
     */
    public static class StartGroupPainterCall_1 extends PainterCall<IFPainter> {

        public final AffineTransform mArg0;

        protected StartGroupPainterCall_1(AffineTransform transform) {
            super(IFPainter.class);

            mArg0 = transform;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.startGroup(mArg0);
        }
    }

    @Override
    public void startGroup(AffineTransform transform) throws IFException {
        mList.add(new StartGroupPainterCall_1(transform));
    }

    public static class StartGroupPainterCall_2 extends PainterCall<IFPainter> {

        public final AffineTransform[] mArg0;

        protected StartGroupPainterCall_2(AffineTransform[] transforms) {
            super(IFPainter.class);

            mArg0 = transforms;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.startGroup(mArg0);
        }
    }

    @Override
    public void startGroup(AffineTransform[] transforms) throws IFException {
        mList.add(new StartGroupPainterCall_2(transforms));
    }

    /**
     * As with the groups, the _1 and _2 viewport calls keep the single-transform and array
     * overloads apart through their field types.
     */
    public static class StartViewportPainterCall_1 extends PainterCall<IFPainter> {

        public final AffineTransform mArg0;
        public final Dimension mArg1;
        public final Rectangle mArg2;

        protected StartViewportPainterCall_1(AffineTransform transform,
                Dimension size, Rectangle clipRect) {
            super(IFPainter.class);

            mArg0 = transform;
            mArg1 = size;
            mArg2 = clipRect;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.startViewport(mArg0, mArg1, mArg2);
        }
    }

    @Override
    public void startViewport(AffineTransform transform, Dimension size,
            Rectangle clipRect) throws IFException {
        mList.add(new StartViewportPainterCall_1(transform, size, clipRect));
    }

    public static class StartViewportPainterCall_2 extends PainterCall<IFPainter> {

        public final AffineTransform[] mArg0;
        public final Dimension mArg1;
        public final Rectangle mArg2;

        protected StartViewportPainterCall_2(AffineTransform[] transforms,
                Dimension size, Rectangle clipRect) {
            super(IFPainter.class);

            mArg0 = transforms;
            mArg1 = size;
            mArg2 = clipRect;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.startViewport(mArg0, mArg1, mArg2);
        }
    }

    @Override
    public void startViewport(AffineTransform[] transforms, Dimension size, Rectangle clipRect) throws IFException {
        mList.add(new StartViewportPainterCall_2(transforms, size, clipRect));
    }

    protected static class StartWatermarkPainterCall extends PainterCall<IFPainter> {

        public final String mArg0;

        protected StartWatermarkPainterCall(String text) {
            super(IFPainter.class);

            mArg0 = text;
        }

        @Override
        void execute(IFPainter instance) throws IFException {
            instance.startWatermark(mArg0);
        }
    }

    @Override
    public void startWatermark(String text) throws IFException {
        mList.add(new StartWatermarkPainterCall(text));
    }

    /**
     * Always answers false. It is a query, not a drawing call, so nothing is recorded.
     */
    @Override
    public boolean isIgnoreHyperlinks() {
        return false;
    }

    @Override
    public void endHiddenContent() throws IFException {
        mList.add(new EndHiddenContentPainterCall());
    }

    @Override
    public void startHiddenContent() throws IFException {
        mList.add(new StartHiddenContentPainterCall());
    }

    /**
     * Unlike the other recording methods, this one declares no IFException, matching its interface
     * method. At replay the recorded call still runs inside execute, which can throw.
     */
    @Override
    public void setTextWidth(int width, Anchor anchor, char character) {
        mList.add(new SetTextWidthPainterCall(width, anchor, character));
    }

}
