package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A comb graf object. All its data (position, width, line heights, line widths,
 * font, colors, ...) is stored in a property map.
 */
public class Comb extends GrafObject implements FontUpdater
{
	/**
	 * Keys into the property map. Position and width must be present, because resizeBoundingBox
	 * unboxes and dereferences them.
	 */
	public static final String COMB_CHAR_COUNT_PROPERTY = "charactersCount";
	public static final String COMB_WIDTH_PROPERTY = "width";
	public static final String COMB_START_LINE_HEIGHT_PROPERTY = "startLineHeight";
	public static final String COMB_END_LINE_HEIGHT_PROPERTY = "endLineHeight";
	public static final String COMB_INNER_LINE_HEIGHT_PROPERTY = "innerLineHeight";
	public static final String COMB_SEPARATOR_LINE_HEIGHT_PROPERTY = "separatorLineHeight";
	public static final String COMB_SEPARATOR_POSITIONS_PROPERTY = "separatorPositions";
	public static final String COMB_OUTER_LINE_WIDTH_PROPERTY = "outerLineWidth";
	public static final String COMB_INNER_LINE_WIDTH_PROPERTY = "innerLineWidth";
	public static final String COMB_SEPARATOR_LINE_WIDTH_PROPERTY = "separatorLineWidth";
	public static final String COMB_FONT_INFORMATION_PROPERTY = "fontInformation";
	public static final String COMB_FONT_PROPERTY = "font";
	public static final String COMB_POSITION_PROPERTY = "position";
	public static final String COMB_TEXT_PROPERTY = "text";
	public static final String COMB_COLOR_PROPERTY = "color";
	public static final String COMB_TEXT_COLOR_PROPERTY = "textColor";
	public static final String COMB_BACKGROUND_COLOR_PROPERTY = "backgroundColor";
	
	/**
	 * Constructor.
	 * 
	 * @param properties the property map for this object.
	 * @param fontManager the font manager to load the font for the graf object.
	 */
	public Comb(HashMap<String, Object> properties, FontManager fontManager)
	{
		super(new BoundingBox());
		
		// The map is kept, not copied. resizeBoundingBox writes COMB_FONT_PROPERTY into the
		// caller's map.
		mProperties = properties;
		resizeBoundingBox(fontManager);
	}
	
	/**
	 * Constructor used for copy.
	 * 
	 * @param bounds the bounding box for the Comb element.
	 * @param properties the property map for this object.
	 */
	private Comb(BoundingBox bounds, HashMap<String, Object> properties)
	{
		// The bounds are taken as given and not recomputed.
		super(bounds);
		
		mProperties = properties;
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getType()
	 */
	public GrafObjectType getType()
	{
		return GrafObjectType.COMB;
	}

	/**
	 * Gets a copy of this Comb which has been transformed.
	 */
	public GrafObject getTransformed(Geometry.Matrix2DHfloat matrix)
	{
		if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix))
		{
			// The identity matrix returns this instance itself, not a copy.
			return this;
		}
		Point position = (Point)mProperties.get(COMB_POSITION_PROPERTY);
		// A shallow copy, so the original Comb keeps its position; the other values are shared.
		HashMap<String, Object> properties = new HashMap<String, Object>(mProperties);
		position = Geometry.vectorTransform(position, matrix);

		properties.put(COMB_POSITION_PROPERTY, position);

		Comb result = new Comb(mBoundingBox, properties);
		result.resizeBoundingBox((FontData)properties.get(COMB_FONT_PROPERTY));
		return result;
	}
	
	/**
	 * Returns a property value.
	 * 
	 * @param property the property to get.
	 * @return the corresponding value.
	 */
	public Object getValue(String property)
	{
		return mProperties.get(property);
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.graf.FontUpdater#updateFont(de.dorrevia.mtext.editor.model.FontManager, java.util.Map)
	 */
	public void updateFont(FontManager fontManager, Map<String, String> fontNameAliases)
	{
		if (fontManager != null)
		{
			FontInformation fontInfo = (FontInformation)mProperties.get(COMB_FONT_INFORMATION_PROPERTY);
			// This changes the shared FontInformation object in place before the font is loaded.
			fontInfo.setColor(Color.BLACK);
			
			mProperties.put(COMB_FONT_PROPERTY, fontManager.getFont(fontInfo));
			resizeBoundingBox(fontManager);
		}
	}
	
	/**
	 * Returns the FontData object for a certain fontManager using the provided fontInfo.
	 * 
	 * @param fontManager the font manager or null. If null this method will return null.
	 * @param fontInfo the font information to use.
	 * @return the loaded font object.
	 */
	private FontData getFont(FontManager fontManager, FontInformation fontInfo)
	{
		if (fontManager != null)
		{
			return fontManager.getFont(fontInfo);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the height of the comb lines - the maximum of all line heights.
	 * 
	 * @return the height.
	 */
	private int getHeight()
	{
		// The start height is mandatory, because unboxing a null here throws NullPointerException.
		Integer lineHeight = (Integer)mProperties.get(COMB_START_LINE_HEIGHT_PROPERTY);
		
		int startLineHeight = lineHeight;
		lineHeight = (Integer)mProperties.get(COMB_END_LINE_HEIGHT_PROPERTY);
		// End and inner heights fall back to the start height, and the separator height falls back
		// to the inner height. With start 100, end 80 and the others absent, the result is 100.
		int endLineHeight = lineHeight == null ? startLineHeight : lineHeight;
		lineHeight = (Integer)mProperties.get(COMB_INNER_LINE_HEIGHT_PROPERTY);
		int innerLineHeight = lineHeight == null ? startLineHeight : lineHeight;
		lineHeight = (Integer)mProperties.get(COMB_SEPARATOR_LINE_HEIGHT_PROPERTY);
		int separatorLineHeight = lineHeight == null ? innerLineHeight : lineHeight;
		
		int max = Math.max(startLineHeight, endLineHeight);
		max = Math.max(max, innerLineHeight);
		max = Math.max(max, separatorLineHeight);
		
		return max;
	}
	
	/**
	 * Resizes the bounding box - called during constructor and during updateFont() call.
	 * 
	 * @param fontManager the font manager for the drawing.
	 */
	private void resizeBoundingBox(FontManager fontManager)
	{
		FontInformation fontInfo = (FontInformation)mProperties.get(COMB_FONT_INFORMATION_PROPERTY);
		
		FontData font = getFont(fontManager, fontInfo);
		mProperties.put(COMB_FONT_PROPERTY, font);
		resizeBoundingBox(font);
	}
	
	/**
	 * Resizes the bounding box using an already loaded font.
	 * 
	 * @param font the loaded font or null.
	 */
	private void resizeBoundingBox(FontData font)
	{
		Point position = (Point)mProperties.get(COMB_POSITION_PROPERTY);
		int width = (Integer)mProperties.get(COMB_WIDTH_PROPERTY);

		// Without a font manager, ascent and descent are 0 and the box covers only the lines.
		int ascent = font == null ? 0 : font.getAscent();
		// 'j' is used as a glyph that reaches below the baseline.
		int desc = font == null ? 0 : font.getCharDescent('j');
		
		Integer lw = (Integer)mProperties.get(COMB_OUTER_LINE_WIDTH_PROPERTY);
		// The outer line width defaults to 1 when the property is absent.
		LineWidth lineWidth = new LineWidth(lw == null ? 1 : lw);
		
		double lineWidthTwips = Constants.pointToTwips(lineWidth.getPointWidth());
		// Rounds up so that the whole stroke lies inside the box, e.g. 15 twips gives 8.
		int lineWidthTwipsHalf = (int)Math.ceil(lineWidthTwips / 2);
		
		// The box extends by half the line width beyond the position and width. Its height is the
		// tallest line plus ascent plus descent.
		mBoundingBox = new BoundingBox(position.getX() - lineWidthTwipsHalf, position.getY() - lineWidthTwipsHalf, position.getX() + width + lineWidthTwipsHalf, position.getY() + getHeight() + ascent + desc + lineWidthTwipsHalf);
	}
	
	/**
	 * Map of the property elements of this comb element.
	 */
	HashMap<String, Object> mProperties;
}
