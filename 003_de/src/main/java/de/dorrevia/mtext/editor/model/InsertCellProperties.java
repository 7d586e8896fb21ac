/*
 * Collects the formatting a newly inserted table cell should get: four borders, a background
 * color, a cell paragraph style name, a font, and the style, properties and alignment of a
 * paragraph. Values come from the constructor, the setters or assignFromCell, which copies them
 * from an existing cell. applyCellProperties and applyParagraphProperties then write them onto the
 * new cell and its paragraph, and getBorders builds the cell borders from the four stored sides.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;
import java.util.Map;

public class InsertCellProperties
	{
	private Border mLeft;
	private Border mTop;
	private Border mRight;
	private Border mBottom;
	private Color mCellColor;
	private String mCellParStyle;
	private FontData mCellFont;
	private ParagraphStyle mParStyle;
	private ParagraphProperties mParProps;
	private ParagraphAlign mParAlign;
	
	public InsertCellProperties()
		{
		}
	
	/**
	 * Übernimmt die angegebene Schrift und, falls vorhanden, die angegebenen Rahmen.
	 */
	public InsertCellProperties(FontData cellFont, TableCellBorders borders)
		{
		mCellFont = cellFont;
		if (borders != null)
			{
			mLeft = borders.getLeft();
			mTop = borders.getTop();
			mRight = borders.getRight();
			mBottom = borders.getBottom();
			}
		}
	
	/**
	 * Returns the first direct child of the cell that is a Paragraph, or null when the cell has
	 * none.
	 */
	private Paragraph getCellParagraph(TableCell cell)
		{
		final int childCount = cell.getChildCount();
		for (int i = 0; i < childCount; ++i)
			{
			Element child = cell.getChild(i);
			if (child instanceof Paragraph)
				{
				return (Paragraph)child;
				}
			}
		return null;
		}
	
	void applyParagraphProperties(Paragraph par)
		{
		if (mParStyle != null)
			par.setStyle(mParStyle, false);
		// Each property of the source is copied by name onto par; the alignment is applied only
		// inside this branch, so an alignment stored without paragraph properties is not used.
		if (mParProps != null)
			{
			HashMap<String,Object> props = mParProps.toHashMap();
			for (Map.Entry<String,Object> e : props.entrySet())
				{
				String key = e.getKey();
				par.setPropertyValue(key, e.getValue());
				}
			par.setAlign(mParAlign);
			}
		}
		
	void applyCellProperties(Document document, TableCell newCell)
		{
		// The stored color is passed on even when it is null.
		newCell.setBackgroundColor(mCellColor, false);
		if (mCellParStyle != null)
			newCell.setParagraphStyleValue(document.getStyle(mCellParStyle));
		}
	
	/**
	 * Übernimmt noch nicht gesetzte Eigenschaften der Zelle.
	 * Bei override == true werden alle Eigenschaften übernommen, zusätzlich
	 * Schrift und Absatzeigenschaften des ersten Absatzes der Zelle.
	 */
	void assignFromCell(TableCell cell, boolean override)
		{
		// Without override, only the sides, color and style that are still null are filled from
		// the cell; with override, all of them are replaced.
		TableCellBorders nextBorders = cell.getBorders();
		if (mLeft == null || override)
			mLeft = nextBorders.getLeft();
		if (mTop == null || override)
			mTop = nextBorders.getTop();
		if (mBottom == null || override)
			mBottom = nextBorders.getBottom();
		if (mRight == null || override)
			mRight = nextBorders.getRight();
		if (mCellColor == null || override)
			{
			// A null cell color never replaces a stored one, even with override.
			Color color = cell.getBackgroundColorValue();
			if (color != null)
				mCellColor = color;
			}
		if (mCellParStyle == null || override)
			mCellParStyle = (cell.getParagraphStyle() == null) ? null : cell.getParagraphStyle().getName();
		if (override)
			{
			// The cell font is taken first and then replaced by the font of the cell's first
			// paragraph, if there is one.
			mCellFont = cell.getElementFont();
			Paragraph p = getCellParagraph(cell);
			if (p != null)
				{
				mCellFont = p.getElementFont();
				mParStyle = p.getStyle(false);
				// Keeps a reference to the paragraph itself as the property source, so later
				// changes to that paragraph show up when the properties are applied.
				mParProps = p;
				mParAlign = p.getAlign();
				}
			}
		}

	TableCellBorders getBorders()
		{
		// Only the left side is tested: if it is null, SIMPLE_BORDERS is returned; otherwise all
		// four stored sides are used, even if some of them are null.
		return (mLeft == null) ? TableBorderStyle.SIMPLE_BORDERS : new TableCellBorders(mLeft, mTop, mRight, mBottom);
		}
	
	public Border getLeft()
		{
		return mLeft;
		}

	public Border getTop()
		{
		return mTop;
		}

	public Border getRight()
		{
		return mRight;
		}

	public Border getBottom()
		{
		return mBottom;
		}

	public Color getCellColor()
		{
		return mCellColor;
		}

	public String getCellParStyle()
		{
		return mCellParStyle;
		}

	public FontData getCellFont()
		{
		return mCellFont;
		}

	public ParagraphStyle getParStyle()
		{
		return mParStyle;
		}

	public ParagraphProperties getParProps()
		{
		return mParProps;
		}
	
	public ParagraphAlign getParAlign()
		{
		return mParAlign;
		}

	public void setLeft(Border left)
		{
		this.mLeft = left;
		}

	public void setTop(Border top)
		{
		this.mTop = top;
		}

	public void setRight(Border right)
		{
		this.mRight = right;
		}

	public void setBottom(Border bottom)
		{
		this.mBottom = bottom;
		}

	public void setCellColor(Color cellColor)
		{
		this.mCellColor = cellColor;
		}

	public void setCellParStyle(String cellParStyle)
		{
		this.mCellParStyle = cellParStyle;
		}

	public void setCellFont(FontData cellFont)
		{
		this.mCellFont = cellFont;
		}
	
	public void setParStyle(ParagraphStyle parStyle)
		{
		this.mParStyle = parStyle;
		}
	
	public void setParProps(ParagraphProperties parProps)
		{
		this.mParProps = parProps;
		}

	public void setParAlign(ParagraphAlign parAlign)
		{
		this.mParAlign = parAlign;
		}
	}
