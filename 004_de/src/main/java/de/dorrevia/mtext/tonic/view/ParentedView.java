/*
 * Holds one node of a view tree: its parent link, optional position and size, element id, active
 * flag and a lazily created cleanup context. Position and size stay null until a formatter sets
 * them, and the edge getters return 0 while either one is missing. getMaxX and getMaxY swap or
 * drop the size axes according to the content rotation. viewCleanup runs the cleanup context, if
 * there is one, and then marks the view inactive, the same state disable sets.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.dimension.DimensionMutable;
import de.dorrevia.mtext.tonic.format.helper.FormatterCleanup;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Represents an entity of the view tree structure.
 */
public abstract class ParentedView<P extends ParentedView> extends View implements DimensionMutable {
	private ViewCleanup mCleanupContext;
	private Point mPosition;
	private Point mSize;
	private P mParent;
	private boolean mActivitySwitch;
	private String mElementId;

	ParentedView(P aParent) {
		mParent = aParent;
		mActivitySwitch = true;
	}

	public P getParent() {
		return mParent;
	}

	/**
	 * Follows mParent links until it reaches a node without a parent, so a view that has no parent
	 * returns itself.
	 */
	public View getRoot() {
		ParentedView result = this;
		while (result.mParent != null) {
			result = result.mParent;
		}
		return result;
	}

	public void setParent(P aParent) {
		mParent = aParent;
	}

	public boolean isFirstChild() {
		// Assumes that a parent, when present, is a ViewCollection, because the cast fails
		// otherwise; a view without a parent is never first or last.
		final ViewCollection parent = (ViewCollection) getParent();
		return parent != null && parent.getFirstChild() == this;
	}

	public boolean isLastChild() {
		final ViewCollection parent = (ViewCollection) getParent();
		return parent != null && parent.getLastChild() == this;
	}

	@Override
	public int getLeft() {
		return mPosition == null ? 0 : mPosition.getX();
	}

	@Override
	public int getTop() {
		return mPosition == null ? 0 : mPosition.getY();
	}

	public Point getPosition() {
		return mPosition;
	}

	@Override
	public int getWidth() {
		return mSize == null ? 0 : mSize.getX();
	}

	@Override
	public int getHeight() {
		return mSize == null ? 0 : mSize.getY();
	}

	public Point getSize() {
		return mSize;
	}

	@Override
	public int getMaxX() {
		// Rotation changes which size axis reaches along x. With position x=10 and size (30,50),
		// no rotation gives 40, CCW_90 gives 60 (height used), and CCW_180 and CCW_270 give 10.
		if (mSize != null && mPosition != null) {
			Rotation rot = ViewPropertiesHandler.getContentRotation(this);
			if (rot != null) {
				switch (rot) {
					case CCW_90:
						return mPosition.getX() + mSize.getY();
					case CCW_180:
						return mPosition.getX();
					case CCW_270:
						return mPosition.getX();
				}
			}
			return mSize.getX() + mPosition.getX();
		}
		return 0;
	}

	@Override
	public int getMaxY() {
		if (mSize != null && mPosition != null) {
			// This mirrors getMaxX. With y=20 and size (30,50), no rotation gives 70, CCW_270
			// gives 50 (width used), and CCW_90 and CCW_180 give 20.
			Rotation rot = ViewPropertiesHandler.getContentRotation(this);
			if (rot != null) {
				switch (rot) {
					case CCW_90:
						return mPosition.getY();
					case CCW_180:
						return mPosition.getY();
					case CCW_270:
						return mPosition.getY() + mSize.getX();
				}
			}
			return mSize.getY() + mPosition.getY();
		}
		return 0;
	}

	@Override
	public void setPosition(int x, int y) {
		setPosition(Point.valueOf(x, y));
	}

	@Override
	public void setPosition(Point aValue) {
		mPosition = aValue;
	}

	@Override
	public void setSize(int width, int height) {
		setSize(Point.valueOf(width, height));
	}

	public void setSize(Point aValue) {
		mSize = aValue;
	}

	@Override
	public boolean isDimensionInitialized() {
		return getPosition() != null && getSize() != null;
	}

	public String getElementId() {
		return mElementId;
	}

	void setElementId(String aValue) {
		mElementId = aValue;
	}

	void viewCleanup(ViewFactory aFactory, FormatterCleanup aCleanup) {
		// The view is made inactive even when it has no cleanup context.
		if (mCleanupContext != null) {
			mCleanupContext.viewCleanup(aFactory, aCleanup);
		}
		mActivitySwitch = false;
	}

	public void disable() {
		mActivitySwitch = false;
	}

	public final ViewCleanup getCleanupContext() {
		return mCleanupContext;
	}

	public final ViewCleanup needCleanupContext() {
		// The context is created on the first request only, but since the base factory returns
		// null, views that do not override it get null here on every call.
		if (mCleanupContext == null) {
			mCleanupContext = createCleanupContext();
		}
		return mCleanupContext;
	}

	protected ViewCleanup createCleanupContext() {
		return null;
	}

	public boolean matchId(Object aId) {
		// The match is false when no id is set, and because String.equals is used, aId must be a
		// String with the same characters.
		return mElementId != null && mElementId.equals(aId);
	}

	public boolean isBox() {
		return false;
	}

	public boolean isActive() {
		return mActivitySwitch;
	}

	public static boolean neighbours(ParentedView aView1, ParentedView aView2) {
		if (aView1 == null || aView2 == null) {
			return false;
		}
		// Both views must have the same BoxView parent and sit at child indices exactly one apart.
		// For example, indices 2 and 3 give true, while 2 and 4 give false.
		BoxView parent1 = (BoxView) aView1.getParent();
		if (parent1 == null || parent1 != aView2.getParent()) {
			return false;
		} else {
			return Math.abs(parent1.getChildIndex(aView1) - parent1.getChildIndex(aView2)) == 1;
		}
	}

	/**
	 * The base implementation leaves the children untouched.
	 */
	public void reverse(int from, int to, BoundariesRegister aBoundariesRegister) {

	}
}
