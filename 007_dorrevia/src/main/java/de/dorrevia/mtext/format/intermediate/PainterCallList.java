/*
 * Records painter calls as command objects in call order, so they can be replayed against a real
 * painter later. Each recording method (every `IFPainter`, `IFContentHidingPainter` and
 * `IFTextWidthAwarePainter` method here except `isIgnoreHyperlinks`) appends one `PainterCall`
 * subclass holding its arguments to `mList` and draws nothing. `execute` walks the list and
 * forwards each stored call to the given painter. A call whose required interface the painter
 * lacks is skipped. The list is shared state that only `clear` empties.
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

/**
 * Class implements IFPainter interface and stores its calls to a list to execute
 * them with a given painter later on.
 * */
public class PainterCallList implements
	IFPainter, IFContentHidingPainter, IFTextWidthAwarePainter,
	IFPainterProtectedBlank, IFPainterProtectedTab {

	/**
	 * Ordered record of all calls since construction or the last `clear`; replay order is exactly
	 * insertion order.
	 */
	protected final List<PainterCall<? extends IFPainter>> mList;

	public PainterCallList() {
		mList = new ArrayList<PainterCall<? extends IFPainter>>();
	}

	/**
	 * Base of the command objects; `T` is the painter interface the recorded call needs on the
	 * target.
	 */
	protected static abstract class PainterCall<T extends IFPainter> {
		/**
		 * Kept at runtime because `T` is erased, so the replay-time type check needs the class
		 * object.
		 */
		private final Class<T> mTargetClass;

		protected PainterCall(Class<T> targetClass) {
			mTargetClass = targetClass;
		}

		/**
		 * Subclasses forward their stored arguments to the matching method of the target.
		 */
		abstract void execute(T target) throws IFException;

		/**
		 * Runs the call only if the painter's runtime class implements `mTargetClass`, otherwise
		 * silently does nothing; the unchecked cast is backed by that check. For example, a
		 * `StartHiddenContentPainterCall` replayed on a painter that implements only `IFPainter`
		 * is skipped.
		 */
		@SuppressWarnings ("unchecked")
		void executeWithPainter(IFPainter painter) throws IFException {
			if (mTargetClass.isAssignableFrom(painter.getClass()))
				execute((T) painter);
		}
	}

	/**
	 * Drops every recorded call; a later `execute` then does nothing until new calls are recorded.
	 */
	public void clear() {
		mList.clear();
	}

	/**
	 * Replays in recording order and leaves the list intact, so the same recording can be replayed
	 * onto several painters. An `IFException` from one call aborts the loop and the remaining
	 * calls are not run.
	 */
	public void execute(IFPainter instance) throws IFException {
		for (PainterCall<? extends IFPainter> painterCall: mList)
			painterCall.executeWithPainter(instance);
	}

	/**
	 * Stores the caller's `Rectangle` reference itself, so the clip applied at replay reflects
	 * that object's state at replay time.
	 */
	protected static class ClipRectPainterCall extends PainterCall<IFPainter> {
		public final Rectangle mArg0;

		protected ClipRectPainterCall(Rectangle rect) {
			super(IFPainter.class);
			mArg0 = rect;
		}

		void execute(IFPainter instance) throws IFException {
			instance.clipRect(mArg0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void clipRect(Rectangle rect) throws IFException {
		// Only records the clip; the target painter receives it when `execute` reaches this entry.
		mList.add(new ClipRectPainterCall(rect));
	}

	/**
	 * `mArg1` to `mArg4` hold the before, after, start and end border properties in that order,
	 * matching the forwarded call.
	 */
	protected static class DrawBorderRectPainterCall extends PainterCall<IFPainter> {
		public final Rectangle mArg0;
		public final BorderProps mArg1;
		public final BorderProps mArg2;
		public final BorderProps mArg3;
		public final BorderProps mArg4;

		protected DrawBorderRectPainterCall(
			Rectangle rect, BorderProps before, BorderProps after, BorderProps start, BorderProps end) {
			super(IFPainter.class);
			mArg0 = rect;
			mArg1 = before;
			mArg2 = after;
			mArg3 = start;
			mArg4 = end;
		}

		void execute(IFPainter instance) throws IFException {
			instance.drawBorderRect(mArg0, mArg1, mArg2, mArg3, mArg4);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawBorderRect(
		Rectangle rect, BorderProps before, BorderProps after, BorderProps start, BorderProps end)
			throws IFException {
		mList.add(new DrawBorderRectPainterCall(rect, before, after, start, end));
	}

	/**
	 * Image-object variant of `drawImage`; it is a separate class from the URI variant so that
	 * `execute` statically binds the right overload.
	 */
	protected static class DrawImagePainterCall_1 extends PainterCall<IFPainter> {
		public final Object mArg0;
		public final Rectangle mArg1;

		protected DrawImagePainterCall_1(Object image, Rectangle rect) {
			super(IFPainter.class);
			mArg0 = image;
			mArg1 = rect;
		}

		void execute(IFPainter instance) throws IFException {
			instance.drawImage(mArg0, mArg1);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawImage(Object image, Rectangle rect) throws IFException {
		mList.add(new DrawImagePainterCall_1(image, rect));
	}

	/**
	 * URI variant of `drawImage`, replayed through the `String` overload.
	 */
	protected static class DrawImagePainterCall_2 extends PainterCall<IFPainter> {
		public final String mArg0;
		public final Rectangle mArg1;

		protected DrawImagePainterCall_2(String uri, Rectangle rect) {
			super(IFPainter.class);
			mArg0 = uri;
			mArg1 = rect;
		}

		void execute(IFPainter instance) throws IFException {
			instance.drawImage(mArg0, mArg1);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawImage(String uri, Rectangle rect) throws IFException {
		mList.add(new DrawImagePainterCall_2(uri, rect));
	}

	/**
	 * `mArg2` is the line width as passed, unchanged.
	 */
	protected static class DrawLinePainterCall extends PainterCall<IFPainter> {
		public final Point mArg0;
		public final Point mArg1;
		public final int mArg2;
		public final Color mArg3;
		public final RuleStyle mArg4;

		protected DrawLinePainterCall(Point start, Point end, int width, Color color, RuleStyle style) {
			super(IFPainter.class);
			mArg0 = start;
			mArg1 = end;
			mArg2 = width;
			mArg3 = color;
			mArg4 = style;
		}

		void execute(IFPainter instance) throws IFException {
			instance.drawLine(mArg0, mArg1, mArg2, mArg3, mArg4);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawLine(Point start, Point end, int width, Color color, RuleStyle style)
			throws IFException {
		mList.add(new DrawLinePainterCall(start, end, width, color, style));
	}

	/**
	 * The `dx` array is held by reference, so changes to its elements before replay show up in the
	 * drawn text.
	 */
	protected static class DrawTextPainterCall extends PainterCall<IFPainter> {
		public final int mArg0;
		public final int mArg1;
		public final int mArg2;
		public final int mArg3;
		public final int[] mArg4;
		public final String mArg5;

		protected DrawTextPainterCall(
			int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) {
			super(IFPainter.class);
			mArg0 = x;
			mArg1 = y;
			mArg2 = letterSpacing;
			mArg3 = wordSpacing;
			mArg4 = dx;
			mArg5 = text;
		}

		void execute(IFPainter instance) throws IFException {
			instance.drawText(mArg0, mArg1, mArg2, mArg3, mArg4, mArg5);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
		throws IFException {
		mList.add(new DrawTextPainterCall(x, y, letterSpacing, wordSpacing, dx, text));
	}

	/**
	 * Has no arguments; pairing with an earlier `startGroup` entry depends only on the list order.
	 */
	protected static class EndGroupPainterCall extends PainterCall<IFPainter> {
		protected EndGroupPainterCall() {
			super(IFPainter.class);
		}

		void execute(IFPainter instance) throws IFException {
			instance.endGroup();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endGroup() throws IFException {
		mList.add(new EndGroupPainterCall());
	}

	/**
	 * Closes the viewport opened by an earlier `startViewport` entry, again by list order alone.
	 */
	protected static class EndViewportPainterCall extends PainterCall<IFPainter> {
		protected EndViewportPainterCall() {
			super(IFPainter.class);
		}

		void execute(IFPainter instance) throws IFException {
			instance.endViewport();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endViewport() throws IFException {
		mList.add(new EndViewportPainterCall());
	}

	/**
	 * Ends the watermark begun by an earlier `startWatermark` entry in the list.
	 */
	protected static class EndWatermarkPainterCall extends PainterCall<IFPainter> {
		protected EndWatermarkPainterCall() {
			super(IFPainter.class);
		}

		void execute(IFPainter instance) throws IFException {
			instance.endWatermark();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endWatermark() throws IFException {
		mList.add(new EndWatermarkPainterCall());
	}

	/**
	 * Stores the `Paint` reference used for the fill.
	 */
	protected static class FillRectPainterCall extends PainterCall<IFPainter> {
		public final Rectangle mArg0;
		public final Paint mArg1;

		protected FillRectPainterCall(Rectangle rect, Paint paint) {
			super(IFPainter.class);
			mArg0 = rect;
			mArg1 = paint;
		}

		void execute(IFPainter instance) throws IFException {
			instance.fillRect(mArg0, mArg1);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void fillRect(Rectangle rect, Paint paint) throws IFException {
		mList.add(new FillRectPainterCall(rect, paint));
	}

	/**
	 * Even `flush` is deferred; the target flushes when replay reaches this position, not when
	 * `flush` is called here.
	 */
	protected static class FlushPainterCall extends PainterCall<IFPainter> {
		protected FlushPainterCall() {
			super(IFPainter.class);
		}

		void execute(IFPainter instance) throws IFException {
			instance.flush();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void flush() throws IFException {
		mList.add(new FlushPainterCall());
	}

	/**
	 * Answered directly and not recorded; always reports that hyperlinks are not ignored.
	 */
	@Override
	public boolean isIgnoreHyperlinks() {
		return false;
	}

	/**
	 * The background hint is replayed in sequence like any drawing call.
	 */
	protected static class SetBackgroundHintPainterCall extends PainterCall<IFPainter> {
		public final Color mArg0;

		protected SetBackgroundHintPainterCall(Color color) {
			super(IFPainter.class);
			mArg0 = color;
		}

		void execute(IFPainter instance) throws IFException {
			instance.setBackgroundHint(mArg0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBackgroundHint(Color color) throws IFException {
		mList.add(new SetBackgroundHintPainterCall(color));
	}

	/**
	 * Weight and size are boxed `Integer` values and are forwarded exactly as received, including
	 * null.
	 */
	protected static class SetFontPainterCall extends PainterCall<IFPainter> {
		public final String mArg0;
		public final String mArg1;
		public final Integer mArg2;
		public final String mArg3;
		public final Integer mArg4;
		public final Color mArg5;

		protected SetFontPainterCall(
			String family, String style, Integer weight, String variant, Integer size, Color color) {
			super(IFPainter.class);
			mArg0 = family;
			mArg1 = style;
			mArg2 = weight;
			mArg3 = variant;
			mArg4 = size;
			mArg5 = color;
		}

		void execute(IFPainter instance) throws IFException {
			instance.setFont(mArg0, mArg1, mArg2, mArg3, mArg4, mArg5);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFont(String family, String style, Integer weight, String variant, Integer size,
			Color color) throws IFException {
		mList.add(new SetFontPainterCall(family, style, weight, variant, size, color));
	}

	/**
	 * Single-transform overload of `startGroup`.
	 */
	protected static class StartGroupPainterCall_1 extends PainterCall<IFPainter> {
		public final AffineTransform mArg0;

		protected StartGroupPainterCall_1(AffineTransform transform) {
			super(IFPainter.class);
			mArg0 = transform;
		}

		void execute(IFPainter instance) throws IFException {
			instance.startGroup(mArg0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startGroup(AffineTransform transform) throws IFException {
		mList.add(new StartGroupPainterCall_1(transform));
	}

	/**
	 * Transform-array overload of `startGroup`; the array is stored by reference.
	 */
	protected static class StartGroupPainterCall_2 extends PainterCall<IFPainter> {
		public final AffineTransform mArg0[];

		protected StartGroupPainterCall_2(AffineTransform[] transforms) {
			super(IFPainter.class);
			mArg0 = transforms;
		}

		void execute(IFPainter instance) throws IFException {
			instance.startGroup(mArg0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startGroup(AffineTransform[] transforms) throws IFException {
		mList.add(new StartGroupPainterCall_2(transforms));
	}

	/**
	 * Single-transform overload of `startViewport`, with viewport size and clip rectangle.
	 */
	protected static class StartViewportPainterCall_1 extends PainterCall<IFPainter> {
		public final AffineTransform mArg0;
		public final Dimension mArg1;
		public final Rectangle mArg2;

		protected StartViewportPainterCall_1(
			AffineTransform transform, Dimension size, Rectangle clipRect) {
			super(IFPainter.class);
			mArg0 = transform;
			mArg1 = size;
			mArg2 = clipRect;
		}

		void execute(IFPainter instance) throws IFException {
			instance.startViewport(mArg0, mArg1, mArg2);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect)
		throws IFException {
		mList.add(new StartViewportPainterCall_1(transform, size, clipRect));
	}

	/**
	 * Transform-array overload of `startViewport`.
	 */
	protected static class StartViewportPainterCall_2 extends PainterCall<IFPainter> {
		public final AffineTransform mArg0[];
		public final Dimension mArg1;
		public final Rectangle mArg2;

		protected StartViewportPainterCall_2(
			AffineTransform[] transforms, Dimension size, Rectangle clipRect) {
			super(IFPainter.class);
			mArg0 = transforms;
			mArg1 = size;
			mArg2 = clipRect;
		}

		void execute(IFPainter instance) throws IFException {
			instance.startViewport(mArg0, mArg1, mArg2);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startViewport(AffineTransform[] transforms, Dimension size, Rectangle clipRect)
		throws IFException {
		mList.add(new StartViewportPainterCall_2(transforms, size, clipRect));
	}

	/**
	 * Stores the watermark string for replay.
	 */
	protected static class StartWatermarkPainterCall extends PainterCall<IFPainter> {
		public final String mArg0;

		protected StartWatermarkPainterCall(String watermark) {
			super(IFPainter.class);
			mArg0 = watermark;
		}

		void execute(IFPainter instance) throws IFException {
			instance.startWatermark(mArg0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startWatermark(String watermark) throws IFException {
		mList.add(new StartWatermarkPainterCall(watermark));
	}

	/**
	 * Targets `IFContentHidingPainter`, so it is dropped at replay on painters without that
	 * interface.
	 */
	protected static class EndHiddenContentPainterCall extends PainterCall<IFContentHidingPainter> {
		protected EndHiddenContentPainterCall() {
			super(IFContentHidingPainter.class);
		}

		void execute(IFContentHidingPainter instance) throws IFException {
			instance.endHiddenContent();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endHiddenContent() throws IFException {
		mList.add(new EndHiddenContentPainterCall());
	}

	/**
	 * Like `EndHiddenContentPainterCall`, it only reaches painters implementing
	 * `IFContentHidingPainter`, so hidden-content start and end are skipped together.
	 */
	protected static class StartHiddenContentPainterCall extends PainterCall<IFContentHidingPainter> {
		protected StartHiddenContentPainterCall() {
			super(IFContentHidingPainter.class);
		}

		void execute(IFContentHidingPainter instance) throws IFException {
			instance.startHiddenContent();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startHiddenContent() throws IFException {
		mList.add(new StartHiddenContentPainterCall());
	}

	/**
	 * Replayed only on painters implementing `IFTextWidthAwarePainter`; others never see the width
	 * setting.
	 */
	protected static class SetTextWidthPainterCall extends PainterCall<IFTextWidthAwarePainter> {
		public final int mArg0;
		public final Anchor mArg1;
		public final char mArg2;

		protected SetTextWidthPainterCall(int width, Anchor anchor, char character) {
			super(IFTextWidthAwarePainter.class);
			mArg0 = width;
			mArg1 = anchor;
			mArg2 = character;
		}

		void execute(IFTextWidthAwarePainter instance) throws IFException {
			instance.setTextWidth(mArg0, mArg1, mArg2);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTextWidth(int width, Anchor anchor, char character) {
		// Declares no `IFException`, unlike the other recording methods; recording itself cannot
		// fail with one.
		mList.add(new SetTextWidthPainterCall(width, anchor, character));
	}
}
