package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfCombSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.util.HashMap;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Represents a vector graphic combs element.
 */
public class CombObject extends AbstractVectorGraphicChildObject {

	/**
	 * Every accessor below casts the element to GrfCombSyntax, so an element of any other type
	 * makes each of them throw ClassCastException.
	 */
	public CombObject() {
		this(null);
	}

	public CombObject(GrfCombSyntax data) {
		super(data);
	}

	@Override
	ISyntaxElement createDefaultData() {
		return new GrfCombSyntax();
	}

	@Override
	public void setBounds(Rectangle bounds) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		// Both position and size are converted, by computeElementPosition and computeElementSize,
		// and then stored together as one device rectangle. Listeners are notified only after that
		// write.
		Point position = computeElementPosition(bounds.x, bounds.y);
		Point size = computeElementSize(bounds.width, bounds.height);
		syntax.setBounds(createDeviceRectangle(position.x, position.y, size.x, size.y));
		fireSetBounds();
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("CombObject.DISPLAY_NAME");
	}
	
	/**
	 * Gets the characters count
	 * @return The count of characters
	 */
	public int getCharactersCount() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getCharactersCount();
	}
	
	/**
	 * Sets the characters count
	 * @param charactersCount The count of characters
	 */
	public void setCharactersCount(int charactersCount) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setCharactersCount(charactersCount);
		// This is the only setter that also fires firePropertyChange, and it does so before the
		// bounds change. Every other setter here fires only fireSetBounds, even for colors, text
		// and font.
		firePropertyChange();
		fireSetBounds();
	}

	/**
	 * Gets the whole width used
	 * @return The width
	 */
	public int getWidth() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getWidth();
	}

	/**
	 * Sets the whole width used
	 * @param width The width
	 */
	public void setWidth(int width) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setWidth(width);
		fireSetBounds();
	}
	
	/**
	 * Gets the start line height
	 * @return The height
	 */
	public Integer getStartLineHeight() {
		// The line-height getters return Integer, so callers must allow for null. The matching
		// setters take int and so can never store null.
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getStartLineHeight();
	}

	/**
	 * Sets the start line height
	 * @param startLineHeight The height
	 */
	public void setStartLineHeight(int startLineHeight) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		// Each setter writes to the syntax element first and notifies afterwards, so listeners
		// read the new value.
		syntax.setStartLineHeight(startLineHeight);
		fireSetBounds();
	}

	/**
	 * Gets the end line height
	 * @return The height
	 */
	public Integer getEndLineHeight() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getEndLineHeight();
	}

	/**
	 * Sets the end line height
	 * @param endLineHeight The height
	 */
	public void setEndLineHeight(int endLineHeight) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setEndLineHeight(endLineHeight);
		fireSetBounds();
	}

	/**
	 * Gets the inner line height
	 * @return The height
	 */
	public Integer getInnerLineHeight() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getInnerLineHeight();
	}

	/**
	 * Sets the inner line height
	 * @param innerLineHeight The height
	 */
	public void setInnerLineHeight(int innerLineHeight) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setInnerLineHeight(innerLineHeight);
		fireSetBounds();
	}
	
	/**
	 * Gets the separator line height
	 * @return The height
	 */
	public Integer getSeparatorLineHeight() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getSeparatorLineHeight();
	}
	
	/**
	 * Sets the separator line height
	 * @param separatorLineHeight The height
	 */
	public void setSeparatorLineHeight(int separatorLineHeight) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setSeparatorLineHeight(separatorLineHeight);
		fireSetBounds();
	}
	
	/**
	 * Gets the separator positions
	 * @return The positions
	 */
	public Set<Integer> getSeparatorPositions() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getSeparatorPositions();
	}

	/**
	 * Sets the separator positions
	 * @param separatorPositions The positions
	 */
	public void setSeparatorPositions(Set<Integer> separatorPositions) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setSeparatorPositions(separatorPositions);
		fireSetBounds();
	}

	/**
	 * Gets the width of the outer line
	 * @return The width
	 */
	public int getOuterLineWidth() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getOuterLineWidth();
	}

	/**
	 * Sets the width of the outer line
	 * @param outerLineWidth The width
	 */
	public void setOuterLineWidth(int outerLineWidth) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setOuterLineWidth(outerLineWidth);
		fireSetBounds();
	}

	/**
	 * Gets the width of the inner line
	 * @return The width
	 */
	public int getInnerLineWidth() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getInnerLineWidth();
	}

	/**
	 * Sets the width of the inner line
	 * @param innerLineWidth The width
	 */
	public void setInnerLineWidth(int innerLineWidth) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setInnerLineWidth(innerLineWidth);
		fireSetBounds();
	}

	/**
	 * Gets the width of the separator line
	 * @return The width
	 */
	public int getSeparatorLineWidth() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getSeparatorLineWidth();
	}

	/**
	 * Sets the width of the separator line
	 * @param separatorLineWidth The width
	 */
	public void setSeparatorLineWidth(int separatorLineWidth) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setSeparatorLineWidth(separatorLineWidth);
		fireSetBounds();
	}
	
	/**
	 * Gets the color
	 * @return The color
	 */
	public Color getColor() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getColor();
	}
	
	/**
	 * Sets the color
	 * @param color The color
	 */
	public void setColor(Color color) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setColor(color);
		fireSetBounds();
	}

	/**
	 * Gets the text color
	 * @return The color
	 */
	public Color getTextColor() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getTextColor();
	}
	
	/**
	 * Sets the text color
	 * @param textColor The color
	 */
	public void setTextColor(Color textColor) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setTextColor(textColor);
		fireSetBounds();
	}

	/**
	 * Gets the background color
	 * @return The color
	 */
	public Color getBackgroundColor() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getBackgroundColor();
	}
	
	/**
	 * Sets the background color
	 * @param backgroundColor The color
	 */
	public void setBackgroundColor(Color backgroundColor) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setBackgroundColor(backgroundColor);
		fireSetBounds();
	}

	/**
	 * Gets the text to be displayed
	 * @return The text
	 */
	public String getText() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getText();
	}
	
	/**
	 * Sets the text to be displayed
	 * @param text The text
	 */
	public void setText(String text) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setText(text);
		fireSetBounds();
	}
	
	/**
	 * Gets the font
	 * @return The font
	 */
	public FontInformation getFont() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getFont();
	}
	
	/**
	 * Sets the font
	 * @param font The font
	 */
	public void setFont(FontInformation font) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setFont(font);
		fireSetBounds();
	}

	/**
	 * Gets the left border of the out rectangle
	 * @return The border
	 */
	public int getLeft() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getLeft();
	}

	/**
	 * Sets the left border of the out rectangle
	 * @param left The border
	 */
	public void setLeft(int left) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setLeft(left);
		fireSetBounds();
	}

	/**
	 * Gets the top border of the out rectangle
	 * @return The border
	 */
	public int getTop() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getTop();
	}
	
	/**
	 * Sets the top border of the out rectangle
	 * @param top The border
	 */
	public void setTop(int top) {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		syntax.setTop(top);
		fireSetBounds();
	}
	
	/**
	 * Gets all properties
	 * @return The properties
	 */
	public HashMap<String, Object> getProperties() {
		// A new map is built on each call. Its keys are fixed names such as "charactersCount" and
		// "fontInformation" that readers of the map depend on. HashMap accepts null values, so a
		// getter returning null yields an entry with a null value rather than a missing key. The
		// text height is not included.
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("charactersCount", getCharactersCount());
		properties.put("color", getColor());
		properties.put("endLineHeight", getEndLineHeight());
		properties.put("fontInformation", getFont());
		properties.put("innerLineHeight", getInnerLineHeight());
		properties.put("separatorLineHeight", getSeparatorLineHeight());
		properties.put("separatorPositions", getSeparatorPositions());
		properties.put("outerLineWidth", getOuterLineWidth());
		properties.put("innerLineWidth", getInnerLineWidth());
		properties.put("separatorLineWidth", getSeparatorLineWidth());
		// Left and top go in together as one Point under "position", so left 100 and top 250 give
		// (100, 250). There are no separate "left" or "top" keys.
		properties.put("position", new Point(getLeft(), getTop()));
		properties.put("startLineHeight", getStartLineHeight());
		properties.put("textColor", getTextColor());
		properties.put("text", getText());
		properties.put("width", getWidth());
		properties.put("backgroundColor", getBackgroundColor());
		return properties;
	}

	/**
	 * Gets the text height
	 * @return The text height
	 */
	public int getTextHeight() {
		GrfCombSyntax syntax = (GrfCombSyntax) getElement();
		return syntax.getTextHeight();
	}
}
