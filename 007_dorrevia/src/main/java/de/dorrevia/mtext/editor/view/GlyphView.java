/*
 * Lays out and draws one character as a leaf view that holds two letters: mLetter is the model
 * element and decides width font, line breaks, decorations and extracted text, while mRenderLetter
 * is what gets drawn and decides visibility, height, descent and leading. The width is computed
 * once in the constructor and cached. The colors array is indexed by selection state: 0 and 1 hold
 * the normal and selected text colors, 2 and 3 the normal and selected background colors.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Letter;

/**
 * View of a character
 */
public class GlyphView extends View implements Renderable {
  private final int mWidth;
  private final Letter mLetter;
  private final Letter mRenderLetter;
  /**
   * Needs at least two entries for getTextColor and four for getBackgroundColor.
   */
  private final Color[] mColors;

  /**
   * The flag only picks which letter's character is measured; the font used for measuring is
   * always mLetter's.
   */
  GlyphView(Color[] colors, Letter element, Letter rendered, boolean calculateWidthFromRenderedLetter) {
    mLetter = element;
    mRenderLetter = rendered;
    mColors = colors;
    // Must run after the three fields above are assigned, because calculateWidth reads both
    // letters.
    mWidth = calculateWidth(calculateWidthFromRenderedLetter);
  }

  GlyphView(Color[] colors, Letter element, Letter rendered) {
    this(colors, element, rendered, true);
  }

  @Override
	public void render(Device device, Rectangle clipRect, 
	    int x, int y, boolean selected) {

    // An invisible render letter draws nothing, but its cached width still takes space in the
    // line.
    if (mRenderLetter.isVisible()) {
      // handle superscript or subscript letters
      FontData fd = mRenderLetter.getFont();
     
      // Moves y from the normal baseline to the shifted one; subscript is only checked when the
      // font is not superscript.
      if (fd.isSuperscript())
        y = fd.getSuperscriptBaseline(y);
      else if (fd.isSubscript())
        y = fd.getSubscriptBaseline(y);
    
      device.drawLetter(x, y, getTextColor(selected), mRenderLetter);
    }
  }

  public void renderCombiningChar(Device device, int prevX,
      char prevChar, int x, int y, boolean selected) {
    
    if (mRenderLetter.isVisible()) {
      // handle superscript or subscript letters
      FontData fd = mRenderLetter.getFont();
      
      if (fd.isSuperscript())
        y = fd.getSuperscriptBaseline(y);
      else if (fd.isSubscript())
        y = fd.getSubscriptBaseline(y);
      
      // Passes the previous character and its x so the device can place this character against it.
      device.drawCombiningLetter(prevX, prevChar, x, 
          y, getTextColor(selected), mRenderLetter);
    }
  }
  
	@Override
	public void renderBackground(Device device, Rectangle clipRect, 
	    int x, int y, boolean selected, boolean renderIfSelected) {
	  // no background rendering
	}
		
  public Color getTextColor(boolean selected) {
    // Index 0 is the normal text color, index 1 the selected one.
    return mColors[selected ? 1 : 0];
  }

  public Color getBackgroundColor(boolean selected) {
    // Index 2 is the normal background color, index 3 the selected one.
    return mColors[selected ? 3 : 2];
  }
	  
  @Override
  public View getChild(int index) {
    // Leaf view: any index is out of range, matching a child count of zero.
    throw new IndexOutOfBoundsException("GlyphView does not have any children");
  }
	
  @Override
  public int getChildCount() {
    return 0;
  }

  private boolean isInvisible() {
    // Looks at the render letter, whereas isPhantom and isBlank look at mLetter.
    char c = mRenderLetter.getCharacter();
    switch (c) {
      case '\uf023':
      case '\uf024':
      case '\uf025':
        return true;
       
      default:
        return false;
    }
  }

	@Override
	public int getHeight() {
	  // invisible characters must not have a height
    return isInvisible() ? 0 : mRenderLetter.getFont().getLineSpacing();
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	private int calculateWidth(boolean calculateWidthFromRenderedLetter) 
	{
    char c;
    
    if (calculateWidthFromRenderedLetter)
      c = mRenderLetter.getCharacter();
    else
      c = mLetter.getCharacter();
    
    // Control characters and the other listed characters take no horizontal space.
    switch (c) {
      case '\n':
      case '\r':
      case '\t':
      case '\u202c':
      case '\u21b5':
      case '\uf023':
      case '\uf024':
      case '\uf025':
        return 0;

      default:
        // Sub- and superscript fonts share one width function.
        FontData f = mLetter.getFont(); // uses the original letter for width!
        if (f.isSubscript() || f.isSuperscript())
          return f.getSuperscriptCharWidth(c);
        else
          return f.getCharWidth(c);
    }
  }
	
	@Override
	public int breakCandidate() {
	  return breakCandidate(mLetter); 
	}
  
  @Override
  public boolean isDisableLineBreak() {
    return mLetter.getFontInformation().isDisableLinebreaks();
  }
  
  public static int breakCandidate(Letter letter) {
    char c = letter.getCharacter();
    
    // Checked before the character, so in such a font even a carriage return only scores 100.
    if (letter.getFont().isDisableLinebreaks())
      return 100;
    
    // A higher score marks a preferred break point: space 300, tab 400, carriage return 500,
    // everything else 100.
    switch (c) {
      case '\uf020':
        return 100;
      case '\uf024':
        return 460;
      case '\uf023':
        return 450;
      case ' ':
        return 300; // breaking after space has a higher priority
      case '\t':
        return 400; // breaking after tab has even higher priority
      case '\r':
        return 500; // breaking after CR has maximum priority
    }
    return 100;
  }

  @Override
  public String toString() {
    return mLetter.toString();
  }

  @Override
  public Element getElement() {
    return mLetter;
  }
  
  @Override
  public int getDescent() {
    // Uses the render letter's font but the model letter's character.
    return isInvisible() ? 0 : mRenderLetter.getFont().getCharDescent(mLetter.getCharacter());
  }

  @Override
  public int getLeading() {
    return isInvisible() ? 0 : mRenderLetter.getFont().getCharLeading(mLetter.getCharacter());
  }

  @Override
  public boolean isUnderlined() {
    return mLetter.getFont().isUnderlined();
  }

  public boolean isUnderlineForced() {
    return false;
  }
  
  @Override
  public int getUnderlineWidth() {
    return mLetter.getFont().getUnderlineWidth();
  }

  @Override
  public int getUnderlinePosition() {
    FontData font = mLetter.getFont();
    // The underline moves down by the baseline shift, while the strikeout below moves the opposite
    // way.
    return font.getUnderlinePosition() + getBaselineCorrection(font);
  }

  @Override
  public boolean isStrikeThrough() {
    return mLetter.getFont().isStrikeout();
  }
  
  @Override
  public int getStrikeThroughWidth() {
    return mLetter.getFont().getStrikeoutWidth();
  }

  @Override
  public int getStrikeThroughPosition() {
    FontData font = mLetter.getFont();
    return font.getStrikeoutPosition() - getBaselineCorrection(font);
  }
  
  private int getBaselineCorrection(FontData font) {
    // Returns the shift that the baseline functions apply to y = 0, so it is zero for normal text.
    if (font.isSubscript())
      return font.getSubscriptBaseline(0);
    else if (font.isSuperscript())
      return font.getSuperscriptBaseline(0);
    else
      return 0;
  }

  @Override
  public boolean isBookmark() {
    return mLetter.getFont().isBookmark();
  }
  
  @Override
  public boolean isReversed() {
    return mLetter.getFont().isReversed();
  }
  
  @Override
  public boolean isBlank() {
    char c = mLetter.getCharacter();
    // Counts both the ordinary space and the one other listed character as blank.
    return (c == ' ' || c == '\uf020');
  }
    
  @Override
  public boolean isTabStop() {
    return mLetter.getCharacter() == '\t'; 
  }
  
  @Override
  public boolean isPhantom() {
    switch (mLetter.getCharacter()) {
      case '\r':
      case '\u00b6':
      case '\uf023':
        return true;
      default:
        return false;
    }
  }

  @Override
  public Layer getLayer() {
    return Layer.TEXT;
  }

  public Letter getRenderLetter() {
    return mRenderLetter;
  }
  
  @Override
  void getAsText(StringBuilder result) {
    // Phantom and invisible characters add nothing to the extracted text.
    if (!isPhantom() && !isInvisible())
      result.append(mLetter.getCharacter());
  }

  char getCharacter() {
    return mLetter.getCharacter();
  }

  public boolean isProtectedBlank() {
    char c = mLetter.getCharacter();
    return (c == '\uf020');
  }

  @Override
  public boolean isHyperlink() {
    return mLetter.getFont().isHyperlink();
  }
  
  @Override
  public int getCapHeight() {
    return isInvisible() ? 0 : mRenderLetter.getFont().getCapHeight();
  }
  
}
