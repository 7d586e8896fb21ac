/*
 * Merges the selected text windows into one text frame by rewriting the frame's syntax.
 * combineTextFields sorts each non-empty window into a TextRow by vertical position through
 * updateCurrentRow and gives it a FontDef through updateCurrentFont. It then strips the frame
 * syntax down to its start and end atoms, adds one font atom per FontDef, and adds one paragraph
 * whose single text line joins all rows top to bottom. Finally it sizes the frame to the union of
 * the row bounds. mRows, mFonts, mCurrentRow and mCurrentFont are never reset, so a second call on
 * the same instance keeps the rows and fonts of the first.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomFonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomParSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextFrameEndSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextFrameSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextLineSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ParagraphSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;

public class CombinedTextFieldsContent
{
  private static final String SPACE = " ";

  /**
   * Holds the elements that share one visual line; mBounds is the union of their bounds and grows
   * as elements are added.
   */
  private class TextRow
  {
    private List<TextElement> mElements = new ArrayList<TextElement>();
    /**
     * Written by getText and read by insertParagraph, which adds no space before the next row when
     * the last element of this row dropped a trailing hyphen.
     */
    private boolean mIsHyphenRemoved = false;

    private Rectangle mBounds;

    /**
     * Only the last element gets lastElementInRow set, so only it may drop a trailing hyphen. With
     * withSpaces, one space joins elements unless the text so far already ends in one.
     */
    public String getText(ReadTextContext context, boolean withSpaces)
    {
      String result = "";

      sortElements();

      for (int i = 0; i < mElements.size(); i++)
      {
        TextElement element = mElements.get(i);

        if (withSpaces && result.length() > 0 && !result.endsWith(SPACE))
          result += SPACE;

        GetTextResult elementText = element.getText(context, i == (mElements.size() - 1), withSpaces);
        // Overwritten on each pass, so after the loop it holds the flag of the last element.
        mIsHyphenRemoved = elementText.mIsHyphenRemoved;
        result += elementText.mText;
      }

      return result;
    }

    /**
     * Returns 0 if the element belongs in this row, 1 if it lies below it and -1 if above; an
     * empty row accepts anything. Example: row y=10, height 20 gives a middle of 20; an element at
     * y=25 starts below the middle and gets 1, one at y=15 gets 0.
     */
    public int checkAddElement(TextElement element)
    {
      if (mElements.isEmpty())
        return 0;

      Rectangle elementBounds = element.getBounds();

      int eTop = elementBounds.y;
      int eBottom = elementBounds.bottom();
      int rTop = mBounds.y;
      int rBottom = mBounds.bottom();
      int rMiddle = rTop + (mBounds.height / 2);

      // Accepted when the element covers the whole row or lies strictly inside it.
      if ((rTop >= eTop && rBottom <= eBottom) || (rTop < eTop && rBottom > eBottom))
        return 0;

      if (rTop < eTop)
      {
        return (eTop < rMiddle) ? 0 : 1;
      } else if (rBottom > eBottom)
      {
        // The element starts at or above the row top and ends inside the row. Example: row 10..30,
        // element 0..25 ends past the middle at 20 and gets 0; element 0..15 gets -1.
        return (eBottom > rMiddle) ? 0 : -1;
      } else
        return (rTop > eBottom) ? -1 : 1;
    }

    public void addElement(TextElement element)
    {
      mElements.add(element);

      if (mBounds == null)
        mBounds = element.getBounds();
      else
        mBounds = mBounds.getUnion(element.getBounds());
    }

    /**
     * Orders elements left to right by x; equal x falls back to y.
     */
    public void sortElements()
    {
      Collections.sort(mElements, new Comparator<TextElement>()
      {
        @Override
        public int compare(TextElement o1, TextElement o2)
        {
          Rectangle bounds1 = o1.getBounds();
          Rectangle bounds2 = o2.getBounds();

          int result = Integer.valueOf(bounds1.x).compareTo(bounds2.x);

          if (result == 0)
          {
            result = Integer.valueOf(bounds1.y).compareTo(bounds2.y);
          }

          return result;
        }
      });
    }

  }

  private class GetTextResult
  {
    private String mText;
    private boolean mIsHyphenRemoved;

    public GetTextResult(String text, boolean isHyphenRemoved)
    {
      mText = text;
      mIsHyphenRemoved = isHyphenRemoved;
    }

  }

  /**
   * Wraps one text window. mFont is set by combineTextFields after the element is placed in a row,
   * and updateCurrentFont sets it back to null when its font number is handed to a new font.
   */
  private class TextElement
  {
    private FontDef mFont;
    private TextWindowObject mTextWindow;

    public TextElement(TextWindowObject textWindow)
    {
      mTextWindow = textWindow;
    }

    /**
     * Splits each chunk at '\n' and writes every line with its bold and italic sequences. With
     * withSpaces, lines after the first are separated by a space, except after a removed hyphen.
     * The returned flag reflects the last line written.
     */
    public GetTextResult getText(ReadTextContext context, boolean lastElementInRow, boolean withSpaces)
    {
      StringBuilder result = new StringBuilder();
      boolean hyphenRemoved = false;

      if (mTextWindow != null)
      {
        // Font sequences go out before any chunk text, even when the window yields no text.
        insertFontSequences(context, result);

        // True after a '\n'-ended line, so the next line gets a space. It spans the chunks of this
        // window and is reset after a chunk's unterminated tail, so the next chunk continues that
        // line with no space.
        boolean lineAdded = false;

        for (int i = 0; i < mTextWindow.getChildCount(); i++)
        {
          DesignerObject child = mTextWindow.getChild(i);
          if (child instanceof TextChunkObject)
          {
            TextChunkObject chunk = (TextChunkObject) child;
            String text = chunk.getText();
            boolean bold = chunk.getFont().isBold();
            boolean italic = chunk.getFont().isItalic();

            int prev = 0;
            boolean cr = false;
            boolean hyphen = false;

            for (int j = 0; j < text.length(); j++)
            {
              char c = text.charAt(j);
              switch (c)
              {
              case '\n':
                if (withSpaces && lineAdded && !hyphenRemoved)
                  result.append(SPACE);
                // The end index j excludes the '\n'. Example: "ab-\r\nc" in a row's last element
                // gives end 4, minus 1 for '\r' and 1 for the hyphen, so "ab" is written; "c" then
                // follows with no space because hyphenRemoved is true.
                hyphenRemoved = appendLine(lastElementInRow, result, text, bold, italic, prev, cr, hyphen, j);
                lineAdded = true;
                prev = j + 1;
                cr = false;
                hyphen = false;
                break;

              case '\r':
                cr = true;
                break;

              // hyphen is cleared by any character other than '\r' and after each '\n', so it is
              // true when a line ends in "-" or "-\r".
              case '-':
                hyphen = true;
                break;

              default:
                hyphen = false;
                break;
              }
            }

            // Writes the text after the last '\n'; a chunk ending in '\n' adds no empty line.
            if (prev < text.length())
            {
              if (withSpaces && lineAdded && !hyphenRemoved)
                result.append(SPACE);
              hyphenRemoved = appendLine(lastElementInRow, result, text, bold, italic, prev, false, hyphen, text.length());
              lineAdded = false;
            }
          }
        }
      }
      return new GetTextResult(result.toString(), hyphenRemoved);
    }

    /**
     * Wraps text[prev, end) in bold <F>/<N> and italic <K>/<J> sequences; a set cr drops one more
     * character from the end.
     */
    private boolean appendLine(boolean lastElementInRow, StringBuilder result, String text, boolean bold, boolean italic, int prev, boolean cr,
        boolean hyphen, int end)
    {
      boolean hyphenRemoved = false;

      if (bold)
        result.append("<F>");
      if (italic)
        result.append("<K>");
      if (cr)
        end--;
      // A trailing hyphen is dropped only in the element that ends its row.
      if (hyphen && lastElementInRow)
      {
        end--;
        hyphenRemoved = true;
      }
      result.append(text.substring(prev, end));
      if (bold)
        result.append("<N>");
      if (italic)
        result.append("<J>");

      return hyphenRemoved;
    }

    @Override
    public String toString()
    {
      // A null context skips the font sequences.
      return getText(null, false, true).mText;
    }

    /**
     * The context carries the previous element's font across elements and rows. Example: fonts 0,
     * 0, none, 9 write "<F0>", nothing, "<FD>", "<F9>".
     */
    private void insertFontSequences(ReadTextContext context, StringBuilder text)
    {
      if (context != null)
      {
        if (context.mPreviousFont != null && mFont == null)
          text.append(context.mPreviousFont.getEndFontSequence());

        if (mFont != null && !mFont.equals(context.mPreviousFont))
          text.append(mFont.getStartFontSequence());

        context.mPreviousFont = mFont;
      }
    }

    public Rectangle getBounds()
    {
      return mTextWindow.getBounds();
    }
  }

  /**
   * match compares only name, ignoring case, and exact size; the number and line spacing do not
   * take part.
   */
  private class FontDef
  {
    private int mFontNr;
    private String mFontName;
    private int mLineSpacing;
    private double mSize;

    public FontDef(int fontNr, String fontName, double size, int lineSpacing)
    {
      mFontNr = fontNr;
      mFontName = fontName;
      mSize = size;
      mLineSpacing = lineSpacing;
    }

    public boolean match(String fontName, double fontSize)
    {
      if (fontSize != mSize)
        return false;
      if (!mFontName.equalsIgnoreCase(fontName))
        return false;
      return true;
    }

    public String getStartFontSequence()
    {
      return "<F" + mFontNr + ">";
    }

    public String getEndFontSequence()
    {
      return "<FD>";
    }

    /**
     * Builds an inline font atom against the given frame syntax; the returned object is not kept.
     */
    public void insertSyntaxElement(TextFrameSyntax parent)
    {
      new AtomFonSyntax(parent, parent.getSnippet(), mFontName, FontCommandOption.INLINE, mSize, mLineSpacing, mFontNr);
    }
  }

  /**
   * Lives for one insertParagraph run, so font changes are tracked across row boundaries.
   */
  private class ReadTextContext
  {
    private FontDef mPreviousFont;
  }

  /**
   * Kept in top-to-bottom order; updateCurrentRow inserts new rows at their position.
   */
  private List<TextRow> mRows = new ArrayList<CombinedTextFieldsContent.TextRow>();
  /**
   * Maps font number to definition: the first font is 0 and each further one is numbered from 9
   * downward.
   */
  private Map<Integer, FontDef> mFonts = new HashMap<Integer, FontDef>();
  private FontDef mCurrentFont = null;
  /**
   * The row that the last element went into; searches for the next element start from it.
   */
  private TextRow mCurrentRow = null;

  /**
   * Entries that are not TextWindowObject are skipped, and so are windows without children,
   * because getFontInformation reads child 0. mFont is assigned after updateCurrentFont, so that
   * method's clearing pass never sees the new element.
   */
  public void combineTextFields(List selection, TextFrameObject textFrame, ContainerObject textFrameParent, boolean withSpaces)
  {
    for (Object o : selection)
      if (o instanceof TextWindowObject)
      {
        TextWindowObject textWindow = (TextWindowObject) o;
        if (textWindow.getChildCount() == 0)
          continue;

        TextElement element = new TextElement(textWindow);

        // The first chunk's font stands for the whole window.
        FontInformation info = getFontInformation(textWindow);
        updateCurrentRow(element);
        updateCurrentFont(info.getMTextName(), info.getPointSize(), info.getLineSpacing());
        mCurrentRow.addElement(element);
        element.mFont = mCurrentFont;
      }

    TextFrameSyntax parent = (TextFrameSyntax) textFrame.getElement();
    clearTextFrameSyntax(parent);

    // Font atoms are added in HashMap order, ahead of the paragraph.
    for (FontDef font : mFonts.values())
      font.insertSyntaxElement(parent);

    insertParagraph(parent, withSpaces);

    textFrameParent.add(textFrame);
    Rectangle bounds = getBounds();
    textFrame.setBounds(bounds);
    // Listeners are blocked only while the width is set, and the earlier state is restored even if
    // setFrameWidth throws.
    boolean value = textFrame.isBlockPropertyChangeListeners();
    try
    {
      textFrame.setBlockPropertyChangeListeners(true);
      textFrame.setFrameWidth(new UnitValue(bounds.width, UnitValue.INTERNAL));
    } finally
    {
      textFrame.setBlockPropertyChangeListeners(value);
    }
  }

  /**
   * Unions the bounds of all rows; returns null when there are no rows.
   */
  private Rectangle getBounds()
  {
    Rectangle result = null;

    for (TextRow row : mRows)
    {
      if (result == null)
        result = row.mBounds;
      else
        result = result.union(row.mBounds);
    }

    return result;
  }

  /**
   * Keeps only the frame start and end atoms. The index advances only on a kept child because
   * removing one shifts the later children down.
   */
  private void clearTextFrameSyntax(TextFrameSyntax frame)
  {
    int i = 0;
    while (i < frame.getChildCount())
    {
      ISyntaxElement child = frame.getChild(i);
      if (child instanceof AtomTextFrameSyntax || child instanceof AtomTextFrameEndSyntax)
        i++;
      else
        frame.remove(child, true);
    }
  }

  /**
   * Builds a paragraph with a par atom ("none", all other options null) and one text line atom
   * holding every row. With withSpaces, rows are joined by one space unless the previous row
   * dropped a hyphen or the text already ends in a space.
   */
  private ISyntaxElement insertParagraph(ISyntaxElement parent, boolean withSpaces)
  {
    ISourceCode sourceCode = parent.getSourceCode();
    ParagraphSyntax result = new ParagraphSyntax(parent, sourceCode, null);
    new AtomParSyntax(result, parent.getSnippet(), "none", null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

    ReadTextContext context = new ReadTextContext();

    String text = "";
    TextRow previousRow = null;

    for (TextRow row : mRows)
    {
      if (withSpaces && previousRow != null && !previousRow.mIsHyphenRemoved && !text.endsWith(SPACE))
        text += SPACE;
      text += row.getText(context, withSpaces);
      previousRow = row;
    }

    new AtomTextLineSyntax(result, parent.getSnippet(), text);

    return result;
  }

  private FontInformation getFontInformation(TextWindowObject textWindow)
  {
    return ((TextChunkObject) textWindow.getChild(0)).getFont();
  }

  /**
   * A result of 0 keeps the current row. A positive result walks down and inserts a new row before
   * the first row the element is above, or appends one. A negative result walks up and inserts
   * after the first row it is below, or prepends one. Example: rows [R0, R1], current R0; R0 gives
   * 1 and R1 gives -1, so a new row goes in at index 1.
   */
  private void updateCurrentRow(TextElement element)
  {
    if (mCurrentRow == null)
    {
      mCurrentRow = new TextRow();
      mRows.add(mCurrentRow);
      return;
    }

    int check = mCurrentRow.checkAddElement(element);

    if (check == 0)
      return;

    int indexof = mRows.indexOf(mCurrentRow);

    if (check > 0)
    {
      for (int i = indexof + 1; i < mRows.size(); i++)
      {
        TextRow row = mRows.get(i);
        check = row.checkAddElement(element);
        if (check == 0)
        {
          mCurrentRow = row;
          return;
        }
        if (check < 0)
        {
          mCurrentRow = new TextRow();
          mRows.add(i, mCurrentRow);
          return;
        }
      }

      mCurrentRow = new TextRow();
      mRows.add(mCurrentRow);
      return;
    }

    for (int i = indexof - 1; i >= 0; i--)
    {
      TextRow row = mRows.get(i);
      check = row.checkAddElement(element);
      if (check == 0)
      {
        mCurrentRow = row;
        return;
      }
      if (check > 0)
      {
        mCurrentRow = new TextRow();
        mRows.add(i + 1, mCurrentRow);
        return;
      }
    }

    mCurrentRow = new TextRow();
    mRows.add(0, mCurrentRow);
  }

  /**
   * The current font is reused on a match, then any matching known font; otherwise a new number is
   * taken.
   */
  private void updateCurrentFont(String fontName, double fontSize, int lineSpacing)
  {
    if (mCurrentFont == null)
    {
      mCurrentFont = new FontDef(0, fontName, fontSize, lineSpacing);
      mFonts.put(0, mCurrentFont);
      return;
    }

    if (mCurrentFont.match(fontName, fontSize))
      return;

    for (Integer key : mFonts.keySet())
    {
      FontDef fontDef = mFonts.get(key);

      if (fontDef.match(fontName, fontSize))
      {
        mCurrentFont = fontDef;
        return;
      }
    }

    // Example: with only font 0 the size is 1, so the new number is 9; the next new font gets 8.
    int fontNr = 9 - (mFonts.size() - 1);
    FontDef oldFontDef = mFonts.get(fontNr);

    // The number is already taken, so elements that used the old definition lose their font and
    // will write an end sequence instead.
    if (oldFontDef != null)
    {
      for (TextRow row : mRows)
        for (TextElement element : row.mElements)
          if (oldFontDef.equals(element.mFont))
            element.mFont = null;
    }

    FontDef newFontDef = new FontDef(fontNr, fontName, fontSize, lineSpacing);
    mFonts.put(fontNr, newFontDef);
    mCurrentFont = newFontDef;
  }
}
