package de.dorrevia.mtext.editor.model;

import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class Document
  extends AbstractDocumentElement
  implements Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver
{

  private final UndoManager mUndoManager;

  private CommandList mCommands;

  // the paragraph models we use
  private final ModelList mModels;

  int insertIncludeDocumentEnd(int pPos, FontData pFont)
  {
    writeLock();

    try
    {
      AbstractDocumentPart part = getPartAtPosition(pPos);

      // Returns 0 and inserts nothing when no part is at the position; 1 means the end mark was
      // inserted.
      if(part == null)
      {
        return 0;
      }

      IncludeEndMark new_end = new IncludeEndMark(part, pFont);

      part.insertProtectionMark(pPos, new_end, pFont);
    }
    finally
    {
      writeUnlock();
    }

    return 1;
  }

  public UndoManager getUndoManager()
  {
    return mUndoManager;
  }

  /**
   * The document itself is never deleted as part of an edit, so asking it for a delete undo always
   * throws.
   */
  @Override
  public UndoRedoOperation newUndoDeleteOperation(int pPosition)
  {
    // do not return an undo for document deletion somewhere inside it
    throw new DocumentOperationException(null, "PANICK, newUndoDeleteOperation of document called.");
  }


  public void registerCaret(CaretPosition pCaret)
  {
    getUndoManager().registerCaret(pCaret);
  }

  public void unregisterCaret(CaretPosition pCaret)
  {
    getUndoManager().unregisterCaret(pCaret);
  }

  public FontInformation getFontAt(int pPosition)
  {
    readLock();

    FontInformation result = null;
    int                  len    = -1;

    try
    {
      // Steps forward one position at a time until some part reports a font, so a position with no
      // font of its own takes the font of the next one that has one. The document length is read
      // only once, on the first miss, and the search stops after position == length, leaving the
      // result null.
      do
      {
        AbstractDocumentPart part = getPartAtPosition(pPosition);

        if(part != null)
        {
          result = part.getFontAt(pPosition);
        }

        if (result != null)
        {
          break;
        }

        if (len == -1)
        {
          len = getLength();
        }
      }
      while(++pPosition <= len);
    }
    finally
    {
      readUnlock();
    }

    return result;
  }

  public FontInformation getFontAt(int pFrom, int pTo)
  {
    readLock();

    try
    {
     FontInformation result = getFontAt(pFrom);

     if (result == null)
     {
       // Falls back to the default font so the range result is never null, even when no position
       // from pFrom to the end has a font.
       result = new FontInformation(getDefaultFont());
     }

     // The start font is wrapped so each intersecting section can clear the attributes that differ
     // inside the range. The result then carries only what the whole range shares.
     result = new ExtendedFontInformation(result);

     final int size = getChildCount();

     for (int i = 0; i < size; i++)
     {
       AbstractDocumentSection part      = getSection(i);
       int                     part_from = part.getStartOffset();
       int                     part_to   = part.getEndOffset();

       if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
       {
         continue;
       }

       part.clearChangedAttributes(pFrom, pTo, result);
     }

     return result;
    }
    finally
    {
      readUnlock();
    }
  }


  public ParagraphStyle getStyleAt(int pPosition)
  {
    readLock();

    try
    {
      ParagraphStyle result = null;

      AbstractDocumentPart part = getPartAtPosition(pPosition);

      if(part != null)
      {
        result = part.getStyleAt(pPosition);
      }

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public ParagraphStyle getStyleAt(int pFrom, int pTo)
  {
    readLock();

    try
    {
      boolean        same  = true;
      final int      size  = getChildCount();
      ParagraphStyle style = getStyleAt(pFrom);

      for (int i = 0; i < size; i++)
       {
         AbstractDocumentSection part      = getSection(i);
         int                     part_from = part.getStartOffset();
         int                     part_to   = part.getEndOffset();

         if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
         {
           continue;
         }

         ParagraphStyle other = part.getStyleAt(pFrom, pTo);

         // The style is kept only while every intersecting section matches the style at pFrom.
         // When the start has no style but some section does, the styles differ and the result
         // becomes null.
         if (style != null)
         {
           same = same && style.compare(other);
         }
         else if(other != null)
         {
           same = false;
           break;
         }
       }

      // Null means "mixed". Callers get one style only when all intersecting sections agree.
      ParagraphStyle result = same ? style : null;

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public ExtendedFontInformation getBulletFontAt(final int pPosition)
  {
    readLock();

    try
    {
      ParagraphProperties dp = getParagraphProperties(pPosition);
      ExtendedFontInformation font;

      if (dp != null)
      {
        // An explicit BULLET_FONT property on the paragraph wins. Otherwise the text font at the
        // position is used with the styles in mask 111 cleared.
        FontData df = (FontData) dp.getPropertyValue("BULLET_FONT");

        if (df != null)
        {
          font = new ExtendedFontInformation(df);
        }
        else
        {
          font = new ExtendedFontInformation(getFontAt(pPosition));
          font.clearStyles(111);
        }
      }
      else
      {
        font = new ExtendedFontInformation(getFontAt(pPosition));
        font.clearStyles(111);
      }

      return font;
    }
    finally
    {
      readUnlock();
    }
  }

  public ExtendedFontInformation getBulletFontAt(int pFrom, int pTo)
  {
    readLock();

    try
    {
      ExtendedFontInformation font = getBulletFontAt(pFrom);
      final int               size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.clearChangedBulletAttributes(pFrom, pTo, font);
      }

      return font;
    }
    finally
    {
      readUnlock();
    }
  }

  public void setStyleAt(int           pFrom,
                         int           pTo,
                         ParagraphStyle pStyle,
                         boolean       onlyIfDifferent,
                         StyleDisplayInfo displayInfo,
                         Predicate<Paragraph> condition,
                         boolean       pUndoable)
  {
    writeLock();

    try
    {
      final int     size = getChildCount();
      // One undo object collects the changes from all sections. It is registered only when some
      // section added to it, so an edit that changed nothing leaves no empty undo step.
      UndoStyleChange undo = (pUndoable ? new UndoStyleChange(false, pFrom, pTo, pStyle, onlyIfDifferent, displayInfo) : null);

      // Marks the document modified before any section is looked at, even if none intersects the
      // range.
      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int             part_from = part.getStartOffset();
        int             part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setStyleAt(pFrom, pTo, pStyle, onlyIfDifferent, displayInfo, condition, undo);
      }

      if ((undo != null) && (undo.getSize() > 0))
      {
        getUndoManager().addUndo(undo);
      }
    }
    finally
    {
      writeUnlock();
    }
  }


  public void setFontAt(int            pFrom,
                        final int            pTo,
                        FontInformation font,
                        int           pChangeStyles,
                        boolean        pUndoable)
  {
    writeLock();

    try
    {
      final int       size = getChildCount();
      // Same pattern as setStyleAt: the undo is shared by all sections and kept only when it holds
      // at least one change.
      UndoFontChange undo = (pUndoable ? new UndoFontChange(false, pFrom, pTo, font, pChangeStyles) : null);

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setFontAt(pFrom, pTo, font, pChangeStyles, undo);
      }

      if (undo != null && (undo.getSize() > 0))
      {
        getUndoManager().addUndo(undo);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  public void setAlignment(final int            pFrom,
                           final int            pTo,
                           ParagraphAlign align,
                           boolean        pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        // Undo is left to each section here, so one call may add one undo step per intersecting
        // section.
        part.setAlignment(pFrom, pTo, align, pUndoable);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  public void setTabs(int          pFrom,
                      final int          pTo,
                      List<TabStop> pTabs,
                      boolean      pUndoable)
  {
    writeLock();

    try
    {
      int size = getChildCount();

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setTabs(pFrom, pTo, pTabs, pUndoable);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  public ParagraphAlign getAlignmentAt(int pFrom, int pTo)
  {
    return getAlignmentAt(pFrom, pTo, false);
  }
  
  public ParagraphAlign getAlignmentAt(int     pFrom,
                                    int     pTo,
                                    boolean pRowMode)
  {
    readLock();

    try
    {
      final int size = getChildCount();
      ParagraphAlign result = null;

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        ParagraphAlign part_result = part.getAlignmentAt(pFrom, pTo, pRowMode);

        // Outside row mode the first intersecting section decides alone. In row mode every section
        // must report the same alignment, and a null from any section, or a mismatch, ends the
        // search with null.
        if (!pRowMode || (part_result == null))
        {
          result = part_result;
          break;
        }
        else if (result == null)
        {
          result = part_result;
        }
        else if (!result.equals(part_result))
        {
          result = null;
          break;
        }
      }

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public void setBox(int            pFrom,
                     final int            pTo,
                     ParagraphBox box,
                     boolean        pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();

      modified();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.setBox(pFrom, pTo, box, pUndoable);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  public boolean setImageLocation(int pPosition, Point pPosition2, Point pSize, boolean pUndoable)
  {
    ImagePropertyMap props = new ImagePropertyMap();
    if (pPosition2 != null)
    {
      props.setPosition(pPosition2);
    }
    if (pSize != null)
    {
      props.setSize(pSize);
      // An explicit size also turns off the fixed size flag, so the new size is kept.
      props.setSizeFix(Boolean.FALSE);
    }
    return setImageProperties(pPosition, props, pUndoable);
  }

  public boolean setImageProperties(int pPosition, ImagePropertyMap pProperties, boolean pUndoable)
  {
    writeLock();

    try
    {
      AbstractDocumentPart part = getPartAtPosition(pPosition);
      
      // A position that is not on an Image part changes nothing and returns false, and the
      // document is not marked modified.
      if(!(part instanceof Image))
      {
        return false;
      }

      modified();

      Image img = (Image) part;

      img.setImageProperties(pProperties, pUndoable);

      return true;
    }
    finally
    {
      writeUnlock();
    }
  }


  @Override
  public String toString()
  {
    // The read lock is held over the whole walk so the children cannot change while they are
    // printed.
    readLock();

    try
    {
      StringBuffer result = new StringBuffer();

      result.append("<");

      result.append("d");

      result.append(">");

      for (int i = 0; i < getChildCount(); i++)
      {
        Element part = getChild(i);

        result.append(part.toString());
      }

      result.append("</");

      result.append("d");

      result.append(">");

      result.append("\r\n");
      result.append(mModels.toString());

      return result.toString();
    }
    finally
    {
      readUnlock();
    }
  }

  public int getAsText(int pFrom, int pTo, boolean pLineFeedAtEnd, StringBuffer pResult)
  {
    return getAsText(pFrom, pTo, pLineFeedAtEnd, pResult, Constants.getSystemLineSeparator(), true);
  }

  public int getAsText(int pFrom, int pTo, boolean pLineFeedAtEnd, StringBuffer pResult, String pLineSeparator, boolean pReplaceTabsWithSpaces)
  {
    readLock();

    // Stays -1 when no section intersects the range. Otherwise it holds the value returned by the
    // first intersecting section, while text from all of them is appended to pResult.
    int result = -1;

    try
    {
      int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        int pos = part.getAsText(pFrom, pTo, true, pResult, pLineSeparator, pReplaceTabsWithSpaces);

        if (result < 0)
        {
          result = pos;
        }
      }

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public String getAsText(int pFrom, int pTo)
  {
    return getAsText(new int[]{pFrom}, new int[]{pTo}, Constants.getSystemLineSeparator(), false);
  }

  public String getAsText(final int  pFrom, final int      pTo,
                          final String pLineSeparator,
                          final boolean  pReplaceTabsWithSpaces)
  {
    return getAsText(new int[]{pFrom}, new int[]{pTo}, pLineSeparator, pReplaceTabsWithSpaces);
  }

  /**
   * pFrom and pTo are parallel arrays of ranges. The text of each range is appended in array
   * order, with nothing added between ranges.
   */
  private String getAsText(final int[]  pFrom, final int[] pTo,
                           final String pLineSeparator,
                           final boolean  pReplaceTabsWithSpaces)
  {
    readLock();

    try
    {
      StringBuffer result = new StringBuffer();

      int size = getChildCount();

      for (int j = 0; j < pFrom.length; j++)
      {
        for (int i = 0; i < size; i++)
        {
          AbstractDocumentSection part      = getSection(i);
          int                     part_from = part.getStartOffset();
          int                     part_to   = part.getEndOffset();

          if (!AbstractDocumentPart.testIntervalIntersection(pFrom[j], pTo[j], part_from, part_to))
          {
            continue;
          }

          part.getAsText(pFrom[j], pTo[j], false, result, pLineSeparator, pReplaceTabsWithSpaces);
        }
      }

      return result.toString();
    }
    finally
    {
      readUnlock();
    }
  }

  public boolean containsText(final int pFrom, final int pTo, final int pFlags)
  {
    readLock();

    try
    {
      int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        if (part.hasAnyText(pFrom, pTo, pFlags)) return true;
      }

      return false;
    }
    finally
    {
      readUnlock();
    }
  }

  public boolean containsNonBlankText(int pFrom, int pTo, boolean pReportModelParagraphs)
  {
    // Flag 1 asks sections to also report model paragraphs; 0 does not.
    return containsText(pFrom, pTo, pReportModelParagraphs ? 1 : 0);
  }


  public Word getWordAt(int pStartFrom)
  {
    return getWordAt(pStartFrom, null, false);
  }

  public Word getWordAt(int pStartFrom, SpellcheckerEngine pSpell, boolean pCheckBlacklist)
  {
    readLock();

    Word result;

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        // A start and end of pStartFrom tests whether that single position lies inside the
        // section.
        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        result = part.getNextWord(pStartFrom, false, pSpell, pCheckBlacklist);

        return result;
      }

      int len = getLength();

      // When no section holds the position, an empty word at the document length is returned
      // instead of null.
      result = new Word(len, len, "", 0, false, getLocale());

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public Word getTextChunkAt(int pStartFrom)
  {
    Word result = null;
    readLock();

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        result = part.getNextTextChunk(pStartFrom);

        return result;
      }

      int len = getLength();

      result = new Word(len, len, "", 0, false, getLocale());

      return result;
    }
    finally
    {
      readUnlock();
    }

  }

  public Paragraph.SpellingError getSpellingErrorAt(final int pIndex)
  {
    Paragraph.SpellingError result = null;
    readLock();

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pIndex, pIndex, part_from, part_to))
        {
          continue;
        }

        // Only the first section that holds the index is asked; null when none does.
        result = part.getSpellingErrorAt(pIndex);

        return result;
      }

      return null;
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * tests the whole document for blacklisted words
   *
   * @param pSpell the spell engine to use
   * @return true if a blacklisted word was found
   */
  public boolean containsBlacklistError(SpellcheckerEngine pSpell)
  {
    int pos = getStartOffset();
    int to  = getEndOffset();
    Word next;

    // The walk ends at the document end, or when the next word start goes negative.
    while(pos < to && pos > -1)
    {
      next = getTextChunkAt(pos);
      Locale wordLocale = next.getLocale();
      String text = next.getText();
      // Empty chunks are skipped without asking the spellchecker.
      if(text != null && text.length() > 0)
      {
        // A chunk without its own locale is checked in the document locale.
        List<MSpellBlacklistResult> res = pSpell.checkForBlacklistedWords(wordLocale == null ? getLocale() : wordLocale, text, false);
        if(res.isEmpty())
        {
          pos = next.getNextWordStart();
          continue;
        }
        return true;
      }
      pos = next.getNextWordStart();
    }
    return false;

  }

  public Word getNextWord(int pStartFrom)
  {
    return getNextWord(pStartFrom, null, false);
  }

  public Word getNextWord(int pStartFrom, SpellcheckerEngine pSpell, boolean pCheckBlacklist)
  {
    readLock();

    Word result;

    try
    {
      final int size = getChildCount();

      for (int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        // A section that yields an empty word passes the search on. Later sections continue from
        // the next word start it reported.
        result = part.getNextWord(pStartFrom, true, pSpell, pCheckBlacklist);
        pStartFrom = result.getNextWordStart();

        if(result.length() <= 0)
        {
          continue;
        }

        return result;
      }

      int len = getLength();

      result = new Word(len, len, "", 0, false, getLocale());

      return result;
    }
    finally
    {
      readUnlock();
    }
  }

  public Word getPreviousWord(int pStartFrom)
  {
    return getPreviousWord(pStartFrom, null, false);
  }

  public Word getPreviousWord(int pStartFrom, SpellcheckerEngine pSpell, boolean pCheckBlacklist)
  {
    readLock();

    try
    {
      final int size = getChildCount();

      for (int i = size - 1; i >= 0; i--)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        // Clamps the start to the last position of a section it lies beyond, so walking backwards
        // can begin inside that section.
        if (pStartFrom >= part_to)
        {
          pStartFrom = part_to - 1;
        }

        if (!AbstractDocumentPart.testIntervalIntersection(pStartFrom, pStartFrom, part_from, part_to))
        {
          continue;
        }

        Word result = part.getPreviousWord(pStartFrom, pSpell, pCheckBlacklist);
        // An empty result hands its word start to the earlier sections, which continue the
        // backward search from there.
        pStartFrom = result.getWordStart();

        if (result.length() <= 0)
        {
          continue;
        }

        return result;
      }
    }
    finally
    {
      readUnlock();
    }

    // When no section yields a word, an empty word at position 0 is returned.
    Word result = new Word(0, 0, "", 0, false, getLocale());

    return result;
  }

  public boolean getAsFormat(final int pFrom, int pTo, ClipboardFormat pFormat, OutputStream pResult) throws IOException
  {
    return getAsFormat(new int[]{pFrom}, new int[]{pTo}, pFormat, pResult, null);
  }

  public boolean getAsFormat(final int pFrom, int pTo, ClipboardFormat pFormat, OutputStream pResult, MultiSelectionMetadata pMetadata) throws IOException
  {
    return getAsFormat(new int[]{pFrom}, new int[]{pTo}, pFormat, pResult, pMetadata);
  }

  public boolean getAsFormat(final int[] pFrom, final int[] pTo, ClipboardFormat pFormat, final OutputStream pResult, final MultiSelectionMetadata pMetadata) throws IOException
  {
    if(ClipboardFormat.PLAIN_TEXT.equals(pFormat))
    {
      // Plain text always uses the system line separator with tabs turned into spaces, and is
      // written as UTF-8 bytes.
      String res = getAsText(pFrom, pTo, Constants.getSystemLineSeparator(), true);
      pResult.write(res.getBytes("UTF-8"));
      return true;
    }
    else if(ClipboardFormat.JEDI_SERIALIZED.equals(pFormat))
    {
      JediXmlWriter writer = new JediXmlWriter();
      ClipboardObjectWriter resultWriter = new SerializationClipboardObjectWriter(pResult);
      writer.storeDocument(this, pFrom, pTo, resultWriter, pMetadata);
      return true;
    }
    else if(ClipboardFormat.JEDI_XML.equals(pFormat))
    {
      JediXmlWriter writer = new JediXmlWriter();
      ClipboardObjectWriter resultWriter = new XmlWriter(CharsetHelper.newOutputStreamWriter(pResult, "UTF-8"));
      writer.storeDocument(this, pFrom, pTo, resultWriter, pMetadata);
      return true;
    }

    // Any other format writes nothing and returns false.
    return false;
  }

  public VariableValues getVariableValues()
  {
    // The command list also serves as the variable values and, below, as the configuration.
    return mCommands;
  }

  public CommandList getCommands()
  {
    return mCommands;
  }

  public void setCommands(CommandList pCommands)
  {
    mCommands = pCommands;
  }

  public MTextConfiguration getMTextConfiguration()
  {
    return mCommands;
  }

  public void getIndentsAt(final int pFrom, final int pTo, final int pColumns, ParagraphIndents pResult)
  {
    readLock();

    // The page number is taken from the command list at pFrom before the provider is replaced.
    // Indents that depend on the page then see that page for the whole range.
    final int pageNumber = getCommands().getPageNumberAt(pFrom);

    PageNumberProvider oldPageNumberProvider = getPageNumberProvider();

    try
    {
      // This temporary provider always reports that page, a page that is not an empty back page,
      // and a middle page position. The previous provider is put back in finally.
      setPageNumberProvider(new PageNumberProvider()
      {
        @Override
        public int getPageNumber()
        {
          return pageNumber;
        }

        @Override
        public boolean isCurrentPageEmptyBackPage()
        {
          return false;
        }

        @Override
        public PagePosition getPagePosition()
        {
          return PagePosition.MIDDLE;
        }
      });
      // The result is cleared first, then every intersecting section adds to it, so the indents of
      // all sections in the range are merged.
      pResult.clear();
      pResult.setDifferentInMultiselect(false);
      final int size = getChildCount();
      for(int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        if(!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
        {
          continue;
        }

        part.getIndentsAt(pFrom, pTo, pColumns, pResult);
      }
    }
    finally
    {
      setPageNumberProvider(oldPageNumberProvider);
      readUnlock();
    }
  }

  public void setIndentAt(final int pFrom, final int pTo, ParagraphIndents pIndents, boolean pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();

      if(pUndoable)
      {
        // Groups the per-section undo steps into one update so the whole indent change is undone
        // as a single step.
        getUndoManager().beginUpdate();
      }

      try
      {
        for(int i = 0; i < size; i++)
        {
          AbstractDocumentSection part      = getSection(i);
          int                     part_from = part.getStartOffset();
          int                     part_to   = part.getEndOffset();

          if(!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to))
          {
            continue;
          }

          // Marked modified only when at least one section intersects the range.
          modified();

          part.setIndentsAt(pFrom, pTo, pIndents, pUndoable);
        }
      }
      finally
      {
        // Ends the update in finally so the group is closed even when a section throws.
        if(pUndoable)
        {
          getUndoManager().endUpdate();
        }
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  public void setLandscape(int pFrom, final int pTo, boolean pValue, boolean pUndoable)
  {
    writeLock();

    try
    {
      final int size = getChildCount();


      for(int i = 0; i < size; i++)
      {
        AbstractDocumentSection part      = getSection(i);
        int                     part_from = part.getStartOffset();
        int                     part_to   = part.getEndOffset();

        // Only DocumentSection parts carry the landscape setting; other sections in the range are
        // passed over.
        if(!AbstractDocumentPart.testIntervalIntersection(pFrom, pTo, part_from, part_to) || !(part instanceof DocumentSection))
        {
          continue;
        }

        modified();

        DocumentSection docSection = (DocumentSection)part;

        if(pUndoable)
        {
          // The undo captures the old "landscape set" flag and the old value before setLandscape
          // overwrites them.
          UndoRedoOperation undo = new UndoSetLandscape(false, part_from, docSection.isLandscapeSet(), docSection.isLandscape(), true, pValue);
          getUndoManager().addUndo(undo);
        }

        docSection.setLandscape(pValue);
      }
    }
    finally
    {
      writeUnlock();
    }
  }
}
