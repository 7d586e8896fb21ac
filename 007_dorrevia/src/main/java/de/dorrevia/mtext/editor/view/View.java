package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.UnderlineStyle;

/**
 * Base of all renderable views; the defaults below describe a plain view without decorations.
 */
public abstract class View implements Renderable
{
	// break candidates (for auto formatting)
	static final int BREAK_NEVER =					100;
	/**
	 * Values returned by breakCandidate(); every view reports BREAK_NEVER unless it overrides it.
	 */
	static final int BREAK_HYPHENATION =			200;
	static final int BREAK_SPACE =					300;
	static final int BREAK_SPACE_BEFORE = 			320;
	static final int BREAK_TABSTOP =				400;
	static final int BREAK_END_CONDITIONAL =		450;
	
	static final int BREAK_START_CONDITIONAL =      460;

	static final int BREAK_ALWAYS =					500;

	/** break always before this element */
	static final int BREAK_BEFORE =					600;

	// getter
	public int breakCandidate()				{ return BREAK_NEVER; } 	// default
	public boolean isDisableLineBreak()			{ return false; }		
	
	public abstract int getChildCount();
	
	/**
	 * gets the width of this view
	 * @return width
	 */
	public abstract int getWidth();
	
	/**
	 * gets the height of this view
	 * @return height
	 */
	public abstract int getHeight();

	/**
	 * gets the formatted height of this view
	 * @return height
	 */
	int getFormattedHeight() { return getHeight(); }	
	/**
	 * Default descent is the full height and leading is zero, which puts the baseline at the
	 * bottom.
	 */
	public int getDescent() { return getHeight(); }
	public int getLeading() { return 0; }
	public boolean isUnderlined() { return false; }
	public UnderlineStyle getUnderlineStyle(boolean underlineThroughTabs) {
		// The underlineThroughTabs flag is ignored here; subclasses that override only
		// isUnderlined() get LINE.
		return isUnderlined() ? UnderlineStyle.LINE : UnderlineStyle.DEFAULT;
	}
	public int getUnderlineWidth() { return 0; }	// default
	public int getUnderlinePosition() { return 0; }	// default
	public boolean isStrikeThrough() { return false; }
	public int getStrikeThroughWidth() { return 0; }	// default
	public int getStrikeThroughPosition() { return 0; }	// default
	public boolean isBookmark() { return false; }
	public boolean isReversed() { return false; }	// default	
	public boolean isBlank() { return false; }
	public boolean isTabStop() { return false; }
	public boolean isPhantom() { return false; }	
	public boolean isOverlayed() { return false; }	
	
	/**
	 * get element of view (if view represents element)
	 * @return Element
	 */
	public abstract Element getElement();
	
	/**
	 * gets child view
	 * @param index
	 * @return View
	 */
	public abstract View getChild(int index);
	
	/**
	 * if true then element under mouse pointer is background text
	 * @return boolean
	 */
	public boolean isBackgroundView() {
		return false;
	}
	
	/**
	 * get text without any special UTF character (e.g. dynamic text fields, page numbers, tab characters ...) from this view
	 * @param textbuff
	 */
	void getAsText(StringBuilder textbuff) {
		// nothing
	}
	
	public Layer getBackgroundLayer()
	{
		// The background is drawn on the same layer as the view unless overridden.
		return getLayer();
	}

	public boolean isHyperlink() {
		return false;
	}	
	
	public int getCapHeight()
	{
		// Without font metrics, the cap height defaults to the full view height.
		return getHeight();
	}
	
	/**
	 * No-op hook called when the view's position changes; subclasses that track their position
	 * override it.
	 */
	public void positionChanged(Device device, int x, int y) {}
}
