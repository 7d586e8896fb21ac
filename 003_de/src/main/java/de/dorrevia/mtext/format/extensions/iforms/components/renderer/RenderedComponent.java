package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

/**
 * Draws one FormComponent onto a Device at a position in twips, optionally fitting the font size
 * to the available width.
 */
public abstract class RenderedComponent
{
    /**
     * The shrink loop stops once the text width lies within 90% to 110% of the target width.
     */
    public static final double OPTIMAL_FONT_MAX_DIFF = 1.1;  // 10% range
    public static final double OPTIMAL_FONT_MIN_DIFF = 0.9;  // 10% range
    public static final double OPTIMAL_FONT_MIN_POINTSIZE = 4; // font smaler than this too small
    public static final int TEXT_MARGIN = 2000; // 2000 Twips = 1,5mm
    public static final int ARROW_SIZE = 3500;

    public static double MAX_FONT_SIZE_MULTILINE=12;
    public static double LINE_SPACING_MULTILINE=1.2;
    
    protected static final LineWidth DEFAULT_LINE_WIDTH = new LineWidth( 1 );
    
    protected FormComponent mComponent;

    /** font manager, that is used to automatically add needed (partial) fonts */
    private final FontManager mFontManager;
    
    /** true, if the rendering takes place for the editor of a tool */
    protected boolean mEditor;

    /** the x position of the component */
    private int mRealPosX;
    
    /** the y position of the component */
    private int mRealPosY;

    /**
     * With absolutePosition, the component's twip coordinates are truncated to int and added to
     * the base. Without it, the base alone is the position.
     */
    public RenderedComponent( FormComponent component, FontManager fontManager, int baseX, int baseY, boolean absolutePosition, boolean editor )
    {
        mComponent = component;
        mFontManager = fontManager;
        mEditor = editor;
        mRealPosX = baseX;
        mRealPosY = baseY;
        if( absolutePosition )
        {
            mRealPosX += (int) mComponent.getX();
            mRealPosY += (int) mComponent.getY();
        }
    }

    abstract public void draw( Device device );
    
    /**
     * Draws at the origin by zeroing the position, then restores the saved position after draw
     * returns.
     */
    public void drawTopLeft( Device device )
    {
        final int tmpRealPosX = mRealPosX;
        final int tmpRealPosY = mRealPosY;
        mRealPosX = 0;
        mRealPosY = 0;
        draw( device );
        mRealPosX = tmpRealPosX;
        mRealPosY = tmpRealPosY;
    }
    
    /**
     * returns the font for the given font information. Font is automatically added if it is not currently cached and the text for the font is
     * set. The PointSize of the Font will be calculated if it is 0 (automatically set to optimal size).
     *  
     * @param fontInformation the font information of the property
     * @param color the color of the font
     * @param text the text which is to be painted with the font. Can be null.
     * @param widthForText the width of the whole widget minus the standard text insertion
     * @return the MuText font
     */
    protected FontData getFont( FontInformation fontInformation, Color color, String text, int widthForText )
    {
        // A point size of 0 means automatic. The computed size is written back into the passed
        // FontInformation, so a later call with the same object keeps that size.
        if( fontInformation.getPointSize() == 0 )
        {
            fontInformation.setPointSize( getOptimalFontSize( fontInformation, text, widthForText ) );
        }
        fontInformation.setColor ( color );
        return mFontManager.getFont( fontInformation );
    }

    private double getOptimalFontSize( FontInformation fi, String text, int widthForText )
    {
        // The starting size comes from the component height, unless the font already has a size.
        double fontSize = getDefaultFontSize( getHeight(), fi );
        FontData font = getNewFont( fi, fontSize );
        int textWidth = font.getStringWidth( text );
        // Sizing only ever shrinks. Text that already fits keeps the starting size.
        if( textWidth > widthForText )
        {
            // Worked example: 9000 available twips and a text width of 12000 give a ratio of 0.75,
            // so a 14 pt font is tried at 10.5 pt.
            double diff = (double) widthForText / textWidth;
            while( diff > OPTIMAL_FONT_MAX_DIFF || diff < OPTIMAL_FONT_MIN_DIFF )
            {
                fontSize *= diff; 
                if( fontSize <= OPTIMAL_FONT_MIN_POINTSIZE )
                {
                    // Sizes at or below 4 pt are clamped to 4 pt and the loop ends.
                    return OPTIMAL_FONT_MIN_POINTSIZE;
                }
                font = getNewFont( fi, fontSize );
                textWidth = font.getStringWidth( text );
                diff = (double) widthForText / textWidth;
                // The size is taken from the returned font, which may differ from the requested
                // one.
                fontSize = font.getPointSize();
            }
        } 
        return fontSize;
    }
    
    /**
     * This changes the point size of the passed FontInformation itself.
     */
    private FontData getNewFont( FontInformation fi, double newSize )
    {
        fi.setPointSize( newSize );
        return mFontManager.getFont( fi );
    }

    /**
     * Hidden components are skipped only outside the editor. The editor still draws them.
     */
    protected boolean notDraw()
    {
        if( mComponent.isHidden() && !mEditor )
        {
            return true;
        }
        return false;
    }
    
    public FormComponent getFormComponent()
    {
        return mComponent;
    }
    
    public int getWidth()
    {
        return (int) mComponent.getSize().getWidth();
    }
    
    public int getHeight()
    {
        return (int) mComponent.getSize().getHeight();
    }
    
    public int getPosX()
    {
        return mRealPosX;
    }
    
    public int getPosY()
    {
        return mRealPosY;
    }
    
    protected boolean hasFontManager()
    {
        if( mFontManager != null )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the default fontsize for a Widget (before the algorithm can calculate point sizes)
     * 
     * @param componentHeight the value of the height of the component
     * @param font {@link FontInformation} over which we can define the pointsize
     * @return the fontsize itself
     * 
     */
    public static double getDefaultFontSize( int componentHeight, FontInformation font )
    {
        if( font.getPointSize() > 0 )  // already font size set by user?
        {
            return font.getPointSize();
        }
        // Worked example: a height of 20000 twips gives 20000 / 1000 * 0.7 = 14 pt.
        return componentHeight / 1000.0 * 0.7;
    }
}
