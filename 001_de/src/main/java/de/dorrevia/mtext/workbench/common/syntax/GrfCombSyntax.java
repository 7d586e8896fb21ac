/*
 * Exposes one comb atom as editable properties in internal units: position, width, character
 * count, four line heights, line widths, colors, text and font. getBounds builds a rectangle whose
 * height is the tallest line height plus a text height measured from the font through the UI's
 * font manager. setBounds reverses this: it keeps the per-character cell width and changes the
 * character count to fit the new width, then scales every line height so the tallest fills the
 * height left after the text. Most accessors call mComb directly, so they need a comb atom to be
 * present.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.Set;

/**
 * Syntax element for comb field definitions.
 */
public class GrfCombSyntax extends GrfObjectSyntax implements IIdentifiableSyntax {

	/**
	 * The single comb atom; replaced in childAdded and reset to null in childRemoved.
	 */
	private AtomGrfCombSyntax mComb;

	public GrfCombSyntax() {
		this(null, null, new AtomGrfCombSyntax(null, null, 0,
				null, null, null, null, null, null, 1,
				1, 1, null, null, null, null, null, null,
				null, null));
	}

	public GrfCombSyntax(ISyntaxElement parent, ISourceCode sourceCode,
			AtomGrfCombSyntax comb) {
		super(parent, sourceCode);
		transferSnippet(comb);
	}

	protected void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		if (command instanceof AtomGrfCombSyntax) {
			// A new comb atom displaces the previous one.
			if (mComb != null) {
				remove(mComb, true);
			}
			mComb = (AtomGrfCombSyntax) command;
			transferSnippet(command);
		}
	}

	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		if (command instanceof AtomGrfCombSyntax) {
			if (mComb != null) {
				mComb = null;
			}
		}
	}

	/**
	 * Ascent plus the descent of 'j' plus the leading of 'J', e.g. 12 + 3 + 2 = 17; 0 when no font
	 * is set.
	 */
	public int getTextHeight() {
		FontInformation fi = getFont();
		if (fi!=null) {
			UI ui = UI.getInstance();
			FontManager fontManager = ui.getFontManager();
			FontData font = fontManager.getFont(fi);
			return font.getAscent() + font.getCharDescent('j') + font.getCharLeading('J');
		}
		return 0;
	}
	
	public Rectangle getBounds() {
		// Any value missing from the atom falls back to 1 rather than 0.
		int left = 1, top = 1, width = 1, startLineHeight = 1, endLineHeight = 1, innerLineHeight = 1, separatorLineHeight = 1;
		UnitValue value;
		value = mComb.getLeft();
		if (value!=null) {
			left = (int) value.getValue(UnitValue.INTERNAL);
		}
		value = mComb.getTop();
		if (value!=null) {
			top = (int) value.getValue(UnitValue.INTERNAL);
		}
		value = mComb.getWidth();
		if (value!=null) {
			width = (int) value.getValue(UnitValue.INTERNAL);
		}
		value = mComb.getStartLineHeight();
		if (value!=null) {
			startLineHeight = (int) value.getValue(UnitValue.INTERNAL);
		}
		value = mComb.getEndLineHeight();
		if (value!=null) {
			endLineHeight = (int) value.getValue(UnitValue.INTERNAL);
		}
		value = mComb.getInnerLineHeight();
		if (value!=null) {
			innerLineHeight = (int) value.getValue(UnitValue.INTERNAL);
		}
		value = mComb.getSeparatorLineHeight();
		if (value!=null) {
			separatorLineHeight = (int) value.getValue(UnitValue.INTERNAL);
		}
		// Example: start 20, end missing (1), inner 10, separator 5 and a text height of 17 give a
		// height of 20 + 17 = 37.
		int height = Math.max(startLineHeight, endLineHeight);
		height = Math.max(height, innerLineHeight);
		height = Math.max(height, separatorLineHeight);
		height = height + getTextHeight();
		Rectangle bounds = new Rectangle(left, top, width, height);
		return bounds;
	}
	
	public void setBounds(Rectangle bounds) {
		mComb.setLeft(new UnitValue(bounds.getLeft(), UnitValue.INTERNAL));
		mComb.setTop(new UnitValue(bounds.getTop(), UnitValue.INTERNAL));
		
		int newWidth = bounds.getWidth();
		
		// calculate the new width for the comb
		int currentWidth = getWidth() == 0 ? newWidth : getWidth();
		int charCount = getCharactersCount() == 0 ? 1 : getCharactersCount();
		float charWidth = (float)currentWidth / charCount;
		
		int newCharCount = Math.round((float)newWidth / charWidth);
		
		// The stored width is always a whole number of cells, so it can differ from
		// bounds.getWidth().
		mComb.setWidth(new UnitValue(charWidth * newCharCount, UnitValue.INTERNAL));
		mComb.setCharactersCount(newCharCount);
		
		// What remains after the text height goes to the lines. Every line height is scaled by
		// that height divided by the tallest line height.
		int height = bounds.getHeight();
		height = height - getTextHeight();
		Integer startLineHeight = getStartLineHeight();
		// A missing start height takes the whole remaining height, and missing heights elsewhere
		// count as 0. Example: 37 - 17 = 20 left, start 10 and inner 5 give factor 2, so start 20
		// and inner 10.
		if (startLineHeight == null) {
			startLineHeight = height;
		}
		Integer endLineHeight = getEndLineHeight();
		if (endLineHeight == null) {
			endLineHeight = 0;
		}
		Integer innerLineHeight = getInnerLineHeight();
		if (innerLineHeight == null) {
			innerLineHeight = 0;
		}
		Integer separatorLineHeight = getSeparatorLineHeight();
		if (separatorLineHeight == null) {
			separatorLineHeight = 0;
		}
		
		float factor = 0;
		int maxLineHeight = Math.max(Math.max(startLineHeight, endLineHeight),
				Math.max(innerLineHeight, separatorLineHeight));
		// If every height is 0 the factor stays 0, and all written heights become 0.
		if (maxLineHeight > 0) {
			factor = ((float)height) / maxLineHeight;
		}
		
		// The start height is always written; the other three are written only if they were set
		// before, so unset heights stay unset.
		mComb.setStartLineHeight(new UnitValue(startLineHeight * factor, UnitValue.INTERNAL));
		if (getEndLineHeight() != null) {
			mComb.setEndLineHeight(new UnitValue(endLineHeight * factor, UnitValue.INTERNAL));
		}
		if (getInnerLineHeight() != null) {
			mComb.setInnerLineHeight(new UnitValue(innerLineHeight * factor, UnitValue.INTERNAL));
		}
		if (getSeparatorLineHeight() != null) {
			mComb.setSeparatorLineHeight(new UnitValue(separatorLineHeight * factor, UnitValue.INTERNAL));
		}
		
	}

	/**
	 * Same id scheme as the other shapes: an empty id is generated and stored only when
	 * forceGenerate is set; null without a comb atom.
	 */
	public String getId(boolean forceGenerate) {
		String id = null;
		if (mComb != null) {
			id = mComb.getId();
			if (StringUtilities.isEmpty(id) && forceGenerate) {
				id = SyntaxElementIdGenerator.generateId(this);
				mComb.setId(id);
			}
		}
		return id;
	}

	public void setId(String id) {
		if (mComb != null) {
			mComb.setId(id);
		}
	}

	public String getGeneratedIdBase() {
		return "comb";
	}
	
	public int getCharactersCount() {
		return mComb.getCharactersCount();
	}

	public void setCharactersCount(int charactersCount) {
		mComb.setCharactersCount(charactersCount);
	}

	public int getWidth() {
		UnitValue width = mComb.getWidth();
		// 0 when unset, which setBounds treats as "use the new width".
		return width == null ? 0 : (int)width.getValue(UnitValue.INTERNAL);
	}

	public void setWidth(int width) {
		mComb.setWidth(new UnitValue(width, UnitValue.INTERNAL));
	}

	public Integer getStartLineHeight() {
		UnitValue lineHeight = mComb.getStartLineHeight();
		// Truncated to int; null when unset, whereas getBounds substitutes 1.
		return lineHeight == null ? null : (int)lineHeight.getValue(UnitValue.INTERNAL);
	}

	public void setStartLineHeight(int startLineHeight) {
		mComb.setStartLineHeight(new UnitValue(startLineHeight, UnitValue.INTERNAL));
	}

	public Integer getEndLineHeight() {
		UnitValue lineHeight = mComb.getEndLineHeight();
		return lineHeight == null ? null : (int)lineHeight.getValue(UnitValue.INTERNAL);
	}

	public void setEndLineHeight(Integer endLineHeight) {
		if (endLineHeight == null) {
			mComb.setEndLineHeight(null);
		} else {
			mComb.setEndLineHeight(new UnitValue(endLineHeight, UnitValue.INTERNAL));
		}
	}

	public Integer getInnerLineHeight() {
		UnitValue lineHeight = mComb.getInnerLineHeight();
		return lineHeight == null ? null : (int)lineHeight.getValue(UnitValue.INTERNAL);
	}

	public void setInnerLineHeight(Integer innerLineHeight) {
		if (innerLineHeight == null) {
			mComb.setInnerLineHeight(null);
		} else {
			mComb.setInnerLineHeight(new UnitValue(innerLineHeight, UnitValue.INTERNAL));
		}
	}

	public Integer getSeparatorLineHeight() {
		UnitValue lineHeight =mComb.getSeparatorLineHeight();
		return lineHeight == null ? null : (int)lineHeight.getValue(UnitValue.INTERNAL);
	}

	public void setSeparatorLineHeight(Integer separatorLineHeight) {
		if (separatorLineHeight == null) {
			mComb.setSeparatorLineHeight(null);
		} else {
			mComb.setSeparatorLineHeight(new UnitValue(separatorLineHeight, UnitValue.INTERNAL));
		}
	}

	public Set<Integer> getSeparatorPositions() {
		Set<Integer> separatorPositions = mComb.getSeparatorPositions();
		return separatorPositions;
	}

	public void setSeparatorPositions(Set<Integer> separatorPositions) {
		mComb.setSeparatorPositions(separatorPositions);
	}

	public int getOuterLineWidth() {
		return mComb.getOuterLineWidth();
	}

	public void setOuterLineWidth(int outerLineWidth) {
		mComb.setOuterLineWidth(outerLineWidth);
	}

	public int getInnerLineWidth() {
		return mComb.getInnerLineWidth();
	}

	public void setInnerLineWidth(int innerLineWidth) {
		mComb.setInnerLineWidth(innerLineWidth);
	}

	public int getSeparatorLineWidth() {
		return mComb.getSeparatorLineWidth();
	}

	public void setSeparatorLineWidth(int separatorLineWidth) {
		mComb.setSeparatorLineWidth(separatorLineWidth);
	}

	public Color getColor() {
		Color color = mComb.getColor();
		// Unset colors read as black here, and the background below reads as white.
		return color == null ? Color.BLACK : color;
	}

	public void setColor(Color color) {
		mComb.setColor(color);
	}

	public Color getTextColor() {
		Color textColor = mComb.getTextColor();
		return textColor == null ? Color.BLACK : textColor;
	}

	public void setTextColor(Color textColor) {
		mComb.setTextColor(textColor);
	}

	public Color getBackgroundColor() {
		Color backgroundColor = mComb.getBackgroundColor();
		return backgroundColor == null ? Color.WHITE : backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		mComb.setBackgroundColor(backgroundColor);
	}

	public String getText() {
		String text = mComb.getText();
		// Never null: an unset text reads as the empty string.
		return text == null ? "" : text;
	}

	public void setText(String text) {
		mComb.setText(text);
	}

	public FontInformation getFont() {
		return mComb.getFont();
	}

	public void setFont(FontInformation font) {
		mComb.setFont(font);
	}

	public int getLeft() {
		UnitValue left = mComb.getLeft();
		// Unset left and top read as 0 here, while getBounds uses 1.
		return left == null ? 0 : (int)left.getValue(UnitValue.INTERNAL);
	}
	
	public void setLeft(int left) {
		mComb.setLeft(new UnitValue(left, UnitValue.INTERNAL));
	}
	
	public int getTop() {
		UnitValue top = mComb.getTop();
		return top == null ? 0 : (int)top.getValue(UnitValue.INTERNAL);
	}
	
	public void setTop(int top) {
		mComb.setTop(new UnitValue(top, UnitValue.INTERNAL));
	}
}
