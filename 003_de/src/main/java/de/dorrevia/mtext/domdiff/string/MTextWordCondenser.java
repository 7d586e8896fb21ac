/*
 * Gives the multi-level diff a word-level view of a mixed string, grouping letters into words
 * while every other item stays on its own. It translates indices between that condensed view and
 * the expanded string of single elements. The grouping and both index tables are computed once per
 * base item list in a WordInfo and found again through the identity cache. All condensed strings
 * cut from one base therefore share the same tables.
 */
package de.dorrevia.mtext.domdiff.string;

import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.multilevel.IDiffStringCondenser;
import de.dorrevia.mtext.util.diff.string.ObjectString;
import de.dorrevia.mtext.util.diff.string.mixed.IDivisible;
import de.dorrevia.mtext.util.diff.string.mixed.MixedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Condenser class to collate all characters to words.
 */
public class MTextWordCondenser implements IDiffStringCondenser<IPositioned, MixedString<IPositioned>, MTextWordCondenser.CondensedString>
{
  /**
   * A slice [begin, end) of the shared condensed item list. It also keeps the base item list,
   * which is the key for finding its WordInfo again.
   */
  public class CondensedString extends ObjectString<IPositioned>
  {
    private final List<IPositioned> mBaseStringItems;

    public CondensedString(List<IPositioned> baseStringItems, List<IPositioned> condensedItems, int condensedBeginIndex, int condensedEndIndex)
    {
      super(condensedItems, condensedBeginIndex, condensedEndIndex);
      mBaseStringItems = baseStringItems;
    }
    
    protected List<IPositioned> getBaseStringItems()
    {
      return mBaseStringItems;
    }
    
    @Override
    public CondensedString substring(int beginIndex, int endIndex)
    {
      // The given indices are relative to this slice and become absolute by adding its begin.
      return new CondensedString(mBaseStringItems, getItems(), getBeginIndex()+beginIndex, getBeginIndex()+endIndex);
    }
  }
  
  /**
   * Keyed by the identity of the base item list, so each base string is condensed once and two
   * strings with equal items never share an entry. A cached list must not change afterwards.
   */
  private Map<List<IPositioned>, WordInfo> mInfoCache = new IdentityHashMap<List<IPositioned>, WordInfo>();

  @Override
  public CondensedString getCondensedString(MixedString<IPositioned> expandedString)
  {
    List<IPositioned> baseStringItems = expandedString.getItems();
    
    WordInfo info = getInfo(baseStringItems);
    // A begin boundary inside a word maps to that word. An end boundary inside a word also maps to
    // that word's index, which as an exclusive end leaves the word out.
    int condensedBeginIndex = info.findCondensedIndex(expandedString.getBeginIndex());
    int condensedEndIndex = info.findCondensedIndex(expandedString.getEndIndex());
    
    return new CondensedString(baseStringItems, info.mCondensedItems, condensedBeginIndex, condensedEndIndex);
  }

  @Override
  public int expandIndex(CondensedString condensedString, int condensedIndex)
  {
    WordInfo info = getInfo(condensedString.getBaseStringItems());
    return info.mExpandedIndices[condensedIndex];
  }

  @Override
  public int condenseIndex(CondensedString condensedString, int expandedIndex)
  {
    WordInfo info = getInfo(condensedString.getBaseStringItems());
    return info.findCondensedIndex(expandedIndex);
  }

  @Override
  public MixedString<IPositioned> getExpandedString(CondensedString condensedString)
  {
    List<IPositioned> baseStringItems = condensedString.getBaseStringItems();
    WordInfo info = getInfo(baseStringItems);
    // Looking up getEndIndex works because the table has one extra slot holding the total length.
    int expandedBeginIndex = info.mExpandedIndices[condensedString.getBeginIndex()];
    int expandedEndIndex = info.mExpandedIndices[condensedString.getEndIndex()];
    
    return info.mBaseString.substring(expandedBeginIndex, expandedEndIndex);
  }

  @Override
  public IDiffComparator<IPositioned> getComparator()
  {
    return null;
  }
  
  private WordInfo getInfo(List<IPositioned> baseStringItems)
  {
    WordInfo result = mInfoCache.get(baseStringItems);
    if (result == null)
    {
      result = new WordInfo(baseStringItems);
      mInfoCache.put(baseStringItems, result);
    }
    return result;
  }
  
  private static class WordInfo
  {
    public final MixedString<IPositioned> mBaseString;
    public final List<IPositioned> mCondensedItems;
    public final int[] mExpandedIndices;
    
    public WordInfo(List<IPositioned> baseStringItems)
    {
      mBaseString = new MixedString<IPositioned>(baseStringItems);
      
      int length = mBaseString.length();

      mCondensedItems = new ArrayList<IPositioned>();
      
      LetterAccumulator letterAccumulator = new LetterAccumulator(mCondensedItems);
      IPositioned obj = null;

      boolean lastLetterIsWhite = false;
      // i counts expanded elements, and this index, not a document position, is what the
      // accumulator stores as each word's position.
      for (int i=0; i<length; ++i)
      {
        // The letter is read out right away, before the next call can overwrite the reused object.
        obj = mBaseString.elementAt(i, obj);
        if (obj instanceof MTextPositionedLetter)
        {
          Letter letter = ((MTextPositionedLetter)obj).getLetter();
          // Example: "ab cd" flushes "ab" at the space and then collects " cd". With two spaces,
          // "a  b" flushes only at the first and gives "a" and "  b". Tags do not reset
          // lastLetterIsWhite.
          boolean isWhite = Character.isWhitespace(letter.getCharacter());
          if (!lastLetterIsWhite && isWhite)
            // Finish last word when entering whitespace.
            // This means that the whitespace following a word
            // will be added to the start of the next word.
            letterAccumulator.flush();
          lastLetterIsWhite = isWhite;
          letterAccumulator.addLetter(i, letter);
        }
        else
        {
          letterAccumulator.flush();
          mCondensedItems.add(obj);
        }
      }
      letterAccumulator.flush();
      
      int itemsLength = mCondensedItems.size();
      // Each condensed item gets one slot holding its first expanded index, plus a final slot with
      // the total; "ab cd" gives {0, 2, 5}.
      mExpandedIndices = new int[itemsLength + 1];
      int currentExpandedIndex = 0;
      for (int i=0; i<itemsLength; ++i)
      {
        IPositioned currentItem = mCondensedItems.get(i);
        mExpandedIndices[i] = currentExpandedIndex;
        if (currentItem instanceof IDivisible<?>)
          currentExpandedIndex += ((IDivisible<?>)currentItem).length();
        else
          ++currentExpandedIndex;
      }
      mExpandedIndices[itemsLength] = currentExpandedIndex;
    }
    
    public int findCondensedIndex(int expandedIndex)
    {
      // On a miss, binarySearch returns minus the insertion point minus one, and -2 - result turns
      // that into the item just before the insertion point. The loop then moves to the last item
      // starting at or before expandedIndex. Example with {0, 2, 5}: index 3 gives -3, then 1, the
      // word " cd"; index 5 gives 2, the end slot.
      int result = Arrays.binarySearch(mExpandedIndices, expandedIndex);
      if (result < 0)
        result = -2 - result;
      while ((result + 1 < mExpandedIndices.length) && (mExpandedIndices[result + 1] <= expandedIndex))
        ++result;
      return result;
    }
      

    private static class LetterAccumulator
    {
      private final List<IPositioned> mOut;
      private List<Letter> mLetters = new ArrayList<Letter>();
      private int mFirstLetterPosition = 0;
      
      public LetterAccumulator(List<IPositioned> out)
      {
        mOut = out;
      }
      
      public void addLetter(int position, Letter letter)
      {
        if (mLetters.isEmpty())
          mFirstLetterPosition = position;
        mLetters.add(letter);
      }
      
      public void flush()
      {
        if (!mLetters.isEmpty())
        {
          mOut.add(new MTextLetterString(mFirstLetterPosition, mLetters));
          // A new list rather than clear(), since the MTextLetterString keeps the old one.
          mLetters = new ArrayList<Letter>();
        }
      }
    }
  }

}
