/*
 * Forwards intermediate-format painting calls to the delegate painters while recording the current
 * font settings and the accumulated coordinate transform, so subclasses and callers can ask which
 * font and transform apply at any point. Each group or viewport start saves a copy of the
 * transform on a stack and concatenates the new transforms onto it, and the matching end restores
 * that copy. Font calls are forwarded first and then merged into an IFState, which is combined
 * with the parent handler's FontInfo to find a concrete Font.
 */
package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.format.intermediate.DelegatingIFPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Stack;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFState;

/**
 * Superclass for an IFPainter which keeps track of some states like font, transformation.
 * 
 **/
public abstract class StateAwarePainter extends DelegatingIFPainter {
	protected int mLevel;

	protected IFState mState = IFState.create();

	protected AffineTransform mCurrentTransform = new AffineTransform();

	/**
	 * Holds copies of the transform taken before each start; each start needs exactly one matching
	 * end, because popping an empty stack throws EmptyStackException.
	 */
	private final Stack<AffineTransform> mTransformStack = new Stack<AffineTransform>();
	
	protected IFDocumentHandler mParent;

	/**
	 * Last non-identity transform given to the most recent start; any end resets it to null.
	 */
	protected AffineTransform mLastPushedTransform;

	public StateAwarePainter(IFDocumentHandler parent, IFPainter... painters) {
		super(painters);
		mParent = parent;
	}

	private void pushTransform(AffineTransform... transforms) {
		// A clone is saved because concatenate below changes mCurrentTransform in place.
		mTransformStack.push((AffineTransform) mCurrentTransform.clone());
		for (final AffineTransform transform : transforms) {
			mCurrentTransform.concatenate(transform);
			// Example: transforms [translate(10,0), identity] leave the translation here; if all
			// are identity, the earlier value stays.
			if (!transform.isIdentity()) {
				mLastPushedTransform = transform;
			}
		}
	}

	private void popTransform() {
		// Restoring the saved copy instead of inverting also undoes non-invertible transforms
		// exactly.
		mCurrentTransform = mTransformStack.pop();
		mLastPushedTransform = null;
	}

	@Override
	public void startGroup(AffineTransform[] transforms) throws IFException {
		pushTransform(transforms);
		super.startGroup(transforms);
	}

	@Override
	public void startGroup(AffineTransform transform) throws IFException {
		pushTransform(transform);
		super.startGroup(transform);
	}

	@Override
	public void endGroup() throws IFException {
		mLevel--;
		popTransform();
		super.endGroup();
	}

	@Override
	public void startViewport(AffineTransform[] transforms, Dimension size, Rectangle clipRect) throws IFException {
		pushTransform(transforms);
		super.startViewport(transforms, size, clipRect);
	}

	@Override
	public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect) throws IFException {
		pushTransform(transform);
		super.startViewport(transform, size, clipRect);
	}

	@Override
	public void endViewport() throws IFException {
		mLevel--;
		popTransform();
		super.endViewport();
	}

	@Override
	public void setFont(String family, String style, Integer weight, String variant, Integer size, Color color)
			throws IFException {
		// Delegates are called first, so the state changes only if forwarding did not throw.
		super.setFont(family, style, weight, variant, size, color);
		doSetFont(family, style, weight, variant, size, color);
	}

	protected void doSetFont(String family, String style, Integer weight, String variant, Integer size, Color color) {
		// A null argument leaves that attribute as it was, so only the given values overwrite
		// earlier ones.
		if (family != null) {
			mState.setFontFamily(family);
		}
		if (style != null) {
			mState.setFontStyle(style);
		}
		if (weight != null) {
			mState.setFontWeight(weight);
		}
		if (variant != null) {
			mState.setFontVariant(variant);
		}
		if (size != null) {
			mState.setFontSize(size);
		}
		if (color != null) {
			mState.setTextColor(color);
		}
	}

	public Font getCurrentFontInstance() {
		final FontInfo fontInfo = mParent.getFontInfo();
		// If the parent handler has no font info, no font can be resolved.
		if (fontInfo == null) {
			return null;
		}
		// Variant and color play no part in the lookup, and size is passed separately.
		final FontTriplet triplet = new FontTriplet(mState.getFontFamily(), mState.getFontStyle(), mState.getFontWeight());
		final Font font = fontInfo.getFontInstance(triplet, mState.getFontSize());
		return font;
	}

	public IFState getCurrentIFState() {
		return mState;
	}

	public AffineTransform getCurrentTransform() {
		// Returns the live object, so a caller's changes alter the tracked transform until the
		// next end restores a saved copy.
		return mCurrentTransform;
	}
}
