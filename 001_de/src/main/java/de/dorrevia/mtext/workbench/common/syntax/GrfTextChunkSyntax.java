/*
 * Models a text command of a vector graphic as a syntax subtree. Each non-line child command is
 * kept in a map under its class, so only one of each kind (color, font name, start position and
 * the like) stays, while text element children form the lines. The line list, display text and
 * font information are cached and dropped when text element children come or go, or when a setter
 * changes what they depend on. Font size and character spacing come from the parent text window's
 * size, and bounds combine that window's chunk position with a width from the longest display line
 * and a height of line count times line height.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.editor.ui.SwingFontData;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.SWTFontData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Text syntax represents the syntax subtree of a text command in the vector-graphics section. 
 * It is composed of one AtomGrfRgbCmykSyntax (for the text color), an AtomGrfFtnSyntax (the font 
 * name), an AtomGrfTspSyntax (the text start position) and a collection of text element lines 
 * (each with style information and a text line). Every text line has its own style (bold...). 
 */
public class GrfTextChunkSyntax extends GrfObjectSyntax
{
    // fields
    private static final String SAMPLE_TEXT = "text";
    /**
     * Passed as the color index text of every color command created here, where line shapes pass a
     * numeric index instead.
     */
    private static final String TEXT_COLOR = "TEXT";
    /**
     * Read once, when the class is loaded, from the UI's default font; getFontName falls back to
     * it when no font name command is present.
     */
    private static final String DEFAULT_FONT_NAME = UI.getInstance().getDefaultFont().getFontName(); 
    /**
     * Keyed by the exact runtime class of each non-line child, so a new command of a class already
     * present replaces the old one in childAdded.
     */
    private HashMap<Class, ISyntaxElement> mProperties = 
            new HashMap<Class, ISyntaxElement>();
    /**
     * A null value means stale; getTextLines rebuilds it from the children in child order.
     */
    private ArrayList<AtomGrfTextElementSyntax> mLines = 
            new ArrayList<AtomGrfTextElementSyntax>();
    private FontInformation mFontInformation;
    /**
     * Built lazily by getDisplayText and kept until resetDisplayText or a change to the text
     * element children clears it.
     */
    private String[] mDisplayText;
    /**
     * May be null, in which case display lines are the raw text lines.
     */
    private GrfDisplayTextResolver mDisplayTextResolver;          
    
    // constructors
    /**
     * Create a TextChunk with the following properties:
     * 
     * @param parent
     * @param sourceCode
     * @param optionalColor
     * @param optionalFontName
     * @param optionalTextStartPosition
     * @param optionalTextElement
     */
    public GrfTextChunkSyntax(ISyntaxElement parent, 
            				  ISourceCode sourceCode,
            				  AtomGrfRgbCmykSyntax optionalColor,
            				  AtomGrfFtnSyntax optionalFontName, 
            				  AtomGrfTspSyntax optionalTextStartPosition, 
            				  AtomGrfTextElementSyntax optionalTextElement)
    {
        super(parent, sourceCode);

        // Missing commands get defaults: black text color, the UI default font, a default start
        // position and a single sample text line with style 0.
        if (optionalColor == null)
            optionalColor = new AtomGrfRgbCmykSyntax(null, null, TEXT_COLOR, Color.BLACK);
        if (optionalFontName == null)
        	optionalFontName = new AtomGrfFtnSyntax(null, null, DEFAULT_FONT_NAME);
        if (optionalTextStartPosition == null)
            optionalTextStartPosition = new AtomGrfTspSyntax(null, null, new TextStartPosition());
        if (optionalTextElement == null)
        	optionalTextElement = new AtomGrfTxlSyntax(this, getSnippet(), 0, SAMPLE_TEXT);
        
        // Each of the four commands, passed in or created above, is moved into this chunk's
        // snippet.
        transferSnippet(optionalColor);
        transferSnippet(optionalFontName);
        transferSnippet(optionalTextStartPosition);
        transferSnippet(optionalTextElement);
        
        // order is important if the user new a new text chunk at the end of an existing one
        setSortOrder(1);
    }
        
    // methods
    @Override
    public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        if (command instanceof AtomGrfTextElementSyntax)
        {
            // The line set changed, so the cached line list, text and font are dropped.
            mLines = null;
            mDisplayText = null;
            mFontInformation = null;
            transferSnippet(command);
        }
        else
        {
            // The old command of the same class is removed before the new one is put, so the new
            // entry stays in the map even if the removal clears the key for that class.
            ISyntaxElement previous = mProperties.get(command.getClass());
            if (previous != null)
                remove(previous, true);
            mProperties.put(command.getClass(), command);
            transferSnippet(command);
        }
    }

    @Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        if (command instanceof AtomGrfTextElementSyntax)
        {
            mLines = null;
            mDisplayText = null;
            mFontInformation = null;
        }
        else
            mProperties.remove(command.getClass());
    }
    
    /**
     * @return the color of the text.
     */
    public Color getTextColor()
    {
        AtomGrfRgbCmykSyntax color = 
        	(AtomGrfRgbCmykSyntax) mProperties.get(AtomGrfRgbCmykSyntax.class);
        // Without a color command the text is black.
        return color == null ? Color.BLACK : color.getColor();
    }
    
    public void setTextColor(Color color)
    {
        AtomGrfRgbCmykSyntax colorCommand = 
            (AtomGrfRgbCmykSyntax) mProperties.get(AtomGrfRgbCmykSyntax.class);
        // The new command gets this chunk as parent and is not put into the map here.
        if (colorCommand == null)
            new AtomGrfRgbCmykSyntax(this, getSnippet(), TEXT_COLOR, color);
        else
	        colorCommand.setColor(color);
        // Font information carries the color, so it is rebuilt on next use.
        mFontInformation = null;
    }
    
    /**
     * Returns the raw text lines, without passing them through the display text resolver.
     */
    public String[] getText_2()
    {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < getLineCount(); i++)
            result.add(getTextLines().get(i).getTextLine());
        return result.toArray(new String[result.size()]);
    }
    
    public String[] getDisplayText()
    {       
        if (mDisplayText == null)
        {
            ArrayList<String> result = new ArrayList<String>();
            GrfVectorGraphicSyntax vectorGraphicSyntax = 
                    getParentVectorGraphicSyntax(this);
            // The position of the nearest enclosing vector graphic is handed to the resolver with
            // each line; with no such ancestor it is 0.
            int position = vectorGraphicSyntax == null 
            			   ? 0 
            			   : vectorGraphicSyntax.getDocumentPosition();
            for (int i = 0; i < getLineCount(); i++)
            {
                String textLine = getTextLines().get(i).getTextLine();
                if (mDisplayTextResolver != null)
                    textLine = mDisplayTextResolver.resolveText(position, textLine);
                result.add(textLine);
            }
            mDisplayText = result.toArray(new String[result.size()]);
        }
        return mDisplayText;
    }
    
    public void resetDisplayText()
    {
        mDisplayText = null;
    }

    public void setText(String[] text)
    {
        // Existing lines are overwritten in place and their styles ORed together; lines beyond the
        // old count get that combined style. For example, old lines with styles 1 and 2 and three
        // new strings leave the third line with style 3. Each existing line up to text.length must
        // be an AtomGrfTxlSyntax for the cast to hold.
        int fontStyle = 0;
        for (int i = 0; i < text.length; i++)
            if (i < getLineCount())
            {
                AtomGrfTxlSyntax line = (AtomGrfTxlSyntax) getTextLines().get(i);
                fontStyle |= line.getFontStyle();
                line.setTextLine(text[i]);
            }            
            else
            {
                AtomGrfTxlSyntax line = new AtomGrfTxlSyntax(this, getSnippet(), 
                        			  fontStyle, text[i]);
                // The tag joins the class name and the line index, as in the class name followed
                // by ":2" for the third line.
                line.setTag(AtomGrfTxlSyntax.class.getName() + ":" + i);
                line.updateSnippet(true);
            }
        // Surplus lines are removed from the end; with four lines and two strings, index 3 and
        // then index 2 go. An empty array removes every line.
        while (getLineCount() > text.length)
        {
            int idx = getLineCount() - 1;
            ISyntaxElement line = (ISyntaxElement) getTextLines().get(idx);
            remove(line, true);
        }
       
        resetDisplayText();
    }
    
    public void setFontStyle(int style)
    {
        // Only AtomGrfTxlSyntax lines take the style; other text elements such as TrueType symbols
        // keep theirs.
        int cnt = getLineCount();
        for (int i = 0; i < cnt; i++)
        {
            AtomGrfTextElementSyntax line = getTextLines().get(i);
            if (line instanceof AtomGrfTxlSyntax)
                ((AtomGrfTxlSyntax) line).setFontStyle(style);
        }
        mFontInformation = null;
    }
    
    /**
     * @return the font name, or the default font name if none is set.
     */
    public String getFontName()
    {
        AtomGrfFtnSyntax command = 
            (AtomGrfFtnSyntax) mProperties.get(AtomGrfFtnSyntax.class);
        return command == null ? DEFAULT_FONT_NAME : command.getFontName();
    }

    public void setFontName(String name)
    {
        AtomGrfFtnSyntax command = 
            (AtomGrfFtnSyntax) mProperties.get(AtomGrfFtnSyntax.class);
        if (command == null)
            new AtomGrfFtnSyntax(this, getSnippet(), name);
        else
        	command.setFontName(name);
        mFontInformation = null;
    }
    
    /**
     * @return all the flags included in the font style (defined in FontInformation).
     */
    public int getFontStyle()
    {
        // ORs the styles of all AtomGrfTxlSyntax lines, so styles 1 and 2 give 3; with no such
        // line the result is 0.
        int result = 0;
        int cnt = getLineCount();
        for (int i = 0; i < cnt; i++)
        {
            AtomGrfTextElementSyntax line = getTextLines().get(i);
            if (line instanceof AtomGrfTxlSyntax) 
                result |= ((AtomGrfTxlSyntax) line).getFontStyle();
        }

        return result;
    }
    
    public TextStartPosition getTextStartPosition()
    {
        AtomGrfTspSyntax command = 
            (AtomGrfTspSyntax) mProperties.get(AtomGrfTspSyntax.class);
        // Without a start position command a fresh default position is returned on each call.
        return command == null ? new TextStartPosition() : command.getTextStartPosition();
    }
    
    public void setTextStartPosition(TextStartPosition value)
    {
        AtomGrfTspSyntax command = 
            (AtomGrfTspSyntax) mProperties.get(AtomGrfTspSyntax.class);
        if (command == null)
            new AtomGrfTspSyntax(this, getSnippet(), value);
        else
	        command.setTextStartPosition(value);
    }
    
    public void addTextLine(String text, int style)
    {
        // The line is attached through its constructor with this chunk as parent.
        new AtomGrfTxlSyntax(this, getSnippet(), style, text);
    }
    
    public void addTrueTypeSymbol(int trtnr)
    {
        new AtomGrfTrtSyntax(this, getSnippet(), trtnr);
    }

    private GrfTextWindowSyntax getParentTextWindow()
    {
        // The parent must be a GrfTextWindowSyntax or null, otherwise the cast throws.
        return (GrfTextWindowSyntax) getParent();
    }
    
    private Point getParentSize()
    {
        GrfTextWindowSyntax parentTextWindow = getParentTextWindow();
        // The window size's X is used as character spacing in getWidth and its Y as the font size
        // in getFontInformation; with no window both are 0.
        return parentTextWindow == null ? new Point(0, 0) : parentTextWindow.getSize();
    }
    
    private Point getChunkPosition()
    {
        GrfTextWindowSyntax parentTextWindow = getParentTextWindow();
        return parentTextWindow == null ? 
               new Point(0, 0) : 
               parentTextWindow.getChunkPosition(this);
    }

    public int getLineCount()
    {
        return getTextLines().size();
    }
    
    protected int getWidth()
    {
        String[] displayText = getDisplayText();
        if (displayText == null)
            return 0;

        // The width is that of the longest line. When the parent's X is nonzero it replaces
        // measuring: with X of 120 and lines "ab" and "abcd" the width is 120 times 4, which is
        // 480.
        int cnt = displayText.length;
        // find longest line
        SwingFontData font = new SwingFontData(null, getFontInformation());
        try
        {
            int width = 0;
            int characterSpacing = getParentSize().getX();
            for (int i = 0; i < cnt; i++)
            {
                int w = font.getStringWidth(displayText[i]);
                if (characterSpacing != 0)
                {
                	w = characterSpacing * displayText[i].length();
                }

                if (w > width)
                     width = w;
            }
            
            return width;
        }
        catch (Throwable ex)
        {
            // Any failure while measuring is reported and gives a width of 0.
            Debug.reportException("Failed to calculate TextChunk width", ex);
            return 0;
        }
    }
    
    @Override
    public Rectangle getBounds()
    {
        Point p = getChunkPosition();
        // The rectangle starts at the position the parent window gives this chunk.
        return new Rectangle(p.getX(), p.getY(), getWidth(), getHeight());
    }
    
    public int getLineHeight()
    {
        SWTFontData font = new SWTFontData(null, getFontInformation());
        try
        {
        	// The height of the character 'A' in the chunk's font serves as the line height; a
        	// failure is reported and gives 0.
        	return font.getCharHeight('A');
        }
        catch (Throwable ex)
        {
            Debug.reportException("Failed to calculate TextChunk height", ex);
            return 0;
        }
    }
    
    public int getHeight()
    {
        // For example three lines with a line height of 200 give 600.
        return getLineCount() * getLineHeight();
    }
    
    public FontInformation getFontInformation()
    {
        if (mFontInformation == null)
        {
            String mtextFontName = getFontName();
            // An alias found for the MText font name is used as the display font name; otherwise
            // the MText name is used unchanged and is also kept as the third argument.
            String fontName = 
                UI.getInstance().getFontNameAliases().get(mtextFontName);
            if (fontName == null)
                fontName = mtextFontName;
                
	        // The parent's Y size is converted from twips to points and rounded to a whole number.
	        double fontSize = Math.round(Constants.twipsToPoint(getParentSize().getY()));
	        int style = getFontStyle();
	        Color color = getTextColor();
         
	        mFontInformation = 
		        new FontInformation(fontName, fontName, mtextFontName, 
		                fontSize, color, null, style);
        }
        return mFontInformation;
    }
    
    public List<AtomGrfTextElementSyntax> getTextLines()
    {
        if (mLines == null)
        {
            mLines = new ArrayList<AtomGrfTextElementSyntax>();
            for (int i = 0; i < getChildCount(); i++)
            {
                ISyntaxElement child = getChild(i);
                if (child instanceof AtomGrfTextElementSyntax)
                    mLines.add((AtomGrfTextElementSyntax) child);
            }                
        }
        
        return mLines;
    }
  
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone()
    {
    	// The line list is cleared so the clone rebuilds it from its own children instead of using
    	// the original's.
    	GrfTextChunkSyntax result = (GrfTextChunkSyntax) super.clone();
        result.mLines = null;
        return result;
    }

    /**
     * Gives the clone its own property map before its children are added, so that adding them
     * does not replace the original's commands.
     */
    @Override
    protected void cloned()
    {
        super.cloned();
        // A new map is assigned rather than clearing the current one, since the clone may still
        // point at the original's map object.
        mProperties = new HashMap<Class, ISyntaxElement>();
    }

    
    public void setDisplayTextResolver(GrfDisplayTextResolver displayTextResolver)
    {
        this.mDisplayTextResolver = displayTextResolver;
        // Cached display text is dropped so the next getDisplayText applies the new resolver.
        resetDisplayText();
    }
    
    public GrfDisplayTextResolver getDisplayTextResolver()
    {
        return mDisplayTextResolver;
    }
    
    public GrfVectorGraphicSyntax getParentVectorGraphicSyntax(ISyntaxElement element)
    {
        // Walks up the parents until it reaches a vector graphic or the root; a root that is not a
        // vector graphic, or a null element, gives null.
        while (element != null && 
                element.getParent() != null &&
                !(element instanceof GrfVectorGraphicSyntax))
            element = element.getParent();
        if (element instanceof GrfVectorGraphicSyntax)
            return (GrfVectorGraphicSyntax) element;
        return null;
    }
}
