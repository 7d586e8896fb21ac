/*
 * Holds the forms designer's default font, line and fill settings in one shared instance that is
 * built lazily from the plugin preferences. getModel creates it on first use by starting from
 * built-in defaults and overriding each value whose stored string parses. A value that fails to
 * parse is logged and the default stays in place. Callers change values through the setters, and
 * saveModel writes all six values back as strings and persists the preferences.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;

import org.eclipse.core.runtime.Preferences;

/**
 * This class represents the default properties for the forms designer.
 */
public class DefaultFormsPropertiesModel 
{
	/**
	 * Preference keys. Loading and saving must use the same key for each property.
	 */
	public static final String DEF_FONT_INFORMATION_NAME = "defaultFontInformationProperty";
    public static final String DEF_LINE_COLOR_NAME = "defaultLineColorProperty";
    public static final String DEF_LINE_STYLE_NAME = "defaultLineStyleProperty";
    public static final String DEF_LINE_WIDTH_NAME = "defaultLineWidthProperty";
    public static final String DEF_FILL_COLOR_NAME = "defaultFillColorProperty";
    public static final String DEF_FILL_STYLE_NAME = "defaultFillStyleProperty";
    
    /**
     * Built-in defaults. The font default is taken from the UI singleton when this class is
     * initialised, so the UI must be available by then.
     */
    public static final FontInformation DEF_FONT_INFORMATION_VALUE = UI.getInstance().getDefaultFont();
    public static final Color DEF_LINE_COLOR_VALUE = Color.BLACK;
    public static final PenStyle DEF_LINE_STYLE_VALUE = PenStyle.PS_SOLID;
    public static final int DEF_LINE_WIDTH_VALUE = 1;
    public static final Color DEF_FILL_COLOR_VALUE = Color.WHITE;
    public static final BrushStyle DEF_FILL_STYLE_VALUE = BrushStyle.BS_SOLID;    
    
    /**
     * Current values of the shared instance. Nothing here enforces non-null, but every field must
     * be set before saveModel is called.
     */
    private FontInformation mFontInformation;
    private Color mLineColor;
    private PenStyle mLineStyle;
    private LineWidth mLineWidth;
    private Color mFillColor;
    private BrushStyle mFillStyle;
    
    /**
     * Lazily created shared instance. It is kept for the rest of the session once getModel has
     * built it.
     */
    private static DefaultFormsPropertiesModel mModel;
    
    /**
     * Starts every property at its built-in default. getModelFromPreferences then overwrites these
     * defaults one by one.
     */
    private DefaultFormsPropertiesModel()
    {
    	this.mFontInformation = DEF_FONT_INFORMATION_VALUE;
    	this.mLineColor = DEF_LINE_COLOR_VALUE;
    	this.mLineStyle = DEF_LINE_STYLE_VALUE;
    	// The default line width is parsed from the literal "1mm" here, not taken from the int
    	// constant DEF_LINE_WIDTH_VALUE.
    	this.mLineWidth = Constants.mgrafStringToLineWidth( "1mm", 0 );
    	this.mFillColor = DEF_FILL_COLOR_VALUE;
    	this.mFillStyle = DEF_FILL_STYLE_VALUE;
    }
    
    /**
     * Takes each value exactly as given, with no defaults and no null checks.
     */
    private DefaultFormsPropertiesModel( FontInformation fontInformation, Color lineColor, PenStyle lineStyle, 
    		                             LineWidth lineWidth, Color fillColor, BrushStyle fillStyle )
    {
        this.mFontInformation = fontInformation;
        this.mLineColor = lineColor;
        this.mLineStyle = lineStyle;
        this.mLineWidth = lineWidth;
        this.mFillColor = fillColor;
        this.mFillStyle = fillStyle;
    }
    
	/**
	 * @return Returns the fontInformation.
	 */
	public FontInformation getFontInformation() {
		return this.mFontInformation;
	}
	/**
	 * @param fontInformation The fontInformation to set.
	 */
	public void setFontInformation( FontInformation fontInformation ) {
		// Setters change only the in-memory instance. The preferences stay unchanged until
		// saveModel runs.
		this.mFontInformation = fontInformation;
	}
	
	/**
	 * @return Returns the lineColor.
	 */
	public Color getLineColor() {
		return this.mLineColor;
	}
	/**
	 * @param lineColor The lineColor to set.
	 */
	public void setLineColor( Color lineColor ) {
		this.mLineColor = lineColor;
	}
	
	/**
	 * @return Returns the lineStyle.
	 */
	public PenStyle getLineStyle() {
		return this.mLineStyle;
	}
	/**
	 * @param lineStyle The lineStyle to set.
	 */
	public void setLineStyle( PenStyle lineStyle ) {
		this.mLineStyle = lineStyle;
	}
	
	/**
	 * @return Returns the lineWidth.
	 */
	public LineWidth getLineWidth() {
		return this.mLineWidth;
	}
	/**
	 * @param lineWidth The lineWidth to set.
	 */
	public void setLineWidth( LineWidth lineWidth ) {
		this.mLineWidth = lineWidth;
	}
	
	/**
	 * @return Returns the fillColor.
	 */
	public Color getFillColor() {
		return this.mFillColor;
	}
	/**
	 * @param fillColor The fillColor to set.
	 */
	public void setFillColor( Color fillColor ) {
		this.mFillColor = fillColor;
	}
	
	/**
	 * @return Returns the fillStyle.
	 */
	public BrushStyle getFillStyle() {
		return this.mFillStyle;
	}
	/**
	 * @param fillStyle The fillStyle to set.
	 */
	public void setFillStyle( BrushStyle fillStyle ) {
		this.mFillStyle = fillStyle;
	}
	
	/**
	 * The first call reads the plugin preferences. Later calls return the same cached object, even
	 * after its values have been changed through the setters.
	 */
	public static DefaultFormsPropertiesModel getModel()
	{
		if( mModel == null )
		{
			final Preferences pref = FormsEditorPlugin.getDefault().getPluginPreferences();
			mModel = getModelFromPreferences( pref );
		}
		return mModel;
	}
	
	/**
	 * The values are first copied into the preference store, then the plugin is asked to save it.
	 * Without the second step the changes would live only in memory.
	 */
	public void saveModel()
	{
		final Preferences pref = FormsEditorPlugin.getDefault().getPluginPreferences();
		setModelToPreferences( pref );
		FormsEditorPlugin.getDefault().savePluginPreferences();
	}
	
	/**
	 * Each of the six properties goes through the same steps: read the string, skip it if it is
	 * null or empty, parse it, and on failure log the error and keep the constructor default. One
	 * bad value therefore never discards the others.
	 */
	private static DefaultFormsPropertiesModel getModelFromPreferences( Preferences pref )
	{
		DefaultFormsPropertiesModel model = new DefaultFormsPropertiesModel();
		String fontProperty = pref.getString( DEF_FONT_INFORMATION_NAME );
		String lineColorProperty = pref.getString( DEF_LINE_COLOR_NAME );
		String lineStyleProperty = pref.getString( DEF_LINE_STYLE_NAME );
		String lineWidthProperty = pref.getString( DEF_LINE_WIDTH_NAME );
		String fillColorProperty = pref.getString( DEF_FILL_COLOR_NAME );
		String fillStyleProperty = pref.getString( DEF_FILL_STYLE_NAME );
		
		// An empty or missing entry means "not stored", so the built-in default remains.
		if( fontProperty != null && !"".equals( fontProperty ) )
		{
		    try
		    {
		        FontInformation fontInformation = FontInformation.parse( fontProperty );
		        model.setFontInformation( fontInformation );
		    }
		    catch( IllegalArgumentException e )
		    {
	            // Logged at level 3 and then ignored, so getModel still returns a usable model.
	            Debug.message( "Unable to load forms editor default property. Property name: " + DEF_FONT_INFORMATION_NAME + " value: " + fontProperty + " Reason: " + e.getMessage(), 3 );
		    }
		}
		if( lineColorProperty != null && !"".equals( lineColorProperty ) )
		{
		    try
		    {
		        Color lineColor = Color.parse( lineColorProperty );
		        model.setLineColor( lineColor );
		    }
		    catch( IllegalArgumentException e )
		    {
	            Debug.message( "Unable to load forms editor default property. Property name: " + DEF_LINE_COLOR_NAME + " value: " + lineColorProperty + " Reason: " + e.getMessage(), 3 );
		    }
		}
		if( lineStyleProperty != null && !"".equals( lineStyleProperty ) )
		{
		    try
		    {
		        PenStyle lineStyle = PenStyle.parse( lineStyleProperty );
		        model.setLineStyle( lineStyle );
		    }
		    catch( IllegalArgumentException e )
		    {
	            Debug.message( "Unable to load forms editor default property. Property name: " + DEF_LINE_STYLE_NAME + " value: " + lineStyleProperty + " Reason: " + e.getMessage(), 3 );
		    }
		}
		if( lineWidthProperty != null && !"".equals( lineWidthProperty ) )
		{
		    try
		    {
		        // Only NumberFormatException is caught for the width. Any other exception from
		        // this conversion leaves getModelFromPreferences and therefore getModel.
		        model.setLineWidth( Constants.mgrafStringToLineWidth( lineWidthProperty, 0 ) );
		    }
		    catch( NumberFormatException e )
		    {
		        Debug.message( "Unable to load forms editor default property. Property name: " + DEF_LINE_WIDTH_NAME + " value: " + lineWidthProperty + " Reason: " + e.getMessage(), 3 );
		    }
		}
		if( fillColorProperty != null && !"".equals( fillColorProperty ) )
		{
		    try
		    {
		        Color fillColor = Color.parse( fillColorProperty );
		        model.setFillColor( fillColor );
		    }
		    catch( IllegalArgumentException e )
		    {
	            Debug.message( "Unable to load forms editor default property. Property name: " + DEF_FILL_COLOR_NAME + " value: " + fillColorProperty + " Reason: " + e.getMessage(), 3 );
		    }
		}
		if( fillStyleProperty != null && !"".equals( fillStyleProperty ) )
		{
		    try
		    {
		        BrushStyle fillStyle = BrushStyle.parse( fillStyleProperty );
		        model.setFillStyle( fillStyle );
		    }
		    catch( IllegalArgumentException e )
		    {
	            Debug.message( "Unable to load forms editor default property. Property name: " + DEF_FILL_STYLE_NAME + " value: " + fillStyleProperty + " Reason: " + e.getMessage(), 3 );
		    }
		}
		// Every field now holds either a parsed stored value or its default.
		return model;
	}
	
	/**
	 * Font is written with encode(), the line width with toMTextString() and the others with
	 * toString(). These strings must stay readable by the matching parse methods used when loading.
	 */
	private Preferences setModelToPreferences( Preferences pref )
	{
        // Each getter result is dereferenced to build its string. A property set to null makes
        // this method fail with a NullPointerException.
        final FontInformation fontInformation = this.getFontInformation();
        pref.setValue( DEF_FONT_INFORMATION_NAME, fontInformation.encode() );
		final Color lineColor = this.getLineColor();
		pref.setValue( DEF_LINE_COLOR_NAME, lineColor.toString() );
		final PenStyle lineStyle = this.getLineStyle();
		pref.setValue( DEF_LINE_STYLE_NAME, lineStyle.toString() );
		final LineWidth lineWidth = this.getLineWidth();
		pref.setValue( DEF_LINE_WIDTH_NAME, lineWidth.toMTextString() );
        final Color fillColor = this.getFillColor();
        pref.setValue( DEF_FILL_COLOR_NAME, fillColor.toString() );
        final BrushStyle fillStyle = this.getFillStyle();
        pref.setValue( DEF_FILL_STYLE_NAME, fillStyle.toString() );
        return pref;
	}
}
