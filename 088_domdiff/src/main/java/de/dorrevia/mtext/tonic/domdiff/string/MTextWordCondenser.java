/*
 * Groups a letter-level diff string into words, so a diff can run at word level and its results
 * can be mapped back to letters. For each base item list it builds a WordInfo once. A WordInfo
 * holds the expanded string, a condensed list where consecutive letters form MTextLetterString
 * words and other items stay single, and a table of where each condensed item starts in the
 * expanded string. getCondensedString and condenseIndex map expanded indices down through that
 * table; expandIndex and getExpandedString map them up. All four find the WordInfo through a cache
 * keyed by the identity of the base list, so a CondensedString must keep the very list it was
 * built from.
 */
package de.dorrevia.mtext.tonic.domdiff.string;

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

public class MTextWordCondenser
        implements IDiffStringCondenser
        <IPositioned, MixedString<IPositioned>, MTextWordCondenser.CondensedString> {

    /**
     * <p>
     * Holds information about the word parts of a string.
     */
    private static class WordInfo {
        /**
         * The whole base string; getExpandedString takes its substrings rather than ranges of the
         * caller's string.
         */
        public final MixedString<IPositioned> mBaseString;

        public final List<IPositioned> mCondensedItems;

        /**
         * Start index in the expanded string of each condensed item, plus one final entry holding
         * the total length. The table is ascending, and item i spans [mExpandedIndices[i],
         * mExpandedIndices[i+1]).
         */
        public final int[] mExpandedIndices;

        public WordInfo(List<IPositioned> baseStringItems) {
            mBaseString = new MixedString<>(baseStringItems);

            final int length = mBaseString.length();

            mCondensedItems = new ArrayList<>();
            LetterAccumulator letterAccumulator = new LetterAccumulator(mCondensedItems);

            IPositioned obj = null;
            boolean lastLetterIsWhite = false;
            for (int i = 0; i < length; i++) {
                // obj is handed back as a reuse candidate. MTextLetterString.elementAt overwrites
                // such a letter in place, so its position and char are read here before the next
                // call.
                obj = mBaseString.elementAt(i, obj);
                if (obj instanceof MTextPositionedLetter) {
                    MTextPositionedLetter letter = (MTextPositionedLetter) obj;
                    final char ch = letter.getLetter();
                    final boolean isWhite = Character.isWhitespace(ch);
                    // A word ends only where a non-white letter is followed by a white one, so
                    // whitespace joins the word that follows it: "ab cd" condenses to "ab" and "
                    // cd".
                    if (!lastLetterIsWhite && isWhite) {
                        letterAccumulator.flush();
                    }
                    letterAccumulator.addLetter(letter.getPosition(), ch);
                    lastLetterIsWhite = isWhite;
                } else {
                    // Any non-letter item ends the current word and becomes a condensed item of
                    // its own.
                    letterAccumulator.flush();
                    mCondensedItems.add(obj);
                }
            }
            // Emits any letters still collected at the end of the string.
            letterAccumulator.flush();

            final int itemsLength = mCondensedItems.size();
            mExpandedIndices = new int[itemsLength + 1];
            int currentExpandedIndex = 0;
            for (int i = 0; i < itemsLength; i++) {
                final IPositioned currentItem = mCondensedItems.get(i);
                mExpandedIndices[i] = currentExpandedIndex;
                // Divisible items, such as the words built above, take one expanded slot per
                // letter; all other items take one. For <Par>, "ab", " cd", </Par> the table is
                // [0, 1, 3, 6, 7].
                if (currentItem instanceof IDivisible<?>) {
                    currentExpandedIndex += ((IDivisible<?>) currentItem).length();
                } else {
                    currentExpandedIndex++;
                }
            }
            mExpandedIndices[itemsLength] = currentExpandedIndex;
        }

        public int findCondensedIndex(int expandedIndex) {
            int result = Arrays.binarySearch(mExpandedIndices, expandedIndex);
            if (result < 0) {
                // A missing key yields -(insertion point)-1, so -2 minus that is the insertion
                // point minus 1: the last start below the index. With table [0, 1, 3, 6, 7], index
                // 4 gives -4 and thus item 2, " cd".
                result = -2 - result;
            }

            // Zero-length items produce equal starts. This loop moves past them to the last item
            // starting at or before the index, so it does not matter which duplicate the binary
            // search picked.
            while ((result + 1 < mExpandedIndices.length) && (mExpandedIndices[result + 1] <= expandedIndex)) {
                ++result;
            }

            return result;
        }

        /**
         * <p>
         * Collects letters in a word.
         */
        private static class LetterAccumulator {

            private final List<IPositioned> mOut;

            private StringBuilder mLetters = new StringBuilder();

            private Position mFirstLetterPosition;

            public LetterAccumulator(List<IPositioned> out) {
                mOut = out;
            }

            public void addLetter(Position position, char letter) {
                // The word's position is that of its first letter; later letters are recovered
                // from it by offset.
                if (mFirstLetterPosition == null) {
                    mFirstLetterPosition = position;
                }

                mLetters.append(letter);
            }

            public void flush() {
                if (mLetters.length() > 0) {
                    mOut.add(new MTextLetterString(mFirstLetterPosition, mLetters.toString()));
                    // A fresh builder and a cleared position let the next word start independently
                    // of this one.
                    mLetters = new StringBuilder();
                    mFirstLetterPosition = null;
                }
            }
        }
    }

    public class CondensedString extends ObjectString<IPositioned> {

        private final List<IPositioned> mBaseStringItems;

        public CondensedString(List<IPositioned> baseStringItems, List<IPositioned> condensedItems,
                int condensedBeginIndex, int condensedEndIndex) {
            super(condensedItems, condensedBeginIndex, condensedEndIndex);
            mBaseStringItems = baseStringItems;
        }

        protected List<IPositioned> getBaseStringItems() {
            return mBaseStringItems;
        }

        @Override
        public MTextWordCondenser.CondensedString substring(int beginIndex, int endIndex) {
            // The arguments are relative to this substring, so they are shifted by its own begin
            // index onto the shared condensed list.
            return new CondensedString(mBaseStringItems, getItems(), getBeginIndex() + beginIndex,
                    getBeginIndex() + endIndex);
        }
    }

    /**
     * Keyed by the identity of the base item list, so only the same list instance shares one entry;
     * entries are never removed.
     */
    private Map<List<IPositioned>, WordInfo> mInfoCache = new IdentityHashMap<>();

    @Override
    public CondensedString getCondensedString(MixedString<IPositioned> expandedString) {
        final List<IPositioned> baseStringItems = expandedString.getItems();
        final WordInfo info = getInfo(baseStringItems);
        // Both ends round down to the item that contains them, so a range cutting into words
        // widens at the start and narrows at the end. With table [0, 1, 3, 6, 7], expanded [2, 5)
        // becomes condensed [1, 2), which is just "ab".
        final int condensedBeginIndex = info.findCondensedIndex(expandedString.getBeginIndex());
        final int condensedEndIndex = info.findCondensedIndex(expandedString.getEndIndex());

        return new CondensedString(baseStringItems, info.mCondensedItems, condensedBeginIndex,
                condensedEndIndex);
    }

    @Override
    public int expandIndex(CondensedString condensedString, int condensedIndex) {
        final WordInfo info = getInfo(condensedString.getBaseStringItems());
        // condensedIndex may be one past the last item; the extra table entry then returns the
        // total expanded length.
        return info.mExpandedIndices[condensedIndex];
    }

    @Override
    public int condenseIndex(CondensedString condensedString, int expandedIndex) {
        final WordInfo info = getInfo(condensedString.getBaseStringItems());
        return info.findCondensedIndex(expandedIndex);
    }

    @Override
    public MixedString<IPositioned> getExpandedString(CondensedString condensedString) {
        final List<IPositioned> baseStringItems = condensedString.getBaseStringItems();
        final WordInfo info = getInfo(baseStringItems);

        final int expandedBeginIndex = info.mExpandedIndices[condensedString.getBeginIndex()];
        final int expandedEndIndex = info.mExpandedIndices[condensedString.getEndIndex()];

        // Mapping back yields whole words: condensed [1, 2) returns expanded [1, 3).
        return info.mBaseString.substring(expandedBeginIndex, expandedEndIndex);
    }

    public IDiffComparator<IPositioned> getComparator() {
        return null;
    }

    private WordInfo getInfo(List<IPositioned> baseStringItems) {
        // Lookup is by identity, so an equal but distinct list builds and stores a new WordInfo.
        WordInfo result = mInfoCache.get(baseStringItems);
        if (result == null) {
            result = new WordInfo(baseStringItems);
            mInfoCache.put(baseStringItems, result);
        }

        return result;
    }
}
