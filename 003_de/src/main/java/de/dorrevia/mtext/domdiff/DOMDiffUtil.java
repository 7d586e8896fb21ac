/*
 * Marks the differences between an old and a new document directly in the new one. Both documents
 * are flattened by a DOMWalker into mixed strings of element tags and letter runs. A multi-level
 * LCS over those strings runs through a cleanup step and a converter that turns the common
 * subsequence into add, remove and unchanged chunks. The chunk collector recolors added letters in
 * place and inserts each removed letter, struck out, into the new document. It keeps a running
 * offset because those insertions shift every later position.
 */
package de.dorrevia.mtext.domdiff;

import de.dorrevia.mtext.domdiff.string.IPositioned;
import de.dorrevia.mtext.domdiff.string.MTextElementTag;
import de.dorrevia.mtext.domdiff.string.MTextLetterString;
import de.dorrevia.mtext.domdiff.string.MTextPositionedLetter;
import de.dorrevia.mtext.domdiff.string.MTextWordCondenser;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Command;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ProtectionMark;
import de.dorrevia.mtext.util.diff.cleanup.AppendingLCSCleanupCollector;
import de.dorrevia.mtext.util.diff.collect.DiffLCSToChunkConverter;
import de.dorrevia.mtext.util.diff.collect.IDiffChunkCollector;
import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.multilevel.IDiffStringCondenser;
import de.dorrevia.mtext.util.diff.multilevel.MultiLevelDiff;
import de.dorrevia.mtext.util.diff.string.mixed.MixedString;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for document model diff operations.
 */
public class DOMDiffUtil {
  /**
   * Minimum weight of a common sequence to be kept by the cleanup.
   */
  private final static int CLEANUP_MIN_WEIGHT = 4;
  
  private final static Color COLOR_DIFF_ADD = new Color(0, 192, 0);
  private final static Color COLOR_DIFF_REMOVE = Color.RED;
  
  /**
   * Add diff info per font information to document B. To do so, compares A with B (i.e. the
   * old document to the new one).
   * @param documentB
   * @param referenceDocument
   * @param fontManager
   */
  public static void addDiffInfo(Document documentB, Document referenceDocument, FontManager fontManager)
  {
    MixedString<IPositioned> a = convertDocumentToMixedString(referenceDocument);
    MixedString<IPositioned> b = convertDocumentToMixedString(documentB);
    
    // Collect the LCS via an implicit collector
    IDiffChunkCollector collector = new DiffChunkCollector(referenceDocument, documentB, a, b, fontManager);
    IDiffLCSCollector chainedCollector = new DiffLCSToChunkConverter(a.length(), b.length(), collector);
    
    // Each wrapper forwards to the collector it was built around. Callbacks from MultiLevelDiff
    // therefore pass through this cleanup first, then the LCS-to-chunk converter, then
    // DiffChunkCollector, which edits documentB.
    chainedCollector = new DOMLCSCleanupCollector(chainedCollector, CLEANUP_MIN_WEIGHT, a, b);
    // The levels go from element tags, compared with ContentComparator so that similar paragraphs
    // can still pair up, through whole words down to single elements.
    IDiffStringCondenser[] condensers = new IDiffStringCondenser[] {
      new MixedString.ObjectCondenser<IPositioned>(new MTextElementTag.ContentComparator()),
      new MTextWordCondenser(),
      new MixedString.IdentityCondenser<IPositioned>()
    };
    MultiLevelDiff.findMultiLevelLCS(a, b, chainedCollector, condensers);
  }
  
  /**
   * LCS base cleanup operation that
   * <ul>
   * <li>since MTextWordCondenser is used ensures that only word boundaries will be cleaned up</li>
   * <li>always appends LCS elements (never intersperses common and differing elements)</li>
   * </ul>
   * 
   * @see {@link AppendingLCSCleanupCollector} 
   */
  private static class DOMLCSCleanupCollector extends AppendingLCSCleanupCollector<IPositioned>
  {
    /**
     * The weight for an tag to cleanup paragraphs matching.
     * Like this, the difference goes to the tag and not the content.
     */
    private static final int CLEANUP_TAG_WEIGHT = 100;

    /**
     * Passed back to elementAt as the reusable holder, so weighing each position does not allocate
     * a new letter object.
     */
    private IPositioned element = null;
    
    public DOMLCSCleanupCollector(IDiffLCSCollector collector, int minCSWeight,
                                   MixedString<IPositioned> stringA, MixedString<IPositioned> stringB)
    {
      super(collector, minCSWeight, stringA, stringB, new MTextElementTag.ContentComparator());
    }
    
    /**
     * Tags are weighted higher than letters
     */
    @Override
    protected int getElementWeight(int posA, int posB)
    {
      // posB is not used, so the weight comes from string A's element alone. Any tag weighs 100,
      // far above CLEANUP_MIN_WEIGHT of 4, while a single letter weighs 1.
      element = getStrA().elementAt(posA, element);
      return element instanceof MTextElementTag ? CLEANUP_TAG_WEIGHT : 1;
    }
  }

  /**
   * posA and posB are element indices into mA and mB, not document positions; getPosition on the
   * element gives the document position. Only letters are marked or copied, and tags inside a
   * chunk are skipped.
   */
  private static class DiffChunkCollector implements IDiffChunkCollector {
    private final Document mDocumentA;
    private final Document mDocumentB;
    private final MixedString<IPositioned> mA;
    private final MixedString<IPositioned> mB;
    private final FontManager mFontManager;

    /**
     * Counts removed letters already inserted into mDocumentB, because positions stored in mB
     * describe the document before those inserts. It only grows, so it is right only for positions
     * at or after the inserted text, which holds when chunks arrive in increasing posB.
     */
    private int currentOffsetB = 0;

    public DiffChunkCollector(Document documentA, Document documentB, MixedString<IPositioned> a, MixedString<IPositioned> b, FontManager fontManager)
    {
      mDocumentA = documentA;
      mDocumentB = documentB;
      mA = a;
      mB = b;
      mFontManager = fontManager;
    }
    
    public void add(int posA, int posB, int count)
    {
      for (int i=0; i<count; ++i)
      {
        IPositioned obj = mB.elementAt(posB+i, null);
        if (obj instanceof MTextPositionedLetter)
        {
          // Example: a letter at position 12 in the unedited document, with three removed letters
          // inserted before it, is marked at 15.
          int documentPositionB = obj.getPosition() + currentOffsetB;
          FontInformation fontInfo = mDocumentB.getFontAt(documentPositionB);
          fontInfo.setColor(COLOR_DIFF_ADD);
          fontInfo.setUnderlined(true);
          fontInfo.setBold(true);
          
          mDocumentB.setFontAt(documentPositionB, documentPositionB+1, fontInfo, 21, false);
        }
      }
    }
    
    public void remove(int posA, int posB, int count)
    {
      for (int i=0; i<count; ++i)
      {
        IPositioned obj = mA.elementAt(posA+i, null);

        // Every letter of the chunk uses the same posB as its base, while currentOffsetB grows by
        // one per insert, so the letters land one after another in their old order. Example:
        // removing "ab" before an element at 10 with offset 0 inserts 'a' at 10, then 'b' at 11.
        int documentPositionB = posB < mB.length() ? mB.elementAt(posB, null).getPosition() + currentOffsetB : mDocumentB.getLength();
        if (obj instanceof MTextPositionedLetter)
        {
          if (!(mDocumentB.getPartAtPosition(documentPositionB) instanceof Paragraph))
            mDocumentB.insertParagraphBreak(documentPositionB, false);
          
          int documentPositionA = obj.getPosition();
          String letterText = mDocumentA.getAsText(documentPositionA, documentPositionA+1);
          // The font comes from the letter in A, so the copied letter keeps the rest of its
          // original font information besides the removal marks.
          FontInformation fontInfo = mDocumentA.getFontAt(documentPositionA);
          fontInfo.setColor(COLOR_DIFF_REMOVE);
          fontInfo.setStrikeout(true);
          fontInfo.setBold(true);
          
          FontData fontData = mFontManager.getFont(fontInfo);
          mDocumentB.insertString(documentPositionB, letterText, fontData, false);
          ++currentOffsetB;
        }
      }
    }

    public void leaveUnchanged(int posA, int posB, int count)
    {
      // Nothing to be done
    }
  }

  public static final MixedString<IPositioned> convertDocumentToMixedString(Document document)
  {
    MixedStringDOMVisitor visitor = new MixedStringDOMVisitor();
    new DOMWalker(visitor).run(document);
    
    List<IPositioned> resultList = visitor.getResultList();
    return new MixedString<IPositioned>(resultList);
  }

  /**
   * Builds the flat item list in document order. Each non-letter begin and end tag stays a single
   * item, while each run of letters with no other tag between them becomes one MTextLetterString.
   */
  private static class MixedStringDOMVisitor implements IDOMVisitor
  {
    private final List<IPositioned> mResultList;
    private List<Letter> mLetters;
    /**
     * MTextLetterString later derives each letter's position as this start plus its index, so a
     * run is treated as contiguous.
     */
    private int mFirstLetterPosition;
    public MixedStringDOMVisitor()
    {
      mResultList = new ArrayList<IPositioned>();
      mLetters = new ArrayList<Letter>();
    }
    
    public List<IPositioned> getResultList()
    {
      return mResultList;
    }
    
    public void beginElement(MTextElementTag elementTag)
    {
      if (elementTag.getElement() instanceof Letter)
      {
        if (mLetters.isEmpty())
          mFirstLetterPosition = elementTag.getPosition();
        mLetters.add((Letter)elementTag.getElement());
      }
      else
      {
        flushLetters();
        if (shouldBeInResultList(elementTag))
        {
          mResultList.add(elementTag);
        }
      }
    }
    
    /**
     * Commands and protection marks are left out of the list. The callers still flush pending
     * letters before asking, so such an element splits the surrounding text into two
     * MTextLetterStrings.
     */
    private boolean shouldBeInResultList(MTextElementTag elementTag) {
      Element element = elementTag.getElement();
    	if (element instanceof Command || element instanceof ProtectionMark)
        return false;
      return true;
    }
    public void endElement(MTextElementTag elementTag)
    {
      if (!(elementTag.getElement() instanceof Letter))
      {
        // Letters are already collected in beginElement
        flushLetters();
        if (shouldBeInResultList(elementTag))
          mResultList.add(elementTag);
      }
    }
    public void finish()
    {
      flushLetters();
    }

    private void flushLetters()
    {
      if (!mLetters.isEmpty())
      {
        mResultList.add(new MTextLetterString(mFirstLetterPosition, mLetters));
        // A new list rather than clear(), because the MTextLetterString just added keeps the old
        // list as its content.
        mLetters = new ArrayList<Letter>();
      }
    }
  }
}
