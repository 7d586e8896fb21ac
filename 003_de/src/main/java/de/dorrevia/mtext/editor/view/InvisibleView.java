/*
 * Base for views of elements that take no room unless an InfoTextView delegate is present.
 * isVisible needs both a visible element and a delegate, which is created lazily through
 * createViewDelegate; height, width, descent, leading and rendering forward to the delegate when
 * visible and give zero or nothing otherwise. INVISIBLE_COMMAND_INSTANCE is one shared view over a
 * placeholder command element.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.UndoRedoOperation;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Superclass of views that represent invisible elements, e.g. C-Command.
 * The view delegates return methods like {@link #getHeight()} to
 * a {@link InfoTextView}, if there is one for this mode.
 */

abstract class InvisibleView extends View implements Renderable {


	/**
	 * Shared view over an anonymous element of type COMMAND with no children, zero length, no font
	 * and no visibility. Its overrides return false and 0 directly, without checking for a
	 * delegate.
	 */
	static final InvisibleView INVISIBLE_COMMAND_INSTANCE = new InvisibleView(new Element() {

		public Element getChild(int index) throws IndexOutOfBoundsException {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}

		public int getChildCount() {
			return 0;
		}

		public int getLength() {
			return 0;
		}

		public ElementType getType() {
			return ElementType.COMMAND;
		}

		public boolean isLeaf() {
			return true;
		}

		public boolean isProtected() {
			return false;
		}

		public boolean isProtectionEnd() {
			return false;
		}

		public boolean isProtectionStart() {
			return false;
		}

		public boolean isVisible() {
			return false;
		}


		public UndoRedoOperation newUndoDeleteOperation(int position) {
			return null;
		}

		public char getCharacter() {
			return 0;
		}

		public FontData getFont() {
			return null;
		}

		public ElementPosition requiredPosition(){
			return ElementPosition.ANY;
		}

		public AttributeSet getAttributes() {
			// Returns a new empty attribute set on each call.
			return new SimpleAttributeSet();
		}


	},  null) {
		@Override
		public boolean isVisible() {
			return false;
		}
		@Override
		public int getWidth() {
			return 0;
		}
	};

	private InfoTextView mViewDelegate;
	private final Element mElement;
	
	
	/**
	 * The delegate may be null here; getViewDelegate then asks createViewDelegate for one on first
	 * use.
	 */
	InvisibleView(Element element, InfoTextView viewDelegate) {
		mElement = element;
		mViewDelegate = viewDelegate;
	}

	public Element getElement() {
		return mElement;
	}
	
	InfoTextView createViewDelegate() {
		return null;
	}
	
	private InfoTextView getViewDelegate() {
		// Locking on this lets concurrent first calls create only one delegate. A null result is
		// tried again on every later call.
		synchronized(this) {
			if (mViewDelegate == null) {
				mViewDelegate = createViewDelegate();
			}
		}
		return mViewDelegate;
	}
	

	/**
	 * Returns true, if this view is currently visible
	 * @return Flag for visibility
	 */
	public boolean isVisible() {
		// The element is checked first, so a hidden element never triggers delegate creation.
		if (!mElement.isVisible() || getViewDelegate() == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isPhantom() {
		// A view counts as a phantom exactly when it is not visible.
		return !isVisible();
	}
	
	/** {@inheritDoc} */
	public View getChild(int index) {
		return null;
	}

	/** {@inheritDoc} */
	public int getChildCount() {
		return 0;
	}

	/** {@inheritDoc} */
	public int getHeight() {
		if (isVisible()) {
			// isVisible returned true only after the delegate was set, so the field is read
			// directly.
			return mViewDelegate.getHeight();
		} else {
			return 0;
		}
	}

	/** {@inheritDoc} */
	public int getWidth() {
		if (isVisible()) {
			return mViewDelegate.getWidth();
		} else {
			return 0;
		}
	}

	/** {@inheritDoc} */
	public int getDescent() {
		if (isVisible()) {
			return mViewDelegate.getDescent();
		} else {
			return 0;
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getLeading() {
		if (isVisible()) {
			return mViewDelegate.getLeading();
		} else {
			return 0;
		}

	}

	/** {@inheritDoc} */
	public void render(Device device, Rectangle clipRect, int x, int y,
			boolean selected) {
		if (isVisible()) {
			mViewDelegate.render(device, clipRect, x, y, selected);
		}
	}

	/** {@inheritDoc} */
	public void renderBackground(Device device, Rectangle clipRect,
			int x, int y, boolean selected, boolean selectable) {
	}

	/** {@inheritDoc} */
	public Layer getLayer() {
		return Layer.UNKNOWN;
	}
	
	/**
	 * @return String representation
	 */
	@Override
	public String toString() {
		return "<iv>";
	}

}
