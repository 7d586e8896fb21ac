/*
 * Holds a DBR graphic command made of a bounding rectangle, a corner radius and an optional id,
 * and writes it as one ".GRF .DBR" line. Setters change a value only when it differs, then call
 * modified(), updateSnippet(true) and fire a property change named after the property. Name-based
 * access goes through getPropertyValue, setPropertyValue and the index-aligned property arrays.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomGrfDbrSyntax extends AbstractGrfSyntax {
	private Rectangle mBounds;
	private int mRadius;
	private String mId;

	public AtomGrfDbrSyntax(ISyntaxElement parent, ISourceSnippet snippet,
			Rectangle bounds, int radius, String id) {
		super(parent, snippet, MGrafCommand.DBR, "AtomGrfDbrSyntax"
				+ uniqueTagIdent());
		mBounds = bounds;
		mRadius = radius;
		mId = id;
	}

	/**
	 * Writes the left-top and right-bottom corners of mBounds through formatPoint, separated by a
	 * space. mBounds is read without a null check, so it must be set whenever isEmpty() is false.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".GRF .DBR ");
		result.append(formatPoint(mBounds.getLeft(), mBounds.getTop()));
		result.append(" ");
		result.append(formatPoint(mBounds.getRight(), mBounds.getBottom()));
		// The radius suffix appears only for a non-zero radius: the value is converted with
		// Constants.twipsToMGraf and formatInt and preceded by a slash. A radius of 0 leaves the
		// second corner with no suffix.
		result.append(mRadius != 0 ? "/"
				+ formatInt(Constants.twipsToMGraf(mRadius)) : "");
		result.append(isSet(mId) ? " Id=" + mId : "");
		return result.toString();
	}

	public Rectangle getBounds() {
		return mBounds;
	}

	/**
	 * Null-safe test using Rectangle.equals: null to null is unchanged, and a null on only one
	 * side is a change.
	 */
	public boolean isBoundsChanged(Rectangle bounds) {
		if ((mBounds == null && bounds != null)
				|| (mBounds != null && !mBounds.equals(bounds))) {
			return true;
		}
		return false;
	}

	public void setBounds(Rectangle bounds) {
		if (isBoundsChanged(bounds)) {
			mBounds = bounds;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bounds");
		}
	}

	public int getRadius() {
		return mRadius;
	}

	public boolean isRadiusChanged(int radius) {
		if (mRadius != radius) {
			return true;
		}
		return false;
	}

	public void setRadius(int radius) {
		if (isRadiusChanged(radius)) {
			mRadius = radius;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "radius");
		}
	}

	public String getId() {
		return mId;
	}

	public boolean isIdChanged(String id) {
		if ((mId == null && id != null) || (mId != null && !mId.equals(id))) {
			return true;
		}
		return false;
	}

	public void setId(String id) {
		if (isIdChanged(id)) {
			mId = id;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "id");
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	public Object getPropertyValue(String propertyName) {
		if ("bounds".equals(propertyName)) {
			return toObject(getBounds());
		}
		if ("radius".equals(propertyName)) {
			return toObject(getRadius());
		}
		if ("id".equals(propertyName)) {
			return toObject(getId());
		}
		return null;
	}

	/**
	 * Unknown names are ignored; radius goes through intValue, and bounds and id are cast, so a
	 * value of the wrong type throws ClassCastException.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("bounds".equals(propertyName)) {
			setBounds((Rectangle) value);
		}
		if ("radius".equals(propertyName)) {
			setRadius(intValue(value));
		}
		if ("id".equals(propertyName)) {
			setId((String) value);
		}
	}

	private static final String[] PROPERTY_NAMES = { "bounds", "radius", "id" };

	private static final String[] PROPERTY_CATEGORIES = new String[3];
	private static final Class[] PROPERTY_CLASSES = { Rectangle.class,
			int.class, String.class };

	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
