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
 * A layout view that is used to lay out a single glyph.
 */
public class GlyphView extends View implements Renderable
{
  //
  // Constructors
  //

  GlyphView(Color[] colors, Letter letter, Letter renderLetter, boolean calculateOwnWidth)
  {
    mLetter = letter;
    mRenderLetter = renderLetter;
    mColors = colors;

    // The width is computed once and fixed for this view's lifetime. calculateOwnWidth chooses
    // whether the render letter's character or the model letter's character is measured. The font
    // always comes from mLetter.
    mWidth = calculateWidth(calculateOwnWidth);
  }

  GlyphView(Color[] colors, Letter letter, Letter renderLetter)
  {
    this(colors, letter, renderLetter, true);
  }

  //
  // Methods
  //

  /**
   * Render a single letter on this glyph
   *
   * @param device The device to use for rendering
   * @param clipRect The clipping rectangle in twips
   * @param x The x position to use for rendering in twips
   * @param y The y position to use in rendering in twips. This is the position where the letter is rendered,
   *  not where the cursor is.
   * @param selected Whether the glyph is selected
   */
  public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
  {
    if(mRenderLetter.isVisible())
    {
      FontData fd = mRenderLetter.getFont();
      if(fd.isSuperscript())
      {
        // The baseline is shifted for subscript and superscript before drawing.
        // renderCombiningChar applies the same shift.
        y = fd.getSuperscriptBaseline(y);
      }
      else if(fd.isSubscript())
      {
        y = fd.getSubscriptBaseline(y);
      }

      device.drawLetter(x, y, getTextColor(selected), mRenderLetter);
    }
  }

  /**
   * Render a combining character that belongs to the previous glyph
   *
   * @param prevX The X position of the previous letter that the current character belongs to in twips
   * @param prevChar The character that is combined with the current one
   * @param x The X position to use for rendering in twips
   * @param y The y position to use in rendering in twips. This is the position where the letter is rendered,
   *  not where the cursor is.
   * @param selected Whether the glyph is selected
   */
  public void renderCombiningChar(Device device, int prevX, char prevChar, int x, int y, boolean selected)
  {
    if(mRenderLetter.isVisible())
    {
      FontData fd = mRenderLetter.getFont();
      if(fd.isSuperscript())
      {
        y = fd.getSuperscriptBaseline(y);
      }
      else if(fd.isSubscript())
      {
        y = fd.getSubscriptBaseline(y);
      }

      device.drawCombiningLetter(prevX, prevChar, x, y, getTextColor(selected), mRenderLetter);
    }
  }

  /**
   * Render background of glyph
   *
   * @param device The device to use for rendering
   * @param clipRect The clipping rectangle in twips
   * @param x The x position to use for rendering in twips
   * @param y The y position to use in rendering in twips. This is the position where the letter is rendered,
   *  not where the cursor is.
   * @param selected if the containing document section is selected
   * @param selectable if the containing section is optional and hence selectable
   */
  public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable)
  {
    // letters render itself in render()
  }

  /**
   * Return the color to use for text display
   *
   * @param selected whether the parent document section is selected
   * @return the color to use for text display
   */
  public Color getTextColor(boolean selected)
  {
    // mColors layout: index 0 is text, 1 is selected text, 2 is background, 3 is selected
    // background. The text colours need at least 2 entries and the background colours at least 4.
    return mColors[selected ? 1: 0];
  }
  
  /**
   * Return the background color depending on the selection state of the section containing the element
   *
   * @param selected <code>true</code> if the contained in selected section, else <code>false</code>
   * @return the background color
   */
  public Color getBackgroundColor(boolean selected)
  {
    return mColors[selected ? 3: 2];
  }

  /**
   * Return a child of this view at a specific index
   *
   * @param index The requested index
   * @return The requested child
   */
  @Override
  public View getChild(int index)
  {
    // A glyph is a leaf, so every index is out of range.
    throw new IndexOutOfBoundsException("GlyphView does not have any children");
  }

  /**
   * Return the number of children in this view
   *
   * @return the number of children
   */
  @Override
  public int getChildCount()
  {
    return 0;
  }


  /**
   * Returns true if this is invisible. Note that this doesn't not refer to an 'invisible' letter,
   * see isVisible for that.
   *
   * @return true if this is invisible. Hence no content is visible. 
   */
  private boolean isInvisible()
  {
    // These three characters contribute no height, descent, leading or cap height, and getAsText
    // omits them.
    char c = mRenderLetter.getCharacter();

    switch (c)
    {
      case '\uf023':
      case '\uf024':
      case '\uf025':
        return true;

      default:
        return false;
    }
  }


  /**
   * Return the height of the view in twips
   *
   * @return the height of the view in twips
   */
  @Override
  public int getHeight()
  {
    if (isInvisible()) {
      return 0;
    }
    return mRenderLetter.getFont().getLineSpacing();
  }

  /**
   * Return the width of the view in twips.
   *
   * @return the width of the view
   */
  @Override
  public int getWidth()
  {
    return mWidth;
  }

  private int calculateWidth(boolean useRenderLetter)
  {
    char c;

    if(useRenderLetter)
    {
      c = mRenderLetter.getCharacter();
    }
    else
    {
      c = mLetter.getCharacter();
    }

    // These characters always get zero width. The last three are the same ones isInvisible treats
    // as having no content.
    switch (c)
    {
      case '\t':
      case '\n':
      case '\r':
      case '\u202c':
      case '\u21b5':
      case '\uf023':
      case '\uf024':
      case '\uf025':
      {
        return 0;
      }
    }

    FontData f = mLetter.getFont();
    // Subscript and superscript are both measured with the superscript width.
    if(f.isSubscript() || f.isSuperscript())
    {
      return f.getSuperscriptCharWidth(c);
    }

    return f.getCharWidth(c);
  }

  /**
   * This is the baseline shift relative to 0. It is added to the underline position and subtracted
   * from the strikeout position.
   */
  private int getBaselineCorrection(FontData font)
  {
    if(font.isSubscript())
    {
      return font.getSubscriptBaseline(0);
    }
    if(font.isSuperscript())
    {
      return font.getSuperscriptBaseline(0);
    }

    return 0;
  }

  /**
   * Returns the break candidate for the Letter that is represented by
   * this GlyphView
   */
  public int breakCandidate()
  {
    return breakCandidate(mLetter);
  }

  /**
   * Return a flag that tells the paginator to disable the prohibition of a linebreak before
   * or after this glyph
   *
   * @return <code>true</code> if the prohibition should be disabled
   */
  public boolean isDisableLineBreak()
  {
    return mLetter.getFontInformation().isDisableLinebreaks();
  }

  /**
   * Returns the break candidate for the letter. Higher values mean
   * that the letter or some space directly before or behind the
   * letter or has a higher priority to be a good place for a
   * line break.
   */
  public static int breakCandidate(Letter letter)
  {
    char c = letter.getCharacter();

    // check for fonts that do not allow line breaks
    FontData font = letter.getFont();
    // With line breaks disabled, every character gets 100, the lowest value returned here, so not
    // even a space becomes a preferred break point.
    if (font.isDisableLinebreaks())
    {
      return 100;
    }

    switch (c)
    {
      case '\t':
        return 400;

      case '\r':
        return 500;

      case ' ':
        return 300;

      // The protected blank ranks like an ordinary character, so it is not preferred as a break
      // point.
      case '\uf020':
        return 100;

      case '\uf023':
        return 450;

      case '\uf024':
        return 460;
    }

    return 100;
  }

  /**
   * Return a textual representation of this view.
   *
   * @return a textual representation of this view.
   */
  @Override
  public String toString()
  {
    return mLetter.toString();
  }

  /**
   * Returns the underlying model element associated with the view.
   *
   * @return The model element that is represented.
   */
  @Override
  public Element getElement()
  {
    return mLetter;
  }


  /**
   * Returns the descent value of this view in units of twips.
   *
   * @return The descent value as an integer.
   */
  @Override
  public int getDescent()
  {
    if (isInvisible()) {
      return 0;
    }
    // The metric comes from the render letter's font, but the character measured is the model
    // letter's.
    return mRenderLetter.getFont().getCharDescent(mLetter.getCharacter());
  }

  /**
   * Return the leading value of this view in units of twips.
   *
   * @return The leading value as an integer.
   */
  @Override
  public int getLeading()
  {
    if (isInvisible()) {
      return 0;
    }
    return mRenderLetter.getFont().getCharLeading(mLetter.getCharacter());
  }

  @Override
  public boolean isUnderlined()
  {
    // Decorations such as underline, strikeout, bookmark and hyperlink read mLetter's font, not
    // the render letter's.
    return mLetter.getFont().isUnderlined();
  }

  public boolean isUnderlineForced()
  {
    return false;
  }

  @Override
  public int getUnderlineWidth()
  {
    return mLetter.getFont().getUnderlineWidth();
  }

  @Override
  public int getUnderlinePosition()
  {
    FontData font = mLetter.getFont();
    return font.getUnderlinePosition() + getBaselineCorrection(font);
  }

  @Override
  public boolean isStrikeThrough()
  {
    return mLetter.getFont().isStrikeout();
  }

  @Override
  public int getStrikeThroughWidth()
  {
    return mLetter.getFont().getStrikeoutWidth();
  }

  @Override
  public int getStrikeThroughPosition()
  {
    FontData font = mLetter.getFont();
    return font.getStrikeoutPosition() - getBaselineCorrection(font);
  }

  @Override
  public boolean isBookmark()
  {
    return mLetter.getFont().isBookmark();
  }

  @Override
  public boolean isReversed()
  {
    return mLetter.getFont().isReversed();
  }

  @Override
  public boolean isBlank()
  {
    final char c = mLetter.getCharacter();

    if (c == ' ' || c == '\uf020')
    {
      return true;
    }

    return false;
  }

  @Override
  public boolean isTabStop()
  {
    if (mLetter.getCharacter() == '\t')
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean isPhantom()
  {
    switch (mLetter.getCharacter())
    {
    case '\r':
    case '\u00b6':
    case '\uf023':
      return true;

    default:
      return false;
    }
  }

  @Override
  public Layer getLayer()
  {
    return Layer.TEXT;
  }

  /**
   * Returns the letter that is used to render this letter. This letter
   * might differ from the letter used in view.
   *
   * @return the letter used for rendering
   */
  public Letter getRenderLetter()
  {
    return mRenderLetter;
  }

  @Override
  void getAsText(StringBuilder result)
  {
    if (!isPhantom() && !isInvisible())
    {
      result.append(mLetter.getCharacter());
    }
  }

  char getCharacter()
  {
    return mLetter.getCharacter();
  }

  /**
   * @return <code>true</code>, if a blank is used in a protected region.
   *    Such blanks cannot be deleted.
   */
  public boolean isProtectedBlank()
  {
    char c = mLetter.getCharacter();

    if (c == '\uf020')
    {
      return true;
    }

    return false;
  }

  @Override
  public boolean isHyperlink()
  {
    return mLetter.getFont().isHyperlink();
  }

  @Override
  public int getCapHeight()
  {
    if (isInvisible()) {
      return 0;
    }
    return mRenderLetter.getFont().getCapHeight();
  }

  //
  // Data members
  //

  private final Letter mLetter;
  private final Letter mRenderLetter;
  private final int mWidth;
  private final Color[] mColors;
}
