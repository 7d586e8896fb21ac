package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.Constants;

/**
 * This is used as a base class for all Graf elements which contain attributes
 * describing the way the object has to be painted on the screen.
 * 
 * This base class stores a PaintAttributes instance within the GrafObject.
 */
public abstract class AttributedGrafObject extends GrafObject
{
	/**
	 * Constructor.
	 * 
	 * @param box the bounding box for the unit.
	 * @param attributes the attributes to use for the row.
	 */
	public AttributedGrafObject(BoundingBox box, PaintAttributes attributes)
	{
		super(box);

		mAttributes = attributes;
	}
	
	/**
	 * Returns the attributes for this row.
	 */
	public PaintAttributes getPaintAttributes()
	{
		return mAttributes;
	}
	
	/**
	 * Gets a copy of this object which has modified paint attributes set.
	 * 
	 * @param attributes the new attributes for the line.
	 */
	public abstract AttributedGrafObject getModifiedAttributes(PaintAttributes attributes);
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getBoundingBox()
	 */
	public BoundingBox getBoundingBox()
	{
		BoundingBox result = mBoundingBox;
		if (mAttributes != null)
		{
			// The stroke is centred on the outline, so half the line width lies outside the raw
			// box on each side.
			int x = result.getMin().x();
			int y = result.getMin().y();
			int height = result.getHeight();
			int width = result.getWidth();

			LineWidth lineWidth = mAttributes.getLineAttributes().getLineWidth();
			double lineWidthTwips = Constants.pointToTwips(lineWidth.getPointWidth());
			int lineWidthTwipsInt = (int)Math.round(lineWidthTwips);
			// Rounding is done separately, so the sides can differ by one. For 15 twips the min
			// corner moves by 8 (7.5 rounded), the width grows by 15, and the max side gains only
			// 7.
			int lineWidthTwipsHalf = (int)Math.round(lineWidthTwips / 2);
			
			y -= lineWidthTwipsHalf;
			x -= lineWidthTwipsHalf;
			height += lineWidthTwipsInt;
			width += lineWidthTwipsInt;
			
			// A new box is returned; mBoundingBox itself is never widened.
			result = new BoundingBox(x, y, x + width, y + height);
		}
		return result;
	}
	/** The paint attributes to set before the paragraph lines should be rendered. */
	private final PaintAttributes mAttributes;
}
