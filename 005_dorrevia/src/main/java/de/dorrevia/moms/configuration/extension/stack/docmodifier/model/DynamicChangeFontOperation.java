/*
 * Describes a font change for text inside a target rectangle and turns it into a
 * ChangeFontOperation once parameters are known. The public conversion creates the concrete
 * operation and hands it to the protected overload. That overload lets the superclass fill the
 * rectangle part from parameterMapping, then copies the font settings across unchanged, nulls
 * included.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;

import java.awt.Color;
import java.io.Serializable;
import java.util.Map;

public class DynamicChangeFontOperation extends DynamicTargetRectangleOperation {
	private static final long serialVersionUID = 1L;

	private String mFontName;

	/**
	 * Style, size and size difference are nullable Integers and are passed on to the operation as
	 * they are, null included.
	 */
	private Integer mFontStyle;

	private Integer mFontSize;

	private Integer mFontSizeDiff;

	/**
	 * Defaults to true, and it is still true after the full constructor, since that constructor
	 * never touches this flag.
	 */
	private boolean mAdjustLineSpacing = true;

	private Color mTextColor;

	public DynamicChangeFontOperation() {
		super();
	}

	public DynamicChangeFontOperation(DynamicRectangle targetRectangle, IntersectionType intersectionType) {
		super(targetRectangle, intersectionType);
	}

	/**
	 * Leaves mFontSizeDiff null and mAdjustLineSpacing at its default; the setters are the only
	 * way to change them.
	 */
	public DynamicChangeFontOperation(DynamicRectangle targetRectangle, IntersectionType intersectionType, String fontName, Integer fontSize,
			Integer fontStyle, Color textColor) {
		super(targetRectangle, intersectionType);
		this.mFontName = fontName;
		this.mFontSize = fontSize;
		this.mFontStyle = fontStyle;
		this.mTextColor = textColor;
	}

	public String getFontName() {
		return mFontName;
	}

	public void setFontName(String font) {
		this.mFontName = font;
	}

	public Integer getFontStyle() {
		return mFontStyle;
	}

	public void setFontStyle(Integer fontStyle) {
		this.mFontStyle = fontStyle;
	}

	public Integer getFontSize() {
		return mFontSize;
	}

	public void setFontSize(Integer size) {
		this.mFontSize = size;
	}

	public Color getTextColor() {
		return mTextColor;
	}

	public void setTextColor(Color color) {
		this.mTextColor = color;
	}

	public boolean isAdjustLineSpacing() {
		return mAdjustLineSpacing;
	}

	/**
	 * Returns the same value as isAdjustLineSpacing; both spellings read the one field.
	 */
	public boolean getAdjustLineSpacing() {
		return mAdjustLineSpacing;
	}

	public void setAdjustLineSpacing(boolean adjustLineSpacing) {
		this.mAdjustLineSpacing = adjustLineSpacing;
	}

	public Integer getFontSizeDiff() {
		return mFontSizeDiff;
	}

	public void setFontSizeDiff(Integer fontSizeDiff) {
		this.mFontSizeDiff = fontSizeDiff;
	}

	@Override
	public TargetRectangleOperation getStaticTargetRectangleOperation(Map<String, Serializable> parameterMapping) {
		return getStaticTargetRectangleOperation(new ChangeFontOperation(), parameterMapping);
	}

	@Override
	protected TargetRectangleOperation getStaticTargetRectangleOperation(TargetRectangleOperation instance, Map<String, Serializable> parameterMapping) {
		// The cast needs the object the superclass returns to be a ChangeFontOperation. The public
		// overload passes one in as the instance, and a caller passing another type would fail
		// here.
		ChangeFontOperation result = (ChangeFontOperation) super.getStaticTargetRectangleOperation(instance, parameterMapping);
		result.setFontName(mFontName);
		result.setFontSize(mFontSize);
		result.setFontSizeDiff(mFontSizeDiff);
		result.setFontStyle(mFontStyle);
		result.setTextColor(mTextColor);
		result.setAdjustLineSpacing(mAdjustLineSpacing);

		return result;
	}

	@Override
	public String toString() {
		// The rectangle and intersection type printed here are the superclass's protected fields.
		return "ChangeFontOperation [mFontName=" + mFontName + ", mFontStyle=" + mFontStyle + ", mFontSize=" + mFontSize + ", mFontSizeDiff="
				+ mFontSizeDiff + ", mAdjustLineSpacing=" + mAdjustLineSpacing + ", mTextColor=" + mTextColor + ", mTargetRectangle=" + mTargetRectangle
				+ ", mIntersectionType=" + mIntersectionType + "]";
	}
}
