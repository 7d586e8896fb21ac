package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DelayedVariable;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.MGrafDocumentReader;
import de.dorrevia.mtext.editor.model.NoHyphenationMarkerPosition;
import de.dorrevia.mtext.editor.model.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text object holds its lines, attributes, start position and an optional font, and derives its
 * bounding box from them. mFont may be null, and then widths, ascent and descender fall back to
 * the attributes or zero.
 */
public class TextObject extends GrafObject implements FontUpdater
{
  // //////////////////////////////////////////////////////////////////////////
  // inner classes

  /**
   * A text line in a text object is represented by a list of parts, each of
   * which is either a literal string or a variable, and the list of their
   * resolved texts.
   */
  public static class TextLine
  {
    /**
     * Parts are Strings or Variables. resolveVariables casts every non-Variable part to String, so
     * any other type throws ClassCastException.
     */
    private List mLineParts = new ArrayList();
    /**
     * Index-aligned with mLineParts: entry i is the text of part i. resolveDelayedVariables writes
     * by that index, so resolveVariables must run after the last addPart.
     */
    private List<String> mResolvedLineParts = new ArrayList<String>();
    /**
     * Delayed variables already resolved since the last resolveVariables call. Each is resolved at
     * most once per cycle.
     */
    private List<DelayedVariable> mAlreadyResolvedDelayedVariables = new ArrayList<DelayedVariable>();

    public void addPart(Object part)
    {
      mLineParts.add(part);
    }

    public String getResolvedText()
    {
      StringBuffer buff = new StringBuffer();
      for (Object part: mResolvedLineParts)
      {
        buff.append(part);
      }
      return buff.toString();
    }

    protected void resolveVariables()
    {
      // After resolving the values of the including variables write the result
      // into the mResolvedLineParts list.
      mResolvedLineParts.clear();
      // Cleared together with the resolved parts, so that after a full resolve the delayed
      // variables can be resolved again into their fresh slots.
      mAlreadyResolvedDelayedVariables.clear();
      
      for (Object part: mLineParts)
      {
        // A Variable without a parent still adds an empty entry, which keeps the index alignment.
        String partString = "";
        if (part instanceof Variable)
        {
          // Only use the formatted variable value if there is a parent object
          // that holds the list of attributes, since there might be variables
          // lying 'around' (not belonging to a parent attribute object like a
          // SchlaggewichtgruppenZeile object)!
          if (((Variable)part).getParent() != null)
          {
            partString = decodeSpecialChars(((Variable)part).getFormattedValue());
          }
        }
        else
        {
          partString = (String)part;
        }
        mResolvedLineParts.add(partString);
      }
    }

    /**
     * Resolves the delayed variables of this line that have not been resolved
     * yet and stores their values as the resolved line parts.
     * 
     * @param documentPosition the document position to resolve the variables at
     * @param delayedVariableName the name of the delayed variable to resolve,
     *          or null to resolve all delayed variables
     */
    protected void resolveDelayedVariables(int documentPosition, String delayedVariableName)
    {
      for (int i = 0; i < mLineParts.size(); ++i)
      {
        if (mLineParts.get(i) instanceof DelayedVariable)
        {
          DelayedVariable delayedVariable = (DelayedVariable)mLineParts.get(i);
          // The first resolution in a cycle wins; later calls with another position leave its
          // value unchanged.
          if (mAlreadyResolvedDelayedVariables.contains(delayedVariable))
          {
            continue;
          }

          // resolve this delayed variable if its name is the same as the 
          // delayedVariableName, or if the delayedVariableName is null
          if ((delayedVariableName != null && delayedVariableName.equals(delayedVariable.getName().getName())) || delayedVariableName == null)
          {
            // resolve the variable and store the resolved value as the resolved text line part
            delayedVariable.resolve(documentPosition, NoHyphenationMarkerPosition.NONE);
            // set(i) throws IndexOutOfBoundsException unless resolveVariables has filled one entry
            // per part.
            mResolvedLineParts.set(i, decodeSpecialChars(delayedVariable.getValue()));
            mAlreadyResolvedDelayedVariables.add(delayedVariable);
          }
        }
      }
    }

    /**
     * Decodes hexadecimal encoded special characters of the form
     * &lt;A<i>hex</i>&gt; contained in the text. Sequences that are not
     * validly encoded are kept as they are.
     */
    private String decodeSpecialChars(String text)
    {
      // only take the expensive special character conversion if required
      if (!text.contains("<A"))
      {
        // text must not be null; contains() throws on null.
        return text;
      }

      // State 0 copies plain text, 1 follows a '<', and 4 collects hex digits after "<A". For
      // example, "x<A41>y" yields 'x', the char with code 0x41, then 'y'.
      int state = 0;
      StringBuffer result = new StringBuffer();
      String sHex = "";
      for (int idx = 0; idx < text.length(); ++idx)
      {
        char c = text.charAt(idx);
        switch (state)
        {
          case 0:
            if (c == '<')
            {
              state = 1;
            }
            else
            {
              result.append(c);
            }
            break;

          case 1:
            if (c == 'A')
            {
              sHex = "";
              state = 4;
            }
            else if (c == '<')
            {
              // the new '<' may start an encoded character
              result.append("<");
            }
            else
            {
              result.append("<");
              result.append(c);
              state = 0;
            }
            break;

          case 4:
            // Digits of either case are accepted, with no length limit.
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')
            {
              sHex += c;
              // the same state
            }
            else if (c == '<')
            {
              // invalid char, append the collected text as is; the '<' may
              // start an encoded character
              result.append("<A");
              result.append(sHex);
              state = 1;
            }
            else if (c == '>')
            {
              // decode the stored sHex String
              int iHex = MGrafDocumentReader.hex2int(sHex);
              // The cast keeps only the low 16 bits, so 0x10041 becomes 0x0041.
              result.append((char)iHex);
              state = 0;
            }
            else
            {
              // invalid char, append as is
              result.append("<A");
              result.append(sHex);
              result.append(c);
              state = 0;
            }
            break;
        }
      }

      // Flushes an unterminated sequence at end of input, so "ab<A4" comes back as "ab<A4".
      switch (state)
      {
        case 1:
          result.append('<');
          break;

        case 4:
          result.append("<A");
          result.append(sHex);
          break;
      }

      return result.toString();
    }

    /**
     * Returns the internal list, so changes to it show up in getResolvedText.
     */
    public List<String> getResolvedLineParts()
    {
      return mResolvedLineParts;
    }

    /**
     * The new list must stay index-aligned with the parts for resolveDelayedVariables.
     */
    public void setResolvedLineParts(List<String> resolvedLineParts)
    {
      mResolvedLineParts = resolvedLineParts;
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // member variables

  /** The text object's text attributes. */
  private TextAttributes mAttribs;

  /** The text object's font that is to be used for rendering. */
  private FontData mFont;

  /**
   * The text object's text start point (TSP) which will position the text line
   * to the start point.
   */
  private final TextStartPosition mTSP;

  /**
   * The text object's text height which might differ from the text height
   * specified within the attributes of the text object.
   */
  private int mTextHeight;

  /** The lines hold by the text object. */
  private List<TextLine> mLines;

  /** Stores the values of the font's font information. */
  private FontInformation mFontInformation;

  /** Caches the rendered text width; see refreshTextWidth(). */
  private int mTextWidth;

  // //////////////////////////////////////////////////////////////////////////
  // construction

  public TextObject(TextObject textObject)
  {
    // The copy shares the original's TSP and its lines list, so lines added to one appear in both.
    // Its font information is rebuilt from the font.
    this(textObject.getTextAttributes(), textObject.getFont(), textObject.getTSP(), textObject.getLines());
  }

  public TextObject(TextAttributes attribs, FontData font, TextStartPosition tsp, List<TextLine> lines)
  {
    this(attribs, new FontInformation(font), font, tsp, lines);
  }
  
  /**
   * attribs and fontInformation must be non-null. The attribute height is in twips and is
   * converted to points, so 240 twips give 12 pt.
   */
  public TextObject(TextAttributes attribs, FontInformation fontInformation, FontData font, TextStartPosition tsp, List<TextLine> lines)
  {
    super(new BoundingBox());
    /*
     * NOTE: The passed font may be null! If the font has been provided it will be resized to the nominal size, the text line should have later on with respect to the height of the text.
     */
    double size = Constants.twipsToPoint(attribs.getHeight());
    mFontInformation = fontInformation.getModified(null, null, null, size, null, null, null, null, null, null, null);
    // ! if a font object has been provided, modify it:
    if (font != null)
    {
      // Without a font, mFont stays null, and the width and descender then ignore font metrics.
      mFont = font.getModifiedSize(size);
    }
    mAttribs = attribs;

    mTSP = tsp;
    // The list is kept by reference, not copied.
    mLines = lines;

    // apply text line attributes
    resizeBoundingBox();
  }

  public TextObject(TextAttributes attribs, FontData font, TextStartPosition tsp)
  {
    this(attribs, font, tsp, new ArrayList());
  }

  public TextObject(TextAttributes attribs, FontInformation fontInformation, FontData font, TextStartPosition tsp)
  {
    this(attribs, fontInformation, font, tsp, new ArrayList());
  }

  // /////////////////////////////////////////////////////////////////

  public Color getColor()
  {
    // ! NOTE: mFont may be null!
    return (mFont != null) ? mFont.getColor() : null;
  }

  public FontData getFont()
  {
    return mFont;
  }
  
  public TextStartPosition getTSP()
  {
    return mTSP;
  }

  public Geometry.Vector2Dint getPosition()
  {
    return mAttribs.getPosition();
  }

  public Geometry.Vector2Dint getSize()
  {
    return mAttribs.getSize();
  }

  public int getWidth()
  {
    return mAttribs.getWidth();
  }

  public int getLineHeight()
  {
    return mTextHeight;
  }

  public int getRotation()
  {
    return mAttribs.getRotation();
  }

  public int getCharacterSpacing()
  {
    return mAttribs.getCharacterSpacing();
  }

  /**
   * Adds a new text line.
   * 
   * @param line the text line to add.
   */
  public void addTextLine(TextLine line)
  {
    if (mLines == null)
    {
      mLines = new ArrayList<TextLine>();
    }
    mLines.add(line);
    // Resolve before resizing, because the width is measured on the resolved text.
    line.resolveVariables();

    resizeBoundingBox();
  }

   /**
    * Adds a new text line.
    * 
    * @param text a string defining the text line.
    */
  public void addTextLine(String text)
  {
    TextLine line = new TextLine();
    line.addPart(text);
    addTextLine(line);
  }

  public void addAll(ArrayList lines)
  {
    // mLines must be non-null. These lines are neither resolved nor measured; call
    // resolveVariables and resizeBoundingBox afterwards.
    mLines.addAll(lines);
  }

  /**
   * Uses the resolved text, so lines that were never resolved come out empty.
   */
  public String[] getText()
  {
    List<String> result = new ArrayList<String>();
    for (TextLine line: mLines)
    {
      result.add(line.getResolvedText());
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Returns the list of TextLines.
   * @return A list of TextLine objects. Please do not change this list.
   */
  public List<TextLine> getLines()
  {
    return mLines;
  }

  public int getLineCount()
  {
    return mLines.size();
  }

  /**
   * Does not resize the bounding box; call resizeBoundingBox if the text length changed.
   */
  public void resolveVariables()
  {
    for (TextLine line: mLines)
    {
      line.resolveVariables();
    }
  }

  public void resolveDelayedVariables(int documentPosition, String delayedVariableName)
  {
    for (TextLine line: mLines)
    {
      line.resolveDelayedVariables(documentPosition, delayedVariableName);
    }
  }

  // ///////////////////////////////////////////////// method overrides

  @Override
  public GrafObjectType getType()
  {
    return GrafObjectType.TEXT;
  }

  @Override
  public GrafObject getTransformed(Geometry.Matrix2DHfloat matrix)
  {
    // if the transformation matrix is an identity matrix simply return the
    // unchanged graphical object
    if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix))
    {
      // The identity matrix yields this same instance, not a copy.
      return this;
    }

    // else determine the transformed characteristics and create a new object
    // from the old

    // transform position and size
    Geometry.Vector2Dint newPos = Geometry.vectorTransform(getPosition(), matrix);
    Geometry.Vector2Dint size = new Geometry.Vector2Dint(getSize().x(),getSize().y());
    Geometry.Vector2Dint newSize = Geometry.vectorTransformSize(size, matrix);
     
    // create the new text attributes
    TextAttributes attribs = new TextAttributes(newPos.x(), newPos.y(), newSize.x(), newSize.y(), getRotation(), getCharacterSpacing());
    
    // The result shares mLines, the TSP and the font information. Its constructor resizes the font
    // to the transformed height.
    TextObject result = new TextObject(attribs, getFontInformation(), getFont(), getTSP(), mLines);
    
    return result;
  }

  /**
   * Returns the text object's font information data.
   * @return the text object's font information data.
   */
  public FontInformation getFontInformation()
  {
    return mFontInformation;
  }

  /**
   * Recomputes the text width as the maximum of the attributes' width and the
   * width of the longest line. The line widths are only taken into account if
   * there is a font object associated to the text object.
   * 
   * @return the recomputed text width.
   */
  protected int refreshTextWidth()
  {
    // The width is never smaller than the attribute width.
    mTextWidth = getWidth();
    if (mFont != null)
    {
      for (int i = 0; i < getLineCount(); i++)
      {
        String line = mLines.get(i).getResolvedText();
        int charSpacing = mAttribs.getCharacterSpacing();
        // A non-zero spacing ignores the font, so 10 chars at spacing 120 give 1200.
        int w = charSpacing == 0 ? mFont.getStringWidth(line) :  line.length() * charSpacing;
        if (w > mTextWidth)
        {
          mTextWidth = w;
        }
      }
    }
    return mTextWidth;
  }

  /**
   * Recomputes the height of a single text line.
   * 
   * @return the recomputed line height.
   */
  protected int refreshTextHeight()
  {
    // Height in twips. Without an attribute height or a font it starts at 0 and gets only the
    // offset below.
    mTextHeight = mAttribs.getHeight();
    if (mTextHeight == 0 && mFont != null)
    {
      // without a text height in the attributes use the font's ascent
      mTextHeight = mFont.getAscent();
    }

    // add an additional height offset; smaller for small text sizes
    if (mFontInformation.getPointSize() > 8.0)
    {
      // 2 pt is 40 twips, so 240 becomes 280. Exactly 8.0 pt takes the 1 pt branch.
      mTextHeight = (int)(mTextHeight + Constants.pointToTwips(2.0));
    }
    else
    {
      mTextHeight = (int)(mTextHeight + Constants.pointToTwips(1.0));
    }
    
    return mTextHeight;
  }

  protected int getTextWidth()
  {
    return mTextWidth;
  }

  /**
   * Returns the point where the text's start position is located with respect
   * to the location and the layout of the text block.
   * 
   * NOTE: The returned point will be a point in the text attributes'
   * coordinate system, since thats that coordinate system which is used for the
   * bouding box too. It will be transformed into global document coordinates in
   * a later step.
   * 
   * @return the point where the text's start position is located with respect
   *         to the location and the layout of the text block.
   */
  protected Geometry.Vector2Dfloat getStartPositionPoint()
  {
    // Reads the cached values, so refreshTextWidth and refreshTextHeight must run first.
    int lineWidth = getTextWidth();
    int lineHeight = getLineHeight();

    int xOffs = 0;
    switch (mTSP.getHorizontal().getId())
    {
      case 4:
        xOffs = 0;
      break;

      case 8:
        // Integer division truncates: a width of 1001 gives -500.
        xOffs = -lineWidth / 2;
      break;

      case 12:
        xOffs = -lineWidth;
      break;
    }

    // Ids not listed leave an offset of 0, as in the first case.
    int yOffs = 0;
    switch (mTSP.getVertical().getId())
    {
      case 1:
        yOffs = 0;
      break;

      case 2:
        yOffs = -lineHeight / 2;
      break;

      case 3:
        yOffs = -lineHeight;
      break;
    }

    return new Geometry.Vector2Dfloat(xOffs, yOffs);
  }

  /**
   * Computes the bounding box of the text object based on its current content,
   * size, position and rotation.
   */
  public void resizeBoundingBox()
  {
    // These must precede getStartPositionPoint, which reads the values they cache.
    int w = refreshTextWidth(); // total width
    int h = refreshTextHeight(); // height of a single line
    // For example, a height of 280, 3 lines and a descent of 60 give 900.
    int th = h * getLineCount() + getDescender(); // total height
    // create a bounding box INCLUDING the descender
    Geometry.Vector2Dfloat bbpos = getStartPositionPoint();

    int x = (int)bbpos.x();
    int y = (int)bbpos.y();
    Geometry.Vector2Dint[] bbPoints =
    {
      new Geometry.Vector2Dint(x, y),
      new Geometry.Vector2Dint(x + w, y),
      new Geometry.Vector2Dint(x + w, y + th),
      new Geometry.Vector2Dint(x + 0, y + th) };

    // determine transformation matrix
    Geometry.Vector2Dfloat pos = new Geometry.Vector2Dfloat(mAttribs.getPosition().x(), mAttribs.getPosition().y());
    Geometry.Vector2Dfloat scale = new Geometry.Vector2Dfloat(1, 1);
    // The rotation is applied negated, around the attribute position, with no scaling.
    Geometry.Transformation2Dfloat transform = new Geometry.Transformation2Dfloat(pos, scale, -mAttribs.getRotation());
    Geometry.Matrix2DHfloat m = transform.getMatrix();

    // transform bounding box
    mBoundingBox = new BoundingBox();
    for (int i = 0; i < 4; i++)
    {
      bbPoints[i] = Geometry.vectorTransform(bbPoints[i], m);
      mBoundingBox = mBoundingBox.getUnion(bbPoints[i]);
    }
  }

  private int getDescender()
  {
    // The descent of 'j' serves as the descender, and it is 0 without a font.
    return (mFont != null) ? mFont.getCharDescent('j') : 0;
  }

  // //////////////////////////////////////////////////////////////////////////
  // accessors

  public TextAttributes getTextAttributes()
  {
    return mAttribs;
  }

  /**
   * Sets a new font information object to the text object's data.
   * @param fontInformation the new font information
   */
  public void setFontInformation(FontInformation fontInformation)
  {
    // Neither reloads the font nor resizes; updateFont does both.
    mFontInformation = fontInformation;
  }

  /**
   * Updates the text object's font.
   * 
   * @param fontManager the font manager providing the font for the text
   *          object's font information.
   */
  public void updateFont(FontManager fontManager)
  {
    updateFont(fontManager, null);
  }

  /**
   * Updates the text object's font.
   * 
   * @param fontManager the font manager providing the font for the text
   *          object's font information.
   * @param fontNameAliases maps font family names to the names to use instead,
   *          may be null
   */
  @Override
  public void updateFont(FontManager fontManager, Map<String, String> fontNameAliases)
  {
    // NOTE: This updater might cause the linkage of the font to the text change.
    if (fontNameAliases != null)
    {
      // Aliases are keyed by font family. A hit replaces both of the first two name arguments.
      String resolvedFontName = fontNameAliases.get(getFontInformation().getFontFamily());
      if (resolvedFontName != null)
      {
        setFontInformation(getFontInformation().getModified(resolvedFontName, resolvedFontName, null, null, null, null, null, null, null, null, null));
      }
    }
 
    // get the according font and update
    mFont = fontManager.getFont(getFontInformation());
    
    // adjust the text attributes
    resizeBoundingBox();
  }

  public void setTextAttributes(TextAttributes textAttr)
  {
    // Neither resizes the font nor the bounding box; call resizeBoundingBox afterwards.
    mAttribs = textAttr;
  }
}
