package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintPalette;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.HashMap;

/**
 * Syntax element representing a shape (either a line or a non-line shape like a rectangle with 
 * properties for line width, line style and line color but there is no fill attributes). 
 */
public abstract class GrfShapeSyntax extends GrfObjectSyntax implements IGrfShapeSyntaxElement
{
    // fields
    private AtomGrfRgbCmykSyntax mLineColor;
    private AtomGrfLnaSyntax     mLineStyle;
    /**
     * Palette index for the default line style, and the fallback when the palette has no color for
     * a requested index.
     */
    private static final int     DEFAULT_LINE_COLOR_INDEX = 6;

    // constructors
    /**
     * Create a new GrfShapeSyntax from the optionally passed line attributes. Note that even the
     * line attributes are passed the resulting command always contains mLineColor and mLineStyle.
     * 
     * @param parent                    the parent syntax element.
     * @param sourceCode                the underlying SourceCode.
     * @param optionalLineAttributes    from this LineAttributes the AtomGrfRgbCmykSyntax and the 
     *                                  AtomGrfLnaSyntax may be passed,a default value is used for 
     *                                  each of missing elements.
     */
    public GrfShapeSyntax(ISyntaxElement parent, ISourceCode sourceCode,
    					  GrfLineAttributes optionalLineAttributes)
    {
        super(parent, sourceCode);
        
    	// Either attribute may be missing; each missing one gets a default below, so both fields
    	// are always set when construction ends.
    	AtomGrfRgbCmykSyntax optionalLineColor = null;
    	AtomGrfLnaSyntax optionalLineStyle = null;	
    	if (optionalLineAttributes != null)
    	{
    		optionalLineColor = optionalLineAttributes.getLineColor();
    		optionalLineStyle = optionalLineAttributes.getLineStyle();
    		// as we do not have to create an snippet for the optional line attributes, transfer them here
    		transferSnippet(optionalLineColor);
    		transferSnippet(optionalLineStyle);
    	}
    	
        if (optionalLineColor != null)
            transferSnippet(optionalLineColor);

        // Default line style is width 1, solid pen, using the default palette index as its color
        // index.
        if (optionalLineStyle == null)
        	optionalLineStyle = 
        		new AtomGrfLnaSyntax(this, getSnippet(), new LineWidth(1), null, null, 
					         		 PenStyle.PS_SOLID, DEFAULT_LINE_COLOR_INDEX);
        
        // A missing color is built from the line style's color index, with the index in decimal as
        // its tag. For example, index 6 gives the tag "6", which is what isCommandForLineColor
        // later matches against.
        if (optionalLineColor == null)
        {
        	int colorIndex = optionalLineStyle.getColorIndex();
        	optionalLineColor = 
        		new AtomGrfRgbCmykSyntax(this, getSnippet(), 
        								 Integer.toString(colorIndex), 
        								 getDefaultColorByIndex(colorIndex));
        }
        
        mLineColor = optionalLineColor;
        mLineStyle = optionalLineStyle;
        
        // The line style is placed right after the color command's tag, so it follows the color in
        // the source.
        mLineStyle.setInsertAt(InsertionPoint.AFTER_TAG);
        mLineStyle.setInsertionTag(mLineColor.getTag());
    }
    
    // methods
    @Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        // Clear the reference so a later replacement does not try to remove a command that is
        // already gone.
        if (command == mLineColor)
            mLineColor = null;
        else if (command == mLineStyle)
            mLineStyle = null;
    }
    
    /**
     * True only for a color command other than the current one whose index string equals the line
     * style's color index in decimal. For example, style index 3 matches "3" but not "03".
     */
    private boolean isCommandForLineColor(ISyntaxElement command)
    {
    	if (command instanceof AtomGrfRgbCmykSyntax && command != mLineColor)
        {
            // Check if command is associated with the linestyle command
            AtomGrfRgbCmykSyntax atomGrfRgbSyntax = (AtomGrfRgbCmykSyntax) command;
            String rgbColorIndex = atomGrfRgbSyntax.getColorIndex();
            if (mLineStyle != null)
            {
            	int colorIndex = mLineStyle.getColorIndex();
            	if (String.valueOf(colorIndex).equals(rgbColorIndex))
            		return true;
            }
        }
    	
    	return false;
    }
    
    @Override
    public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        // The color check comes first, so a matching color command is never treated as anything
        // else.
        if (isCommandForLineColor(command))
        {
        	setLineColorSyntax(command);
        }
        else if (command instanceof AtomGrfLnaSyntax)
        {
            // Only one line style is kept; the previous one is removed before the new one is
            // taken.
            if (mLineStyle != null)
                remove(mLineStyle, true);
            mLineStyle = (AtomGrfLnaSyntax) command;
            transferSnippet(command);
            
            // Look for an existing color command associated with the recently added linestyle command...
            for (int i = 0; i < getChildCount(); i++)
            {
                ISyntaxElement child = getChild(i);
                if (isCommandForLineColor(child))
                {
                    setLineColorSyntax(child);
                    break;
                }
            }
        }
        if (command instanceof AtomMTextSyntax)
            transferSnippet(command);
    }

    /**
     * Keeps a single line color: any current one is removed before the new command is taken.
     */
    private void setLineColorSyntax(ISyntaxElement command)
    {
    	if (mLineColor != null)
            remove(mLineColor, true);
        mLineColor = (AtomGrfRgbCmykSyntax) command;
        transferSnippet(command);
    }

    /**
     * @return the LineWidth.
     */
    public LineWidth getLineWidth()
    {
        return mLineStyle.getLineWidth();
    }
    
    public void setLineWidth(LineWidth lineWidth)
    {
        mLineStyle.setLineWidth(lineWidth);
    }
    
    /**
     * @return the PenStyle.
     */
    public PenStyle getPenStyle()
    {
        return mLineStyle.getPenStyle();
    }
    
    public void setPenStyle(PenStyle penStyle)
    {
        mLineStyle.setPenStyle(penStyle);
    }
    
    /**
     * @return the line color.
     */
    public Color getColor()
    {
        return mLineColor.getColor();
    }
    
    public void setColor(Color color)
    {
        mLineColor.setColor(color);
    }
    
    /**
     * @return the LineAttributes.
     */
    @Override
    public LineAttributes getLineAttributes()
    {
        // Combines the line style with the current line color.
        return mLineStyle.getLineAttributes(mLineColor.getColor(), true);
    }
    
    /**
     * @param value the LineAttributes to set.
     */
    @Override
    public void setLineAttributes(LineAttributes value)
    {
        // Set the color first, so the color index is read from the updated color command.
        mLineColor.setColor(value.getLineColor());
        mLineStyle.setLineAttributes(value);

        Integer colorIndex = null;
        try
        {
            // The index text is read as decimal, matching how isCommandForLineColor compares it.
            colorIndex = Integer.parseInt(mLineColor.getColorIndex());
        }
        catch (NumberFormatException e)
        {
            // not a numeric color index, the line style keeps its own
        }
        
        if (colorIndex != null)
            mLineStyle.setColorIndex(colorIndex.intValue());
    }
    
    @Override
	public void update(HashMap context)
    {
        if (!mLineColor.comparePreviousValue(context.get(mLineColor.getTag())))
        {
            // The color has been changed from an external source, so the line style doesn't apply. 
            // We have to remove it from the context, so it gets regenerated.
            context.remove(mLineStyle.getTag());           
        }
        
        super.update(context);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone()
    {
    	GrfShapeSyntax result = (GrfShapeSyntax) super.clone();
	    // Rebind the line style and line color to the clone's own children.
	    result.fixLineStyleSyntax();
        
        return result;
    }

    private void fixLineStyleSyntax()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            ISyntaxElement child = getChild(i);
            if (child instanceof AtomGrfLnaSyntax)
            {
		        mLineStyle = (AtomGrfLnaSyntax) child;
		        break;
            }
        }

        // Runs after the style search because matching a color depends on the line style's color
        // index.
        for (int i = 0; i < getChildCount(); i++)
        {
            ISyntaxElement child = getChild(i);
            if (isCommandForLineColor(child))
            {
                setLineColorSyntax(child);
                break;
            }
        }
    }
    
    /**
     * An index with no palette color falls back to the default index.
     */
    public static Color getDefaultColorByIndex(int colorIndex)
    {
        PaintPalette paintPalette = new PaintPalette();
    	Color color = paintPalette.getColor(colorIndex);
        return color == null ? paintPalette.getColor(DEFAULT_LINE_COLOR_INDEX) : color;
    }
}
