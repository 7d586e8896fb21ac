/*
 * Presents one image command as an editable object by wrapping a single AtomImageSyntax child held
 * in mBitmap. Nearly every image property, from URL, bounds and rotation to anchors, layer, page
 * breaks, keep flags, spacing, wrap, role, description, link and id, is read from and written
 * straight to that child. While mBitmap is null, the delegating getters return null (isBordered
 * returns false) and the setters do nothing. mBitmap is assigned only in childAdded, which also
 * hands the new child to transferSnippet. View position and line height are the only state held on
 * this object itself.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.HashMap;

public class BitmapImageSyntax extends ComplexMTextSyntax implements
		BitmapObjectSyntax, IGrfObjectSyntaxElement, IIdentifiableSyntax {

	/**
	 * The image command that all property accessors delegate to; it is replaced whenever another
	 * AtomImageSyntax child is added.
	 */
	private AtomImageSyntax mBitmap;
	/**
	 * Kept here rather than in mBitmap, so setting it leaves the image command untouched.
	 */
	private Point mViewPosition;
	/**
	 * Also held only on this object; it stays 0 until setLineHeight is called.
	 */
	private int mLineHeight;

	/**
	 * Builds an image command with no parent or source, zero left and top in internal units and
	 * THROUGH wrapping, leaving almost every other option unset.
	 */
	public BitmapImageSyntax() {
		this(null, null, new AtomImageSyntax(null, null, "", null, null, null,
				new UnitValue(0.0, UnitValue.INTERNAL), new UnitValue(0.0,
						UnitValue.INTERNAL), null, null, null, null,
				ImageProperty.Wrap.THROUGH, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null));
	}

	/**
	 * The atom goes to transferSnippet but is not stored in mBitmap here, because mBitmap is set
	 * only when an atom arrives through childAdded.
	 */
	public BitmapImageSyntax(ISyntaxElement parent, ISourceCode sourceCode,
			AtomImageSyntax bitmap) {
		super(parent, sourceCode);
		transferSnippet(bitmap);
	}

	/**
	 * Keeps one image reference: any atom already held is removed before the new one is stored,
	 * and the new atom is then passed to transferSnippet.
	 */
	@Override
	protected void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		if (command instanceof AtomImageSyntax) {
			if (mBitmap != null) {
				remove(mBitmap, true);
			}
			mBitmap = (AtomImageSyntax) command;
			transferSnippet(command);
		}
	}

	/**
	 * Only an explicit Boolean.TRUE counts, so a null or FALSE border, or a missing image, gives
	 * false.
	 */
	public boolean isBordered() {
		return mBitmap != null && Boolean.TRUE.equals(mBitmap.getBorder());
	}

	/**
	 * Clearing stores null rather than FALSE, and isBordered reads both the same way.
	 */
	public void setBordered(boolean border) {
		if (mBitmap == null) {
			return;
		}
		if (border) {
			mBitmap.setBorder(Boolean.TRUE);
		} else {
			mBitmap.setBorder(null);
		}
	}

	public String getFileName() {
		String result = null;
		if (mBitmap != null) {
			result = mBitmap.getUrl();
		}
		return result;
	}

	public void setFileName(String filename) {
		if (mBitmap != null) {
			mBitmap.setUrl(filename);
		}
	}

	/**
	 * Left and top are converted to internal units and become the rectangle origin. Without an
	 * image the result is null.
	 */
	@Override
	public Rectangle getBounds() {
		if (mBitmap != null) {
			Point position = new Point(
					mBitmap.getLeft()
							.getValue(UnitValue.INTERNAL),
					mBitmap.getTop()
							.getValue(UnitValue.INTERNAL));

			// non-positive sizes are reported as -1
			UnitValue width = mBitmap.getWidth();
			// A null size also yields -1. The cast truncates, so a width of 0.6 internal units
			// becomes 0 and is then turned into -1.
			int w = width == null ? -1 : (int) width.getValue(UnitValue.INTERNAL);
			if (w <= 0) w = -1;
			UnitValue height = mBitmap.getHeight();
			int h = height == null ? -1 : (int) height.getValue(UnitValue.INTERNAL);
			if (h <= 0) h = -1;
			return new Rectangle(position.getX(), position.getY(), w, h);
		}
		return null;
	}

	/**
	 * A null size clears both width and height, after which getBounds reports -1 for each.
	 */
	public void setSize(Point size) {
		if (mBitmap != null) {
			if (size != null) {
				mBitmap.setWidth(new UnitValue(size.getX(),
						UnitValue.INTERNAL));
				mBitmap.setHeight(new UnitValue(size.getY(),
						UnitValue.INTERNAL));
			} else {
				mBitmap.setWidth(null);
				mBitmap.setHeight(null);
			}
		}
	}

	/**
	 * Writes left and then top in internal units, and width and height keep their current values.
	 */
	public void setPosition(Point position) {
		if (mBitmap != null) {
			mBitmap.setLeft(new UnitValue(position.getX(),
					UnitValue.INTERNAL));
			mBitmap.setTop(new UnitValue(position.getY(),
					UnitValue.INTERNAL));
		}
	}

	/**
	 * Stores all four values exactly as given, with no clamping. A width of 0 is therefore stored
	 * as 0, yet getBounds reads it back as -1.
	 */
	public void setBounds(Rectangle bounds) {
		if (mBitmap != null) {
			mBitmap.setTop(new UnitValue(
					bounds.getTop(), UnitValue.INTERNAL));
			mBitmap.setLeft(new UnitValue(
					bounds.getLeft(), UnitValue.INTERNAL));
			mBitmap.setWidth(new UnitValue(bounds.getWidth(),
					UnitValue.INTERNAL));
			mBitmap.setHeight(new UnitValue(bounds.getHeight(),
					UnitValue.INTERNAL));
		}
	}

	public Integer getRotation() {
		if (mBitmap != null) {
			return mBitmap.getRotation();
		}
		return null;
	}

	public void setRotation(Integer rotation) {
		if (mBitmap != null) {
			mBitmap.setRotation(rotation);
		}
	}

	/**
	 * Adds nothing to the superclass update and passes the same context map through.
	 */
	@Override
	public void update(HashMap context) {
		super.update(context);
	}

	public Anchor.Horizontal getAnchorX() {
		if (mBitmap != null) {
			return mBitmap.getAnchorX();
		}
		return null;
	}

	public void setAnchorX(Anchor.Horizontal anchorX) {
		if (mBitmap != null) {
			mBitmap.setAnchorX(anchorX);
		}
	}

	public Anchor.Vertical getAnchorY() {
		if (mBitmap != null) {
			return mBitmap.getAnchorY();
		}
		return null;
	}

	public void setAnchorY(Anchor.Vertical anchorY) {
		if (mBitmap != null) {
			mBitmap.setAnchorY(anchorY);
		}
	}

	public Boolean getHidden() {
		if (mBitmap != null) {
			return mBitmap.getHidden();
		}
		return null;
	}

	public void setHidden(Boolean hidden) {
		if (mBitmap != null) {
			mBitmap.setHidden(hidden);
		}
	}

	@Override
	public Point getViewPosition() {
		return mViewPosition;
	}

	@Override
	public void setViewPosition(Point value) {
		mViewPosition = value;
	}

	@Override
	public int getLineHeight() {
		return mLineHeight;
	}

	@Override
	public void setLineHeight(int value) {
		mLineHeight = value;
	}
	
	/**
	 * Hands mBitmap to getAtomLineNumber as it stands, including when it is null.
	 */
	public Integer getBitmapCommandLineNumber() {
		return getAtomLineNumber(mBitmap);
	}

	/**
	 * An empty stored id is replaced only when forceGenerate is true. SyntaxElementIdGenerator
	 * then builds one for this element and it is written to the atom, so later calls return that
	 * id without generating again. Without an image the result is null even when forcing.
	 */
	@Override
	public String getId(boolean forceGenerate) {
		String id = null;
		if (mBitmap != null) {
			id = mBitmap.getId();
			if (StringUtilities.isEmpty(id) && forceGenerate) {
				id = SyntaxElementIdGenerator.generateId(this);
				mBitmap.setId(id);
			}
		}
		return id;
	}

	@Override
	public void setId(String id) {
		if (mBitmap != null) {
			mBitmap.setId(id);
		}
	}

	/**
	 * Returns a constant that does not depend on mBitmap.
	 */
	@Override
	public String getGeneratedIdBase() {
		return "urlImage";
	}

	/**
	 * Always true, which fits getFileName reading the atom's URL.
	 */
	public boolean isFileNameInURLFormat() {
		return true;
	}

	/**
	 * True when either anchor is RELATIVE. For example, anchorX RELATIVE with anchorY null gives
	 * true. With both anchors null, as happens without an image, the result is false.
	 */
	@Override
	public boolean isPositionRelative() {
		if (!Anchor.Vertical.RELATIVE.equals(getAnchorY()) &&
			!Anchor.Horizontal.RELATIVE.equals(getAnchorX())) {
			return false;
		}
		return true;
	}

	public ImageLayer getImageLayer() {
		if (mBitmap != null) {
			return mBitmap.getLayer();
		}
		return null;
	}

	public void setImageLayer(ImageLayer value) {
		if (mBitmap != null) {
			mBitmap.setLayer(value);
		}
	}

	public BreakType getBreakBefore() {
		if (mBitmap != null) {
			return mBitmap.getBreakBefore();
		}
		return null;
	}

	public void setBreakBefore(BreakType value) {
		if (mBitmap != null) {
			mBitmap.setBreakBefore(value);
		}
	}

	public BreakType getBreakAfter() {
		if (mBitmap != null) {
			return mBitmap.getBreakAfter();
		}
		return null;
	}

	public void setBreakAfter(BreakType value) {
		if (mBitmap != null) {
			mBitmap.setBreakAfter(value);
		}
	}

	public Boolean getKeepWithNext() {
		if (mBitmap != null) {
			return mBitmap.getKeepWithNext();
		}
		return null;
	}

	public void setKeepWithNext(Boolean value) {
		if (mBitmap != null) {
			mBitmap.setKeepWithNext(value);
		}
	}

	public Boolean getKeepWithPrevious() {
		if (mBitmap != null) {
			return mBitmap.getKeepWithPrevious();
		}
		return null;
	}

	public void setKeepWithPrevious(Boolean value) {
		if (mBitmap != null) {
			mBitmap.setKeepWithPrevious(value);
		}
	}

	public UnitValue getMinSpace() {
		if (mBitmap != null) {
			return mBitmap.getMinSpace();
		}
		return null;
	}

	public void setMinSpace(UnitValue value) {
		if (mBitmap != null) {
			mBitmap.setMinSpace(value);
		}
	}

	public Integer getPrevWidows() {
		if (mBitmap != null) {
			return mBitmap.getPrevWidows();
		}
		return null;
	}

	public void setPrevWidows(Integer value) {
		if (mBitmap != null) {
			mBitmap.setPrevWidows(value);
		}
	}

	public SpaceResolution getSpaceBeforeResolution() {
		if (mBitmap != null) {
			return mBitmap.getSpaceBeforeResolution();
		}
		return null;
	}

	public void setSpaceBeforeResolution(SpaceResolution value) {
		if (mBitmap != null) {
			mBitmap.setSpaceBeforeResolution(value);
		}
	}

	public SpaceResolution getSpaceAfterResolution() {
		if (mBitmap != null) {
			return mBitmap.getSpaceAfterResolution();
		}
		return null;
	}

	public void setSpaceAfterResolution(SpaceResolution value) {
		if (mBitmap != null) {
			mBitmap.setSpaceAfterResolution(value);
		}
	}

	public ImageProperty.Wrap getWrap() {
		if (mBitmap != null) {
			return mBitmap.getWrap();
		}
		return null;
	}

	public void setWrap(ImageProperty.Wrap value) {
		if (mBitmap != null) {
			mBitmap.setWrap(value);
		}
	}

	public UnitValue getBottom() {
		if (mBitmap != null) {
			return mBitmap.getBottom();
		}
		return null;
	}

	public void setBottom(UnitValue value) {
		if (mBitmap != null) {
			mBitmap.setBottom(value);
		}
	}

	public ElementRoleType getRole() {
		if (mBitmap != null) {
			return mBitmap.getRole();
		}
		return null;
	}

	public void setRole(ElementRoleType value) {
		if (mBitmap != null) {
			mBitmap.setRole(value);
		}
	}

	public String getDescription() {
		if (mBitmap != null) {
			return mBitmap.getDescription();
		}
		return null;
	}

	public void setDescription(String description) {
		if (mBitmap != null) {
			mBitmap.setDescription(description);
		}
	}

	public String getLink() {
		if (mBitmap != null) {
			return mBitmap.getLink();
		}
		return null;
	}

	public void setLink(String link) {
		if (mBitmap != null) {
			mBitmap.setLink(link);
		}
	}
}
